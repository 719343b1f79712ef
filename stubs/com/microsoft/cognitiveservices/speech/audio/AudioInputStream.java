// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class AudioInputStream {
    /** A push stream of 16 kHz, 16-bit, mono PCM. */
    public static PushAudioInputStream createPushStream() {
        return PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));
    }

    public abstract void close();
}
