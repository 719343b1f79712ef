// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public class CancellationDetails {
    private final RecognitionResult result;

    private CancellationDetails(RecognitionResult result) {
        this.result = result;
    }

    public static CancellationDetails fromResult(RecognitionResult result) {
        return new CancellationDetails(result);
    }

    public CancellationReason getReason() {
        return result.cancellationReason;
    }

    public String getErrorDetails() {
        return result.errorDetails;
    }
}
