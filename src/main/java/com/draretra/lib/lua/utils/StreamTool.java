/*
 * Converts between primitive values and little-endian byte arrays, drains streams into byte
 * arrays, writes a compact timestamp record and builds an audio payload from a file. shortToByte,
 * intToByte and longToByte put the lowest byte first, and byteToLong and bytesToInt read the same
 * order, so each pair round-trips. writeTime emits a two-byte year followed by five single bytes
 * for the remaining fields. writeStream copies an .mp3 file as is. Any other file's output starts
 * with a fixed six-byte header, followed either by the rest of the file or by the bytes returned
 * from AacCoder.aacToAmr.
 */
package com.draretra.lib.lua.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * @ClassName StreamTool
 * @Description 数据流处理
 */
public class StreamTool {




    /**
     *短整型转换为byte
     */
    public static byte[] shortToByte(short shortValue) {
        // Lowest byte first, e.g. 0x1234 gives {0x34, 0x12}; only two bytes are taken, so the sign
        // bits the shift keeps do not matter.
        short number = shortValue;
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            b[i] = Integer.valueOf(number & 0xFF).byteValue();// 将最低保留在最低位
            number = (short) (number >> 8); // 向右移8位
        }
        return b;
    }

    /**
     *int 转换为byte
     */
    public static byte[] intToByte(int number) {
        byte[] b = new byte[4];
        b[0] = (byte) (number & 0xFF);
        // Mask then shift keeps one byte per slot, e.g. 0x12345678 gives {0x78, 0x56, 0x34, 0x12};
        // for b[3] the mask is a negative int, but the byte cast keeps only the low 8 bits.
        b[1] = (byte) ((number & 0xFF00) >> 8);
        b[2] = (byte) ((number & 0xFF0000) >> 16);
        b[3] = (byte) ((number & 0xFF000000) >> 24);
        return b;
    }

    /**
     *long 转换为8保留型byte
     */
    public static byte[] longToByte(long number) {
        long temp = number;
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++) {
            // Same lowest-byte-first scheme over 8 bytes, e.g. 1L becomes {1, 0, 0, 0, 0, 0, 0,
            // 0}.
            b[i] = new Long(temp & 0xff).byteValue();// 将最低保留在最低位
            temp = temp >> 8; // 向右移8位
        }
        return b;
    }

    /**
     *八保留型byte 转换为long
     */
    public static long byteToLong(byte[] b) {
        // Needs at least 8 bytes; each byte is masked with 0xff to undo sign extension before
        // shifting, so {0xFF, 0, ...} reads as 255, not -1.
        long s = 0;
        long s0 = b[0] & 0xff;// 最低位
        long s1 = b[1] & 0xff;
        long s2 = b[2] & 0xff;
        long s3 = b[3] & 0xff;
        long s4 = b[4] & 0xff;
        long s5 = b[5] & 0xff;
        long s6 = b[6] & 0xff;
        long s7 = b[7] & 0xff;
        // s0不变
        s1 <<= 8;
        s2 <<= 16;
        s3 <<= 24;
        s4 <<= 8 * 4;
        s5 <<= 8 * 5;
        s6 <<= 8 * 6;
        s7 <<= 8 * 7;
        s = s0 | s1 | s2 | s3 | s4 | s5 | s6 | s7;
        return s;
    }

    /**
     * 输入流转换为byte
     */
    public static byte[] inputStream2Byte(InputStream is) throws Exception {
        // Reads until end of stream and closes the given stream in finally, so the caller must not
        // reuse it; an IOException while reading is printed and null returned, but an exception
        // from closing propagates.
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            bos.flush();
            bos.close();
            is.close();
        }
    }

    /**
     * 4保留型byte 转换为int
     */
    public static int bytesToInt(byte[] b) {
        // Inverse of intToByte with b[0] as the lowest byte; masking after each shift strips the
        // sign bits a negative byte spreads, e.g. {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
        return (b[0] & 0xff) | (b[1] << 8 & 0xff00) | (b[2] << 16 & 0xff0000)
                | (b[3] << 24 & 0xff000000);
    }

    /**
     * byte 转换为输入流
     */
    public static InputStream byte2InputStream(byte[] b) throws Exception {
        return new ByteArrayInputStream(b);
    }

    /**
     * Writes 7 bytes: the year as two bytes via shortToByte, then month, day, hour, minutes and
     * seconds one byte each, in that order.
     */
    public static void writeTime(ByteArrayOutputStream bao,short year,byte mouth,
                                 byte day,byte hour,byte mins,byte seonces) throws IOException {
        bao.write(StreamTool.shortToByte(year));
        bao.write(mouth);
        bao.write(day);
        bao.write(hour);
        bao.write(mins);
        bao.write(seonces);
    }

    public static void writeTime(ByteArrayOutputStream bao,Calendar calendar) throws IOException {
        short year;
        byte mouth;
        byte day;
        byte hour;
        byte mins;
        byte seonces;
        // With no calendar the current time is used as is; a supplied calendar whose year lies
        // after the current year has only its year replaced by 2012.
        if (calendar==null){
            calendar = Calendar.getInstance();
            year = (short) calendar.get(Calendar.YEAR);
        }else {
            short tempYear= (short) calendar.get(Calendar.YEAR);
            int now = Calendar.getInstance().get(Calendar.YEAR);
            if(tempYear > now)
                tempYear=2012;
            year = tempYear;
        }

        mouth=(byte)(calendar.get(Calendar.MONDAY)+1);
        day= (byte) calendar.get(Calendar.DATE);
        hour= (byte) calendar.get(Calendar.HOUR_OF_DAY);
        mins= (byte) calendar.get(Calendar.MINUTE);
        seonces= (byte) calendar.get(Calendar.SECOND);
        // Same byte order as the other overload, so both produce the same 7-byte layout.
        bao.write(StreamTool.shortToByte(year));
        bao.write(mouth);
        bao.write(day);
        bao.write(hour);
        bao.write(mins);
        bao.write(seonces);
    }

    /**
     * Only the extension of name picks the branch; any exception is printed and gives null, and
     * both streams are closed in finally.
     */
    public static byte[] writeStream(String name,String filePath){
        FileInputStream fis = null;
        ByteArrayOutputStream bao = null;
        try {
            byte[] buffer = null;
            fis  = new FileInputStream(filePath);
            bao = new ByteArrayOutputStream();
            if(name.endsWith(".mp3")){
                byte[] vos = new byte[256];
                int inSize = -1;
                while((inSize = fis.read(vos))!=-1){
                    bao.write(vos, 0, inSize);
                }
                buffer = bao.toByteArray();
                bao.flush();
            }else {

                // Reference header compared with the file's first six bytes and written at the
                // start of every non-.mp3 result.
                byte[] encodeAmr = new byte[6];
                encodeAmr[0]=0x23;
                encodeAmr[1]=0x21;
                encodeAmr[2]=0x41;//记录是否为amr
                encodeAmr[3]=0x4D;
                encodeAmr[4]=0x52;
                encodeAmr[5]=0x0A;
                byte[] amr = new byte[6];
                // A single read of up to six bytes; if fewer arrive, the untouched slots stay 0
                // and the comparison normally fails.
                fis.read(amr, 0, 6);

                boolean isAMR = true;
                for (int i = 0; i < 6; i++) {
                    if (amr[i] != encodeAmr[i]) {
                        isAMR = false;
                        break;
                    }
                }
                if (isAMR) {
                    // The file's own six header bytes were already consumed, so writing the
                    // reference copy and then the rest reproduces the file byte for byte.
                    bao.write(encodeAmr);
                    byte[] vos = new byte[256];
                    int inSize = -1;
                    while((inSize = fis.read(vos))!=-1){
                        bao.write(vos, 0, inSize);
                    }
                    buffer = bao.toByteArray();
                    bao.flush();
                    return buffer;
                } else {
                    // For a non-matching file only the header is written here; none of the file's
                    // own bytes are copied, and the body comes from AacCoder.aacToAmr, which is
                    // given the path.
                    bao.write(encodeAmr);
                }
                byte[] bufferAMEBE = AacCoder.aacToAmr(filePath);

                // A null result leaves just the six-byte header in the output.
                if(bufferAMEBE!=null){
                    bao.write(bufferAMEBE, 0, bufferAMEBE.length);
                }
                buffer = bao.toByteArray();

                bao.flush();
            }
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(bao!=null){
                try {
                    bao.flush();
                    bao.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fis!=null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
