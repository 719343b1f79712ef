/*
 * Computes MD5 digests as 32-character lowercase hex strings, either by streaming a file in 1 KB
 * chunks or by hashing a string's bytes in one call.
 */
package com.draretra.lib.lua.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {

    private static final char HEX[] = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    public static String md5File(File file) throws Exception {
        // Directories and missing paths give null instead of a digest, and so does an IOException
        // while reading.
        if (!file.isFile()){
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[1024];
        int len;
        try (FileInputStream in = new FileInputStream(file)) {
            while ( (len = in.read(buffer,0,buffer.length))!=-1){
                digest.update(buffer,0,len);
            }
            // lowercase hex of the file digest, padded to 32 characters
            return String.format("%032x", new BigInteger(1, digest.digest()));
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }
    }


    public static String md5String(String msg) throws Exception {
        MessageDigest md=MessageDigest.getInstance("md5");
        // getBytes() uses the platform default charset, so the same text can hash differently
        // where that default differs.
        final byte[] results = md.digest(msg.getBytes());
        final char[] chars=new char[2*results.length];
        int index=0;
        for(byte b:results){
            // Bytes are signed, so adding 256 maps them into 0..255; i/16 and i%16 then pick the
            // two hex digits, e.g. -85 becomes 171, giving "ab".
            int i=b;
            if(i<0)
                i+=256;
            chars[index++]=HEX[i/16];
            chars[index++]=HEX[i%16];
        }
        return new String(chars);
    }
}
