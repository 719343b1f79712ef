/*
 * Runs one unscripted pronunciation and prosody assessment with the Azure Speech SDK over live
 * microphone audio and reports the outcome through OnAssessmentCallback. The constructor builds a
 * SpeechConfig from an authorization token, starts a MicrophoneStream and attaches it as pull
 * input to a SpeechRecognizer. startRecognizer applies the assessment config, registers
 * recognized, canceled and session-stopped handlers, and launches recognizeOnceAsync. A recognized
 * result with a non-empty NBest list goes to doSuccessAction, and every other outcome goes to
 * doErrorAction. Both paths save the captured audio as a WAV file and drop the microphone
 * reference. When the session stops, stopRecognizer closes the microphone, waits for or cancels
 * the future, detaches the handlers and closes the recognizer and config, and nothing here
 * recreates them.
 */
package com.draretra.lib.lua.azure.assessment

import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.WavMergeUtil
import com.microsoft.cognitiveservices.speech.NoMatchDetails
import com.microsoft.cognitiveservices.speech.NoMatchReason
import com.microsoft.cognitiveservices.speech.OutputFormat
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGradingSystem
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGranularity
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.util.EventHandler
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.writeBytes
import kotlin.math.roundToInt

/**
 * Azure Spontaneous Speech Assessment
 * 
 * Used for evaluating users' free conversation (spontaneous speech).
 * Not tied to specific reference text, assessing overall performance through microphone input.
 * 
 * Uses SpeechRecognizer + PronunciationAssessmentConfig for single-shot speech recognition and assessment.
 */
