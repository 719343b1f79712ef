/*
 * Runs continuous cloud speech recognition on microphone audio and reports progress through
 * callbacks. start fetches an authorization token and region off the main thread, then builds a
 * SpeechConfig, a MicrophoneStream that also writes its audio to a cache file, an AudioConfig over
 * that stream, and a SpeechRecognizer. It wires each recognizer event to a handler in
 * StartRecognitionTask and starts recognition. pause and resume stop and restart microphone
 * capture, and resume also asks the recognizer to start again. stop waits briefly for recognition
 * to end, fires onEnded, then closes and clears every SDK object and the stream, so the next start
 * builds fresh ones.
 */
package com.draretra.flutter.ht_translation

import android.text.TextUtils
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.RecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * language becomes the recognition language; endSilenceTimeout, when not null, is passed unchanged
 * as the service's end-silence timeout property.
 */
class SpeechRecognitionManager(
    private val language: String, private var endSilenceTimeout: String?
) {

    /**
     * The path of the microphone recording (16 kHz mono 16-bit PCM), the third argument of
     * onRecognized.
     */
    private var recordingPath: String? = null
    private var speechConfig: SpeechConfig? = null
    private var audioConfig: AudioConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var microphoneStream: MicrophoneStream? = null
    /**
     * Kept so that end() can fire it from either the sessionStopped handler or stop(); it is
     * cleared after the first call.
     */
    private var onEnded: (() -> Unit)? = null

    /**
     * Only microphone capture is halted here; the recognizer and its session are not stopped or
     * closed.
     */
    fun pause() {
        Logger.i("PluginSTTWidget", "pauseContinuousRecognition")
        try {
            microphoneStream?.stopRecording()
        } catch (e: Exception) {
            Logger.i("PluginSTTWidget", "pauseContinuousRecognition error:${e.message}")
        }
    }

    fun resume() {
        Logger.i("PluginSTTWidget", "resumeContinuousRecognition")
        try {
            // Both calls do nothing before start has built the stream and recognizer, or after
            // stop, because both fields are null then.
            microphoneStream?.startRecording()
            recognizer?.startContinuousRecognitionAsync()
        } catch (e: Exception) {
            Logger.i("PluginSTTWidget", "resumeContinuousRecognition error:${e.message}")
        }
    }


    fun start(
        onStart: () -> Unit,
        onRecognizing: (String) -> Unit,
        onRecognized: (String, String, String?) -> Unit,
        onError: (String?) -> Unit,
        onEnded: () -> Unit,
        onStartFailed: (String) -> Unit
    ) {
        // Runs on Main so onStartFailed is invoked on the main thread. Only the endpoint lookup
        // moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Logger.i("PluginSTTWidget", "startContinuousRecognition")
                // The lookup runs on the IO dispatcher and its result comes back on Main; a null
                // result reports failure and leaves the launch before anything is built.
                val azureConfig = withContext(Dispatchers.IO) {
                    TranslateControl.obtainAzureEndPoint()
                } ?: run {
                    Logger.e(
                        "PluginSTTWidget",
                        "startContinuousRecognition error: azure config is null !!!"
                    )
                    onStartFailed("request lua config failure")
                    return@launch
                }
                // An empty token or region is handled like a missing config: onStartFailed is
                // called and no new objects are created.
                if (TextUtils.isEmpty(azureConfig.token) || TextUtils.isEmpty(
                        azureConfig.region
                    )
                ) {
                    Logger.e(
                        "PluginSTTWidget",
                        "startContinuousRecognition error: azure config is null !!!"
                    )
                    onStartFailed("request lua config failure")
                } else {
                    // A start without stop() in between first ends and releases the running session.
                    if (recognizer != null) stop()
                    speechConfig =
                        SpeechConfig.fromAuthorizationToken(azureConfig.token, azureConfig.region)
                    speechConfig?.speechRecognitionLanguage = language
                    // The SDK takes this property as a string, so the value is passed as given,
                    // for example "1500" for 1.5 seconds.
                    if (endSilenceTimeout != null) speechConfig?.setProperty(
                        PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs,
                        endSilenceTimeout
                    )
                    // Because stop() clears microphoneStream, a start that follows a stop gets a
                    // new stream and a new file named speech_recognition_<current millis>.pcm.
                    if (microphoneStream == null) {
                        recordingPath = File(EngineSDK.obtainCacheDir(), "speech_recognition_${System.currentTimeMillis()}.pcm").absolutePath
                        // With autoStart false the recorder is not started here; resume() is the
                        // method in this class that calls startRecording.
                        microphoneStream = MicrophoneStream(FileOutputStream(recordingPath), autoStart = false)
                    }
                    // The recognizer pulls audio through MicrophoneStream.read, which also appends
                    // each chunk to the recording file.
                    audioConfig = AudioConfig.fromStreamInput(microphoneStream)
                    recognizer = SpeechRecognizer(speechConfig, audioConfig)
                    // The callback is stored on the instance, not captured in a listener, so that
                    // stop() can also reach it through end().
                    this@SpeechRecognitionManager.onEnded = onEnded
                    recognizer?.sessionStarted?.addEventListener { o, e ->
                        StartRecognitionTask.onSessionStarted(
                            onStart, o, e
                        )
                    }
                    recognizer?.sessionStopped?.addEventListener { o, e ->
                        StartRecognitionTask.onSessionStopped(o, e)
                        // If the session stops without a stop() call, this end() fires onEnded; if
                        // stop() already ran, onEnded is null and nothing happens.
                        end()
                    }
                    recognizer?.speechStartDetected?.addEventListener { o, e ->
                        StartRecognitionTask.onSpeechStartDetected(o, e)
                    }
                    recognizer?.speechEndDetected?.addEventListener { o, e ->
                        StartRecognitionTask.onSpeechEndDetected(o, e)
                    }
                    recognizer?.recognizing?.addEventListener { o, e ->
                        StartRecognitionTask.onRecognizing(onRecognizing, o, e)
                    }
                    // The manager is passed so that the handler reads recordingPath at the time of
                    // the event.
                    recognizer?.recognized?.addEventListener { o, e ->
                        StartRecognitionTask.onRecognized(onRecognized, this@SpeechRecognitionManager, o, e)
                    }
                    recognizer?.canceled?.addEventListener { o, e ->
                        StartRecognitionTask.onCancel(onError, o, e)
                    }
                    // This call is asynchronous: onStart fires later on sessionStarted, onEnded
                    // when the session has stopped.
                    recognizer?.startContinuousRecognitionAsync()
                }
            } catch (e: Exception) {
                // Any exception during setup is reported through onStartFailed rather than thrown.
                Logger.i("PluginSTTWidget", "request error:${e.message}")
                onStartFailed("startContinuousRecognition error:${e.message}")
            }
        }
    }

    /**
     * The handlers call the caller's callbacks directly on the thread that raises each recognizer
     * event; nothing here switches to Main.
     */
    private object StartRecognitionTask {

        fun onSessionStarted(
            onStart: () -> Unit,
            sender: Any?,
            event: SessionEventArgs
        ) {
            Logger.i("PluginSTTWidget", "onSessionStarted")
            onStart()
        }

        fun onSessionStopped(
            sender: Any?,
            event: SessionEventArgs
        ) {
            Logger.i("PluginSTTWidget", "onSessionStoped")
        }

        fun onSpeechStartDetected(
            sender: Any?,
            event: RecognitionEventArgs
        ) {
            Logger.i("PluginSTTWidget", "onSpeechStartDetected")
        }

        fun onSpeechEndDetected(
            sender: Any?,
            event: RecognitionEventArgs
        ) {
            Logger.i("PluginSTTWidget", "onSpeechEndDetected")
        }

        fun onRecognizing(
            onRecognizing: (String) -> Unit,
            sender: Any?,
            event: SpeechRecognitionEventArgs
        ) {
            Logger.i("PluginSTTWidget", "onRecognizing text:${event.result?.text}")
            // A null result or null text is skipped, so onRecognizing only ever receives a
            // non-null string.
            event.result?.text?.let { onRecognizing(it) }
        }

        fun onRecognized(
            onRecognized: (String, String, String?) -> Unit,
            manager: SpeechRecognitionManager,
            sender: Any?,
            event: SpeechRecognitionEventArgs
        ) {
            Logger.i("PluginSTTWidget", "onRecognized:${event.result}")
            // Arguments are the result reason name (for example RecognizedSpeech or NoMatch), the
            // text, and recordingPath.
            onRecognized(
                event.result.reason.name,
                event.result.text,
                manager.recordingPath
            )
        }

        fun onCancel(
            onError: (String?) -> Unit,
            sender: Any?,
            event: SpeechRecognitionCanceledEventArgs
        ) {
            // Example: a cancel with reason Error reaches onError as "onCancel: Error".
            Logger.i("PluginSTTWidget", "onCancel reason:${event.reason.name}")
            onError("onCancel: ${event.reason.name}")
        }
    }

    /** Calls onEnded once, when the session stops or stop() is called. */
    private fun end() {
        // also runs its block with the old value after the field is nulled, so a second end(),
        // even one made from inside the callback, finds null and does nothing.
        onEnded?.also { onEnded = null; it() }
    }

    fun stop() {
        try {
            // Waits at most 3 seconds, as MicroPronAssessment.stopRecognizer does; on timeout the
            // cleanup below goes on.
            recognizer?.stopContinuousRecognitionAsync()?.get(3, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            Logger.e("PluginSTTWidget", "stopContinuousRecognition timeout", e)
        }
        // end() runs before the objects are closed, so onEnded fires even when sessionStopped did
        // not arrive within the wait.
        end()
        recognizer?.close()
        speechConfig?.close()
        audioConfig?.close()
        // The fields are nulled after closing, so a later start sees recognizer as null and does
        // not call stop() on closed objects.
        recognizer = null
        speechConfig = null
        audioConfig = null
        // Closing the stream releases the AudioRecord and flushes and closes the recording file
        // that recordingPath names.
        microphoneStream?.stopRecording()
        microphoneStream?.close()
        microphoneStream = null
    }
}
