// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public final class SpeechRecognitionCanceledEventArgs extends SpeechRecognitionEventArgs {
    SpeechRecognitionCanceledEventArgs(String sessionId, SpeechRecognitionResult result) {
        super(sessionId, result);
    }

    public CancellationReason getReason() {
        return getResult().cancellationReason;
    }

    public CancellationErrorCode getErrorCode() {
        return getResult().errorCode;
    }

    public String getErrorDetails() {
        return getResult().errorDetails;
    }
}
