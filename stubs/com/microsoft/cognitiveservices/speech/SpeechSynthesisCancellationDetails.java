// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public class SpeechSynthesisCancellationDetails {
    private final SpeechSynthesisResult result;

    private SpeechSynthesisCancellationDetails(SpeechSynthesisResult result) {
        this.result = result;
    }

    public static SpeechSynthesisCancellationDetails fromResult(SpeechSynthesisResult result) {
        return new SpeechSynthesisCancellationDetails(result);
    }

    @Override
    public String toString() {
        return "CancellationReason:Error, ErrorCode:" + result.errorCode + ", ErrorDetails:" + result.errorDetails;
    }
}
