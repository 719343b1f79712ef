// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisWordBoundaryEventArgs {
    private final long audioOffset;
    private final long textOffset;
    private final long wordLength;

    SpeechSynthesisWordBoundaryEventArgs(long audioOffset, long textOffset, long wordLength) {
        this.audioOffset = audioOffset;
        this.textOffset = textOffset;
        this.wordLength = wordLength;
    }

    /** In 100-ns ticks. */
    public long getAudioOffset() {
        return audioOffset;
    }

    /** Offset of the word in the text or SSML given to the synthesizer. */
    public long getTextOffset() {
        return textOffset;
    }

    public long getWordLength() {
        return wordLength;
    }
}
