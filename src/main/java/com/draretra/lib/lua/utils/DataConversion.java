package com.draretra.lib.lua.utils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the engine file format: big-endian numbers, strings and data blocks of a given length.
 */
public class DataConversion {

    private final DataInputStream input;

    public DataConversion(InputStream stream) {
        input = new DataInputStream(stream);
    }

    public short readShort() throws IOException {
        return input.readShort();
    }

    public int readInt() throws IOException {
        return input.readInt();
    }

    public long readLong() throws IOException {
        return input.readLong();
    }

    /**
     * n bytes as UTF-8, or null when fewer than n bytes remain.
     */
    public String readString(int n) throws IOException {
        byte[] data = readData(n);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * n bytes, or null when n is negative or fewer than n bytes remain.
     */
    public byte[] readData(int n) throws IOException {
        if (n < 0) {
            return null;
        }
        byte[] data = new byte[n];
        try {
            input.readFully(data);
        } catch (EOFException e) {
            return null;
        }
        return data;
    }

    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            // nothing to release
        }
    }
}
