// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisResult {
    private final ResultReason reason;
    private final byte[] audioData;
    final CancellationErrorCode errorCode;
    final String errorDetails;

    SpeechSynthesisResult(ResultReason reason, byte[] audioData, CancellationErrorCode errorCode, String errorDetails) {
        this.reason = reason;
        this.audioData = audioData;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public ResultReason getReason() {
        return reason;
    }

    /** The synthesised audio: a WAV file's bytes. */
    public byte[] getAudioData() {
        return audioData;
    }

    public void close() {
    }

    @Override
    public String toString() {
        return "SpeechSynthesisResult(reason=" + reason + ", audio bytes=" + audioData.length + ")";
    }
}
