/*
 * Serves a fixed byte array to the speech SDK as pull-style audio: the SDK calls read repeatedly
 * to fill its buffer and calls close when done.
 */
package com.draretra.lib.lua.azure.msstt;

import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class OpusAudioInputStream extends PullAudioInputStreamCallback {

    private ByteArrayInputStream stream;

    public OpusAudioInputStream(byte[] data) {
        stream = new ByteArrayInputStream(data);
    }

    @Override
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int read(byte[] bytes) {
        int len = 0;
        try {
            // Example: 10 bytes read with a 4-byte buffer return 4, 4, 2 and then 0. The
            // end-of-data -1 is mapped to 0, which the SDK pull callback takes as end of stream,
            // and a read error also yields 0.
            len = stream.read(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println("Read " + e);
        }
        return Math.max(0, len);
    }
}
