package com.draretra.lib.lua.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Last step of a WAV merge: writes the merged audio to the output as a WAV with correct sizes.
 */
public class AudioEncoder {

    public boolean encode(File tmp, File out) {
        try {
            byte[][] wav = AudioDecoder.readWav(Files.readAllBytes(tmp.toPath()));
            if (wav == null) {
                return false;
            }
            try (FileOutputStream stream = new FileOutputStream(out)) {
                AudioDecoder.writeWav(stream, wav[0], wav[1].length);
                stream.write(wav[1]);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
