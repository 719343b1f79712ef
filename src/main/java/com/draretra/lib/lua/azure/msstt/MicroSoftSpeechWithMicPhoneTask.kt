/*
 * Records microphone audio to the file at path while the Azure Speech SDK recognises the same
 * stream continuously. request() takes a token and region from TranslateControl and opens a
 * MicrophoneStream that writes to the file and feeds the recognizer. It then wires the session,
 * partial, final and cancel events to the callbacks and starts recognition without waiting. Final
 * utterances build up in recognized, which the event handlers and stop() read and change only
 * while holding its lock. stop() waits for recognition to end, closes the stream and the SDK
 * objects, then reports the text and the path; called before request(), it reports "" and "".
 */
package com.draretra.lib.lua.azure.msstt

import com.draretra.flutter.ht_translation.MicrophoneStream
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import java.io.FileOutputStream

/**
 * Records the microphone to a file while Azure recognises it continuously: the text so far goes
 * to onRecording, and stop() hands the whole text and the recording's path to onResult.
 */
class MicroSoftSpeechWithMicPhoneTask(private val language: String) {
    private val TAG = "MicroSoftSpeechWithMicPhoneTask"
    private var path: String = ""
    private var microphoneStream: MicrophoneStream? = null
    private var speechConfig: SpeechConfig? = null
    private var audioConfig: AudioConfig? = null
    private var recognizer: SpeechRecognizer? = null
    /**
     * Holds only final utterances. Partial text is shown on top of it but never stored.
     */
    private val recognized = StringBuilder()

    fun request(path: String, onStart: () -> Unit, onRecording: (String) -> Unit, onError: (String) -> Unit) {
        this.path = path
        try {
            val sts = TranslateControl.obtainAzureEndPoint()
            // A null sts, or an empty token or region, ends the call here before any file or SDK
            // object is created.
            if (sts?.token.isNullOrEmpty() || sts?.region.isNullOrEmpty()) {
                onError("azure config is null")
                return
            }
            speechConfig = SpeechConfig.fromAuthorizationToken(sts!!.token, sts.region).also {
                it.speechRecognitionLanguage = language
            }
            // MicrophoneStream.close() flushes and closes the file.
            microphoneStream = MicrophoneStream(output = FileOutputStream(path))
            audioConfig = AudioConfig.fromStreamInput(microphoneStream)
            recognizer = SpeechRecognizer(speechConfig, audioConfig).also { r ->
                r.sessionStarted.addEventListener { _, _ -> onStart() }
                // A partial event shows the stored text plus the current guess: stored "hello" and
                // guess "wor" give "hello wor"; with nothing stored yet it gives "wor".
                r.recognizing.addEventListener { _, e ->
                    onRecording(synchronized(recognized) { recognized.toString() + separator() + e.result.text })
                }
                // Only results with reason RecognizedSpeech and non-empty text are stored, so
                // no-match results leave the text as it is.
                r.recognized.addEventListener { _, e ->
                    if (e.result.reason == ResultReason.RecognizedSpeech && !e.result.text.isNullOrEmpty()) {
                        onRecording(synchronized(recognized) { recognized.append(separator()).append(e.result.text).toString() })
                    }
                }
                r.canceled.addEventListener { _, e ->
                    onError("${e.reason.name}: ${e.errorDetails}")
                }
                r.startContinuousRecognitionAsync()
            }
        } catch (e: Exception) {
            Logger.e(TAG, "request error", e)
            onError(e.message ?: e.toString())
        }
    }

    fun stop(onResult: (String, String) -> Unit) {
        try {
            // get() blocks until recognition has stopped, so a last final result is appended
            // before the text is read; if stopping fails, the error is logged and the cleanup
            // below still runs.
            recognizer?.stopContinuousRecognitionAsync()?.get()
        } catch (e: Exception) {
            Logger.e(TAG, "stop error", e)
        }
        microphoneStream?.close()
        recognizer?.close()
        audioConfig?.close()
        speechConfig?.close()
        recognizer = null
        microphoneStream = null
        onResult(synchronized(recognized) { recognized.toString() }, path)
    }

    /** Utterances are joined with one space. */
    private fun separator() = if (recognized.isEmpty()) "" else " "
}
