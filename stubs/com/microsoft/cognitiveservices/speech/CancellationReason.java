// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public enum CancellationReason {
    Error(1), EndOfStream(2);

    private final int value;

    CancellationReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
