// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public enum NoMatchReason {
    NotRecognized(1), InitialSilenceTimeout(2), InitialBabbleTimeout(3), KeywordNotRecognized(4);

    private final int value;

    NoMatchReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
