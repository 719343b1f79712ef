package com.draretra.lib.lua.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * First step of a WAV merge: the PCM of every WAV part, in order, after the first part's format
 * chunk, written to a temporary WAV whose sizes AudioEncoder then sets.
 */
public class AudioDecoder {

    /** The "fmt " chunk body and the PCM of a WAV file, or null when it is not one. */
    static byte[][] readWav(byte[] wav) {
        if (wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4)) || !"WAVE".equals(new String(wav, 8, 4))) {
            return null;
        }
        byte[] fmt = null;
        int pos = 12;
        ByteBuffer bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4);
            int size = bb.getInt(pos + 4);
            int start = pos + 8;
            if ("fmt ".equals(id)) {
                fmt = Arrays.copyOfRange(wav, start, Math.min(wav.length, start + size));
            } else if ("data".equals(id)) {
                // a size of 0 (the temporary file) or past the end means: up to the end of the file
                int end = size <= 0 || start + size > wav.length ? wav.length : start + size;
                return fmt == null ? null : new byte[][]{fmt, Arrays.copyOfRange(wav, start, end)};
            }
            pos = start + size + (size & 1);
        }
        return null;
    }

    static void writeWav(OutputStream out, byte[] fmt, int dataLength) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(20 + fmt.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(12 + fmt.length + 8 + dataLength).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(fmt.length).put(fmt);
        header.put("data".getBytes()).putInt(dataLength);
        out.write(header.array());
    }

    public boolean decode(List<String> wavPaths, File tmp) throws IOException {
        byte[] fmt = null;
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            for (String path : wavPaths) {
                byte[][] wav = readWav(Files.readAllBytes(new File(path).toPath()));
                if (wav == null) {
                    return false;
                }
                if (fmt == null) {
                    fmt = wav[0];
                    writeWav(out, fmt, 0);
                }
                out.write(wav[1]);
            }
        }
        return fmt != null;
    }
}
