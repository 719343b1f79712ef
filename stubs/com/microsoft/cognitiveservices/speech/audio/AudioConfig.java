// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech.audio;

/** Audio input of a recognizer: a pull callback or a push stream. */
public class AudioConfig {
    private final PullAudioInputStreamCallback pull;
    private final PushAudioInputStream push;
    private volatile boolean closed;

    private AudioConfig(PullAudioInputStreamCallback pull, PushAudioInputStream push) {
        this.pull = pull;
        this.push = push;
    }

    public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
        return new AudioConfig(callback, null);
    }

    public static AudioConfig fromStreamInput(AudioInputStream audioStream) {
        return new AudioConfig(null, (PushAudioInputStream) audioStream);
    }

    public void close() {
        closed = true;
    }

    /** Sample rate and channel count of the audio (pull streams: 16 kHz mono). */
    public long sampleRate() {
        return push != null ? push.format.rate() : 16000;
    }

    public int channels() {
        return push != null ? push.format.channelCount() : 1;
    }

    /**
     * Reads the next audio: bytes read, 0 when a push stream has nothing yet, -1 at the end
     * (a pull read of 0 or less, a closed and drained push stream, or a closed config).
     */
    public int readAudio(byte[] buf) throws InterruptedException {
        if (closed) return -1;
        if (push != null) return push.read(buf, 100);
        if (pull == null) return -1;
        int n = pull.read(buf);
        return n > 0 ? n : -1;
    }
}
