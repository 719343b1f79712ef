// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import java.math.BigInteger;

/**
 * Keeps the values it was built with, whereas the SDK reads its result from a native handle.
 */
public class RecognitionResult {
    final ResultReason reason;
    final String text;
    final BigInteger duration;
    final PropertyCollection properties = new PropertyCollection();
    NoMatchReason noMatchReason;
    CancellationReason cancellationReason;
    CancellationErrorCode errorCode = CancellationErrorCode.NoError;
    String errorDetails = "";

    RecognitionResult(ResultReason reason, String text, long durationTicks) {
        this.reason = reason;
        this.text = text;
        this.duration = BigInteger.valueOf(durationTicks);
    }

    public ResultReason getReason() {
        return reason;
    }

    public String getText() {
        return text;
    }

    public PropertyCollection getProperties() {
        return properties;
    }

    /** In 100-ns ticks. */
    public BigInteger getDuration() {
        return duration;
    }
}
