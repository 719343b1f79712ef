// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class PullAudioInputStreamCallback {
    public PullAudioInputStreamCallback() {
    }

    /** Returns the number of bytes read; 0 ends the stream. */
    public abstract int read(byte[] dataBuffer);

    public abstract void close();
}
