// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/** Synthesis by espeak-ng; word boundaries from the words' text offsets and their share of the audio. */
public class SpeechSynthesizer {
    public final EventHandlerImpl<SpeechSynthesisWordBoundaryEventArgs> WordBoundary = new EventHandlerImpl<>();
    private final SpeechConfig config;

    public SpeechSynthesizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        this.config = speechConfig;
    }

    public SpeechSynthesizer(SpeechConfig speechConfig, AutoDetectSourceLanguageConfig autoDetectSourceLanguageConfig, AudioConfig audioConfig) {
        this.config = speechConfig;
    }

    public SpeechSynthesisResult SpeakSsml(String ssml) {
        return LocalSpeech.synthesize(this, config, ssml, true);
    }

    public SpeechSynthesisResult SpeakText(String text) {
        return LocalSpeech.synthesize(this, config, text, false);
    }

    public Future<Void> StopSpeakingAsync() {
        return CompletableFuture.completedFuture(null);
    }

    public void close() {
    }
}
