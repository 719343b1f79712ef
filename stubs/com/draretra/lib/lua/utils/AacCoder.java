// Stand-in for the native AAC-to-AMR codec (libAacCoder): decodes the AAC with AACDecoder and hands AMR-NB encoding on to sox.
package com.draretra.lib.lua.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AacCoder {

    /** AMR-NB frames (8 kHz mono, without the "#!AMR\n" header) of the AAC file, or null on failure. */
    public static byte[] aacToAmr(String path) {
        try {
            AACDecoder decoder = new AACDecoder();
            byte[] pcm = decoder.decode(new File(path));
            Process sox = new ProcessBuilder("sox", "-t", "raw", "-r", String.valueOf(decoder.getSampleRate()),
                    "-e", "signed", "-b", "16", "-c", String.valueOf(decoder.getChannel()), "-L", "-",
                    "-r", "8000", "-c", "1", "-t", "amr-nb", "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Thread writer = new Thread(() -> {
                try (OutputStream in = sox.getOutputStream()) {
                    in.write(pcm);
                } catch (Exception ignored) {
                    // sox ended early; its exit code tells
                }
            });
            writer.start();
            ByteArrayOutputStream amr = new ByteArrayOutputStream();
            try (InputStream out = sox.getInputStream()) {
                out.transferTo(amr);
            }
            writer.join();
            byte[] bytes = amr.toByteArray();
            if (sox.waitFor() != 0 || bytes.length < 6) {
                return null;
            }
            return Arrays.copyOfRange(bytes, 6, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }
}
