// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech.audio;

public class AudioStreamFormat {
    private final long samplesPerSecond;
    private final short channels;

    private AudioStreamFormat(long samplesPerSecond, short channels) {
        this.samplesPerSecond = samplesPerSecond;
        this.channels = channels;
    }

    /** Only 16-bit samples are handled, as every caller asks for. */
    public static AudioStreamFormat getWaveFormatPCM(long samplesPerSecond, short bitsPerSample, short channels) {
        return new AudioStreamFormat(samplesPerSecond, channels);
    }

    long rate() {
        return samplesPerSecond;
    }

    int channelCount() {
        return channels;
    }
}
