// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Recognition by pocketsphinx: a session thread reads the audio to its end (or to a stop),
 * cuts it into utterances at silences and fires sessionStarted, speechStartDetected,
 * recognizing, recognized (or NoMatch), speechEndDetected, canceled (EndOfStream at the end
 * of a continuous session, or an error), sessionStopped.
 */
public final class SpeechRecognizer extends Recognizer {
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionCanceledEventArgs> canceled = new EventHandlerImpl<>();
    final SpeechConfig config;
    final AudioConfig audio;
    volatile String token;
    volatile boolean stopRequested;
    private CompletableFuture<Void> running;

    public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        this.config = speechConfig;
        this.audio = audioConfig;
        this.token = speechConfig == null ? null : speechConfig.token;
    }

    /** pocketsphinx knows English only, so the detection config changes nothing here. */
    public SpeechRecognizer(SpeechConfig speechConfig, AutoDetectSourceLanguageConfig autoDetectSourceLangConfig, AudioConfig audioConfig) {
        this(speechConfig, audioConfig);
    }

    public Future<SpeechRecognitionResult> recognizeOnceAsync() {
        CompletableFuture<SpeechRecognitionResult> result = new CompletableFuture<>();
        if (!startSession(false, result, null)) {
            throw new IllegalStateException("a recognition is already running");
        }
        return result;
    }

    /** A second start while a session runs changes nothing. */
    public Future<Void> startContinuousRecognitionAsync() {
        CompletableFuture<Void> started = new CompletableFuture<>();
        if (!startSession(true, null, started)) started.complete(null);
        return started;
    }

    /** Ends the session: the audio read so far is still recognised; the future ends with it. */
    public synchronized Future<Void> stopContinuousRecognitionAsync() {
        stopRequested = true;
        return running == null ? CompletableFuture.completedFuture(null) : running;
    }

    public void setAuthorizationToken(String token) {
        this.token = token;
    }

    @Override
    public void close() {
        stopRequested = true;
    }

    private synchronized boolean startSession(boolean continuous, CompletableFuture<SpeechRecognitionResult> once,
                                              CompletableFuture<Void> started) {
        if (running != null && !running.isDone()) return false;
        stopRequested = false;
        CompletableFuture<Void> done = new CompletableFuture<>();
        running = done;
        Thread t = new Thread(() -> {
            try {
                LocalSpeech.runSession(this, continuous, once, started);
            } finally {
                if (started != null) started.complete(null);
                if (once != null && !once.isDone()) once.cancel(false);
                done.complete(null);
            }
        }, "speech-session");
        t.setDaemon(true);
        t.start();
        return true;
    }
}
