/*
 * Turns Serializable objects into bytes and back, and encrypts and decrypts with AES through one
 * shared key setup.
 */
package com.draretra.lib.lua.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Java serialization of cached objects, and the scripts' data cipher (AES/ECB/PKCS5Padding keyed
 * with the key text's UTF-8 bytes, taken as is when 16, 24 or 32 bytes long, else hashed to 16).
 */
public class DataUtils {

    /**
     * Any failure gives null: a broken stream, an unknown class, or an object that is not
     * Serializable.
     */
    public static Serializable parseByteToObject(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (Serializable) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives null if writing fails, for example on a field that cannot be serialized. The bytes are
     * read only after the try block closes the stream, so buffered data has been written by then.
     */
    public static byte[] parseSerializableToByte(Serializable obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (Exception e) {
            return null;
        }
        return bytes.toByteArray();
    }

    public static byte[] encryptToBytePKCS5(String key, String text) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A wrong key, or data whose length is not a multiple of 16, throws a
     * GeneralSecurityException.
     */
    public static byte[] decryptToBytePKCS5(String key, byte[] data) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        // "secret" is 6 bytes, so its SHA-256 digest is cut to 16 bytes for AES-128; a 32-byte key
        // is used as is for AES-256.
        if (raw.length != 16 && raw.length != 24 && raw.length != 32) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
            raw = java.util.Arrays.copyOf(digest, 16);
        }
        // ECB uses no IV, so the same key and text always give the same bytes. Padding rounds the
        // output up to a multiple of 16: 5 bytes become 16 and 16 bytes become 32.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }
}