class SpontaneousSpeechAssessment(
    token: String,
    region: String,
    language: String = "en-US"
) {
    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var microphoneStream: MicrophoneStream? = null
    /**
     * Kept so stopRecognizer can wait on or cancel the recognition; the success and error paths
     * clear it first.
     */
    private var recognizeFuture: Future<SpeechRecognitionResult>? = null
    /**
     * The handlers are stored because removeEventListener in stopRecognizer needs the same
     * instances that were added.
     */
    private var recognizedHandler: EventHandler<SpeechRecognitionEventArgs>? = null
    private var canceledHandler: EventHandler<SpeechRecognitionCanceledEventArgs>? = null
    private var sessionStoppedHandler: EventHandler<SessionEventArgs>? = null
    /**
     * Makes a second stopRecognizer call, for example from the session-stopped thread and an
     * outside caller at once, return while a cleanup is running.
     */
    private val isStopping = AtomicBoolean(false)

    init {
        // Use Authorization Token to initialize SpeechConfig
        speechConfig = SpeechConfig.fromAuthorizationToken(token, region).apply {
            setSpeechRecognitionLanguage(language)
            // Detailed output makes the JSON result carry the NBest list that
            // handleRecognizedSpeech checks.
            outputFormat = OutputFormat.Detailed
            // Silence timeouts
            setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, SILENCE_TIMEOUT_MS.toString())
            setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, SILENCE_TIMEOUT_MS.toString())
            // The SDK log file is set only when EngineSDK returns a non-empty path.
            val logPath = EngineSDK.obtainMsSpeechLogPath()
            if (!logPath.isNullOrEmpty()) {
                setProperty(PropertyId.Speech_LogFilename, logPath)
            }
        }

        // Use MicrophoneStream as audio input source
        microphoneStream = MicrophoneStream()
        // Building the MicrophoneStream starts recording here, before startRecognizer is called.
        val audioConfig = AudioConfig.fromStreamInput(microphoneStream!!)
        recognizer = SpeechRecognizer(speechConfig, audioConfig)
    }


    /**
     * The saved file holds the bytes wrapped with pcmToWav, as on the success path.
     */
    private fun doErrorAction(errorCode: Int, errorMessage: String?, callback: OnAssessmentCallback) {
        // Cleared so that a later stopRecognizer has no future to wait on.
        recognizeFuture = null
        // This is the value that close() stored, read before the buffer is taken, so it is 0 if
        // the stream has not been closed yet.
        val duration = microphoneStream?.obtainRecordTime() ?: 0L
        val voiceBytes = microphoneStream?.toAudioData()
        // The path is null when there is no audio or no cache dir, and the callback receives the
        // raw PCM while the file holds the WAV.
        val path = if (voiceBytes == null) null else saveAudio(WavMergeUtil.pcmToWav(voiceBytes, 1, MicrophoneStream.SAMPLE_RATE))
        // Dropping the reference means stopRecognizer no longer closes this stream, and any later
        // report in this session gets null audio and zero duration.
        microphoneStream = null
        callback.onError(errorCode, errorMessage, voiceBytes, path, duration)
    }

    private fun doSuccessAction(assessmentRes: JSONObject, duration: Int, callback: OnAssessmentCallback) {
        recognizeFuture = null
        // If an earlier success or error already dropped the stream, no callback fires here, and
        // none fires if toAudioData returns null.
        microphoneStream?.let { ms ->
            // Closing (once) stops the recorder and sets the record time read below, also when the
            // session ended before stopRecognizer.
            ms.close()
            ms.toAudioData()?.let { voiceData ->
                val wavData = WavMergeUtil.pcmToWav(voiceData, 1, MicrophoneStream.SAMPLE_RATE)
                val path = saveAudio(wavData)
                callback.onSuccess(voiceData, path, ms.obtainRecordTime(), assessmentRes, duration)
            }
        }
        microphoneStream = null
    }

    private fun handleNoMatch(speechRecognitionEventArgs: SpeechRecognitionEventArgs, callback: OnAssessmentCallback) {
        val noMatchDetails = NoMatchDetails.fromResult(speechRecognitionEventArgs.result)
        LogUtils.i(TAG, "NoMatch reason: ${noMatchDetails.reason}")
        val message = "noMatch - ${noMatchDetails.reason}"
        // Both initial-timeout reasons map to NO_VOICE and every other reason maps to NO_MATCH,
        // and the message carries the reason name.
        val code = when (noMatchDetails.reason) {
            NoMatchReason.InitialSilenceTimeout -> {
                AssessmentErrorCode.NO_VOICE.code
            }
            NoMatchReason.InitialBabbleTimeout -> {
                AssessmentErrorCode.NO_VOICE.code
            }
            else -> {
                AssessmentErrorCode.NO_MATCH.code
            }
        }
        doErrorAction(code, message, callback)
    }

    private fun handleRecognizedSpeech(args: SpeechRecognitionEventArgs, callback: OnAssessmentCallback) {
        val result = args.result
        // The result JSON is read as a string, and any exception while parsing it reports FAILED
        // with a fixed message.
        val resultJson = result.properties.getProperty(PropertyId.SpeechServiceResponse_JsonResult)
        LogUtils.i(TAG, "Result JSON: $resultJson")
        
        try {
            val jsonObject = JSONObject(resultJson)
            val nBest = jsonObject.optJSONArray("NBest")
            // A recognized result with no NBest entries is reported as a no-match, using the
            // NoMatchDetails of the same result.
            if (nBest == null || nBest.length() <= 0) {
                handleNoMatch(args, callback)
                return
            }
            // Result duration is in 100-nanosecond ticks, so dividing by 10,000,000 gives seconds;
            // for example, 25,000,000 ticks gives 2.5, which roundToInt turns into 3.
            val duration = (result.duration.toDouble() / 10_000_000).roundToInt()
            doSuccessAction(jsonObject, duration, callback)
        } catch (e: Exception) {
            LogUtils.e(TAG, "Error parsing result JSON", e)
            doErrorAction(AssessmentErrorCode.FAILED.code, "JSON parse error", callback)
        }
    }

    private fun saveAudio(data: ByteArray): String? {
        // Returns null without writing when EngineSDK gives no cache dir, and each file is named
        // by the current millisecond.
        return EngineSDK.obtainCacheDir()?.let { dir ->
            val file = File(dir, "audio_spontaneous_${System.currentTimeMillis()}.wav")
            file.writeBytes(data)
            file.absolutePath
        }
    }

    /**
     * Starts the single recognition and must follow construction, because it relies on the
     * recognizer and microphone built there, and callback receives every result of this run.
     */
    fun startRecognizer(callback: OnAssessmentCallback) {
        LogUtils.i(TAG, "startRecognizer for spontaneous speech with unscripted assessment")


        // Create PronunciationAssessmentConfig for spontaneous speech with Unscripted assessment
        // Using empty string as referenceText for unscripted scenario
        val pronunciationConfig = PronunciationAssessmentConfig(
            "", // Empty string for unscripted assessment
            PronunciationAssessmentGradingSystem.HundredMark,
            PronunciationAssessmentGranularity.Phoneme,
            false // enableMiscue = false for spontaneous speech
        )

        // Prosody is enabled before applyTo, so the config applied to the recognizer includes it
        // on top of phoneme-level HundredMark scoring.
        pronunciationConfig.enableProsodyAssessment()

        // Apply pronunciation assessment config to recognizer
        pronunciationConfig.applyTo(recognizer)

        // Set up notification for first audio frame
        microphoneStream?.firstFrameCallback = {
            callback.onAssessmentReady()
        }

        // Set up event listeners
        recognizedHandler = EventHandler { _: Any?, args ->
            LogUtils.i(TAG, "Recognized event: ${args.result.reason}")
            // Any reason other than RecognizedSpeech is routed through NoMatchDetails as a
            // no-match.
            when (args.result.reason) {
                ResultReason.RecognizedSpeech -> {
                    handleRecognizedSpeech(args, callback)
                }
                else -> {
                    handleNoMatch(args, callback)
                }
            }
        }
        // The listeners are attached before recognizeOnceAsync, so every event of this recognition
        // reaches them.
        recognizer?.recognized?.addEventListener(recognizedHandler)

        canceledHandler = EventHandler { _: Any?, args ->
            LogUtils.e(TAG, "Canceled event: ${args.errorCode}, details: ${args.errorDetails}")
            // A cancellation reports CANCEL with the SDK's error details, and it drops the stream
            // as any error does.
            doErrorAction(AssessmentErrorCode.CANCEL.code, args.errorDetails, callback)
        }
        recognizer?.canceled?.addEventListener(canceledHandler)

        sessionStoppedHandler = EventHandler { _: Any?, _: SessionEventArgs ->
            LogUtils.i(TAG, "Session stopped.")
            // Cleanup may wait up to RECOGNIZE_STOP_TIMEOUT_MS on the future and closes the
            // recognizer, so it runs on its own thread, not on the SDK's event thread.
            Thread { stopRecognizer() }.start()
        }
        // The future is stored so that stopRecognizer can limit how long cleanup blocks.
        recognizer?.sessionStopped?.addEventListener(sessionStoppedHandler)

        // Start single-shot recognition
        recognizeFuture = recognizer?.recognizeOnceAsync()
    }

    /**
     * Cleanup can be called from outside or from the session-stopped thread. Each step has its own
     * try, so a failure does not skip later steps. The microphone closes first so reads return 0
     * and the recognition can end, then come the wait, the listener removal, and closing the
     * recognizer and config.
     */
    fun stopRecognizer() {
        if (!isStopping.compareAndSet(false, true)) {
            LogUtils.w(TAG, "stopRecognizer: already in progress")
            return
        }
        try {
            LogUtils.i(TAG, "stopRecognizer: starting cleanup")

            // 1) Close microphone stream to unblock any pending reads
            try {
                // This step is skipped when a success or error path has already dropped the
                // stream.
                microphoneStream?.let {
                    LogUtils.i(TAG, "stopRecognizer: closing microphone stream")
                    it.close()
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing microphone stream", e)
            }

            // 2) Wait for recognizeOnce result with timeout
            recognizeFuture?.let { future ->
                try {
                    // A finished future is not waited on; otherwise get blocks for up to
                    // RECOGNIZE_STOP_TIMEOUT_MS.
                    if (!future.isDone) {
                        LogUtils.i(TAG, "stopRecognizer: waiting recognizeOnce result (timeout ${RECOGNIZE_STOP_TIMEOUT_MS}ms)")
                        future.get(RECOGNIZE_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        LogUtils.i(TAG, "stopRecognizer: recognizeOnce completed")
                    } else {
                        LogUtils.i(TAG, "stopRecognizer: recognizeOnce result already completed")
                    }
                } catch (e: TimeoutException) {
                    LogUtils.e(TAG, "stopRecognizer: recognizeOnce still running, canceling it", e)
                    // After a timeout the future is cancelled, and the recognizer is still closed
                    // further down.
                    future.cancel(true)
                } catch (e: CancellationException) {
                    LogUtils.e(TAG, "stopRecognizer: recognizeOnce canceled", e)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error waiting recognizeOnce result", e)
                } finally {
                    // Cleared in every outcome, so a repeated call does not wait again.
                    recognizeFuture = null
                }
            }

            // 3) Remove event listeners before closing recognizer
            try {
                LogUtils.i(TAG, "stopRecognizer: removing event listeners")
                // The local copies let the null checks smart-cast the mutable fields.
                val recognizedHandler = recognizedHandler
                if (recognizedHandler != null) {
                    recognizer?.recognized?.removeEventListener(recognizedHandler)
                }
                val canceledHandler = canceledHandler
                if (canceledHandler != null) {
                    recognizer?.canceled?.removeEventListener(canceledHandler)
                }
                val sessionStoppedHandler = sessionStoppedHandler
                if (sessionStoppedHandler != null) {
                    recognizer?.sessionStopped?.removeEventListener(sessionStoppedHandler)
                }
                this.recognizedHandler = null
                this.canceledHandler = null
                this.sessionStoppedHandler = null
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error removing listeners", e)
            }

            // 4) Close recognizer
            try {
                recognizer?.let {
                    LogUtils.i(TAG, "stopRecognizer: closing recognizer")
                    it.close()
                    // The field is set to null only when close() returns normally, so if close()
                    // throws the reference stays.
                    recognizer = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing recognizer", e)
            }

            // 5) Close speech config
            try {
                speechConfig?.let {
                    LogUtils.i(TAG, "stopRecognizer: closing speech config")
                    it.close()
                    speechConfig = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing speech config", e)
            }

            LogUtils.i(TAG, "stopRecognizer: cleanup completed successfully")
        } finally {
            // Reset in finally, so a later call can run again; it then finds the recognizer and
            // config already null and skips those steps.
            isStopping.set(false)
        }
    }

    companion object {
        private const val TAG = "SpontaneousSpeechAssessment"
        // Silence timeout: 30 seconds
        private const val SILENCE_TIMEOUT_MS = 30000L
        // Stop waiting timeout: 35 seconds (longer than silence timeout)
        private const val RECOGNIZE_STOP_TIMEOUT_MS = 35000L
    }
}
