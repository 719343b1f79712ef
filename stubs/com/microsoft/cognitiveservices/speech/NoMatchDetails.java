// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public class NoMatchDetails {
    private final NoMatchReason reason;

    private NoMatchDetails(NoMatchReason reason) {
        this.reason = reason;
    }

    public static NoMatchDetails fromResult(RecognitionResult result) {
        return new NoMatchDetails(result.noMatchReason == null ? NoMatchReason.NotRecognized : result.noMatchReason);
    }

    public NoMatchReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "NoMatchReason:" + reason;
    }
}
