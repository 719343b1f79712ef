/*
 * Runs one pronunciation-assessment pass on live microphone audio through the Azure Speech SDK and
 * reports the outcome to an OnAssessmentCallback. With no reference text, startRecognizer hands
 * off to SpontaneousSpeechAssessment. Otherwise it builds a SpeechConfig, a recognizer fed by a
 * MicrophoneStream and JSON speech-context messages, registers four event handlers and starts a
 * single recognition. The recognized, no-match and canceled outcomes each write the recorded PCM
 * to a WAV file in the engine cache and call onSuccess or onError with the audio, its path and the
 * record time. stopRecognizer tears everything down in a fixed order, a session-stopped event also
 * triggers it, and two atomic flags keep starts and stops from overlapping.
 */
package com.draretra.lib.lua.azure.assessment

import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.WavMergeUtil
import com.microsoft.cognitiveservices.speech.Connection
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
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.util.EventHandler
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * token goes to SpeechConfig.fromAuthorizationToken, so it is used as an authorization token.
 * token, region and language are passed unchanged to both the scripted and the spontaneous path.
 */
class MicroPronAssessment(
    val token: String,
    val region: String,
    val language: String = "en-US" // 默认语言为 EN-US
) {
    /**
     * Set only when startRecognizer gets null or empty content. In that mode none of the Azure
     * fields below are created, and stopRecognizer stops this object and clears the field.
     */
    private var spontaneousAssessment: SpontaneousSpeechAssessment? = null
    /**
     * Feeds the recognizer and keeps the recorded audio. Every result path reads its PCM and
     * record time from here. doSuccessAction and stopRecognizer close the stream and set it to
     * null.
     */
    private var microphoneStream: MicrophoneStream? = null

    // === Azure SDK 对象 ===
    private var speechConfig: SpeechConfig? = null
    /**
     * Created on each scripted start and closed and nulled in stopRecognizer.
     * Connection.fromRecognizer attaches the speech-context messages to this instance.
     */
    private var recognizer: SpeechRecognizer? = null


    // === 保存事件监听器，以便释放资源时移除 ===
    private var recognizedHandler: EventHandler<SpeechRecognitionEventArgs>? = null
    /**
     * The handlers are kept as fields because removeEventListener needs the same instances that
     * were added.
     */
    private var sessionStartedHandler: EventHandler<SessionEventArgs>? = null
    private var sessionStoppedHandler: EventHandler<SessionEventArgs>? = null
    private var canceledHandler: EventHandler<SpeechRecognitionCanceledEventArgs>? = null

    // === 并发控制标志 ===
    private val isStopping = AtomicBoolean(false)
    /**
     * isRunning refuses a second start until stopRecognizer resets it. isStopping makes a
     * concurrent stopRecognizer call return early instead of closing the same objects twice.
     */
    private val isRunning = AtomicBoolean(false)

    /**
     * 启动麦克风事件监听
     */
    fun startRecognizer(
        content: String? = null,
        needContentAssessment: Boolean = true,
        callback: OnAssessmentCallback
    ) {
        // getAndSet checks and claims the flag in one atomic step, so when two callers race only
        // one of them proceeds.
        if (isRunning.getAndSet(true)) {
            LogUtils.w(TAG, "startRecognizer: recognizer is already running")
            return
        }

        // 确保之前的资源都已清理
        stopRecognizer()
        // stopRecognizer clears isRunning; it is set again so a start during this session is refused.
        isRunning.set(true)

        // Null or empty content selects the unscripted path and returns here with isRunning still
        // true. All later callbacks then come from SpontaneousSpeechAssessment.
        if (content.isNullOrEmpty()) {
            LogUtils.i(TAG, "Content is empty, starting Spontaneous Speech Assessment.")
            spontaneousAssessment = SpontaneousSpeechAssessment(token, region, language)
            spontaneousAssessment?.startRecognizer(callback)
            return
        }

        LogUtils.i(TAG, "startRecognizer content:${content} needContentAssessment:${needContentAssessment}")
        // Detailed output is needed for the JSON result read in handleRecognizedSpeech. Both
        // silence timeouts are 30000 ms, which allows 30 seconds of silence before the service
        // gives up.
        speechConfig = SpeechConfig.fromAuthorizationToken(token, region).apply {
            setSpeechRecognitionLanguage(language)
            setOutputFormat(OutputFormat.Detailed)
            setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "30000")
            setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "30000")
            // The SDK log file is configured only when the engine returns a non-empty path.
            val logPath = EngineSDK.obtainMsSpeechLogPath()
            if (logPath != null && logPath.isNotEmpty()) {
                setProperty(PropertyId.Speech_LogFilename, logPath)
            }
        }

        // 初始化麦克风流&识别器
        microphoneStream = MicrophoneStream()
        // The recognizer pulls its audio from this stream instead of from a device, which lets the
        // handlers read the recorded bytes back afterwards.
        val audioConfig = AudioConfig.fromStreamInput(microphoneStream)
        recognizer = SpeechRecognizer(speechConfig, audioConfig)

        // 首帧回调，通知评测已就绪
        microphoneStream?.firstFrameCallback = {
            callback.onAssessmentReady()
        }

        // Scores content on a 0 to 100 scale down to phoneme level, with miscue detection turned
        // on by the trailing true. IPA phoneme labels and prosody scores are requested as well.
        val pronAssessmentConfig = PronunciationAssessmentConfig(
            content,
            PronunciationAssessmentGradingSystem.HundredMark,
            PronunciationAssessmentGranularity.Phoneme,
            true
        ).apply {
            setPhonemeAlphabet("IPA")
            enableProsodyAssessment()
        }

        // These settings reach the service through the phraseDetection context message below. The
        // SDK-generated JSON gets a dimension field and is nested under enrichment.
        val pronunciationAssessmentParamsJson = JSONObject(pronAssessmentConfig.toJson())
        pronunciationAssessmentParamsJson.put("dimension", "Comprehensive")
        val enrichment = JSONObject().apply {
            put("pronunciationAssessment", pronunciationAssessmentParamsJson)
        }
        // Content assessment is added only on request, with a fixed topic. The options list below
        // follows the same flag, so ContentAssessment output is requested only when it was
        // enabled.
        if (needContentAssessment) {
            val contentAssessmentParams = JSONObject().apply {
                put("topic", "the season")
            }
            enrichment.put("contentAssessment", contentAssessmentParams)
        }
        val phraseDetection = JSONObject().apply {
            put("enrichment", enrichment)
        }
        val phraseDetectionParamsJson = phraseDetection.toString()

        // Detailed output always asks for word timings, pronunciation data and SNR.
        val phraseOutput = JSONObject().apply {
            put("format", "Detailed")
        }

        val detailed = JSONObject()

        val options = JSONArray().apply {
            put("WordTimings")
            put("PronunciationAssessment")
            if (needContentAssessment) {
                put("ContentAssessment")
            }
            put("SNR")
        }
        detailed.put("options", options)

        phraseOutput.put("detailed", detailed)
        val phraseOutputParamsJson = phraseOutput.toString()

        // Both context messages are set on the connection before recognizeOnceAsync at the end of
        // this method.
        val connection = Connection.fromRecognizer(recognizer)
        connection.setMessageProperty("speech.context", "phraseDetection", phraseDetectionParamsJson)
        connection.setMessageProperty("speech.context", "phraseOutput", phraseOutputParamsJson)

        // region recognizer event
        recognizedHandler = EventHandler { _, speechRecognitionEventArgs ->
            LogUtils.i(
                TAG,
                "startRecognizer in recognized event:${speechRecognitionEventArgs.result.reason}"
            )
            // RecognizedSpeech goes to handleRecognizedSpeech and NoMatch goes to handleNoMatch.
            // Any other reason is reported as NO_MATCH with the message noMatch.
            when (speechRecognitionEventArgs.result.reason) {
                ResultReason.RecognizedSpeech -> {
                    // 处理已识别结果
                    LogUtils.i(TAG, "RECOGNIZED: Text=${speechRecognitionEventArgs.result.text}")
                    handleRecognizedSpeech(speechRecognitionEventArgs, callback)
                }

                ResultReason.NoMatch -> {
                    handleNoMatch(speechRecognitionEventArgs, callback)
                }

                else -> {
                    // 处理语音识别不到语音的情况
                    val audioData = microphoneStream?.toAudioData()
                    // A WAV file is written only if the stream still has audio. Otherwise audio
                    // and path reach the callback as null, and the record time falls back to 0
                    // when the stream is gone.
                    val audioPath = if (audioData != null) saveAudio(WavMergeUtil.pcmToWav(audioData, 1, MicrophoneStream.SAMPLE_RATE)) else null
                    callback.onError(
                        AssessmentErrorCode.NO_MATCH.code,
                        "noMatch",
                        audioData,
                        audioPath,
                        microphoneStream?.obtainRecordTime() ?: 0L
                    )
                }
            }
        }
        recognizer?.recognized?.addEventListener(recognizedHandler)

        // Only logs the session id.
        sessionStartedHandler = EventHandler { _, speechRecognitionEventArgs ->
            LogUtils.i(TAG, "startRecognizer in start event:${speechRecognitionEventArgs.sessionId}")
        }
        recognizer?.sessionStarted?.addEventListener(sessionStartedHandler)

        sessionStoppedHandler = EventHandler { _, speechRecognitionEventArgs ->
            LogUtils.i(TAG, "startRecognizer in stop event:${speechRecognitionEventArgs.sessionId}")
            // Cleanup waits for the stop and closes the recognizer, so it runs on its own thread, not
            // on this SDK callback thread. The isStopping guard keeps it from overlapping with another
            // stopRecognizer call.
            Thread { stopRecognizer() }.start()
        }
        recognizer?.sessionStopped?.addEventListener(sessionStoppedHandler)

        canceledHandler = EventHandler { _, speechRecognitionCanceledEventArgs ->
            LogUtils.i(
                TAG,
                "startRecognizer in cancel event:${speechRecognitionCanceledEventArgs.errorCode} errorDetails:${speechRecognitionCanceledEventArgs.errorDetails} reason:${speechRecognitionCanceledEventArgs.reason}"
            )
            // Every cancellation is reported as CANCEL with the cancel reason as its message. The
            // error code and details appear only in the log line above.
            doErrorAction(
                AssessmentErrorCode.CANCEL.code,
                "${speechRecognitionCanceledEventArgs.reason}",
                callback
            )
        }
        recognizer?.canceled?.addEventListener(canceledHandler)
        // endregion

        LogUtils.i(TAG, "startRecognizer start")
        // Starts a single-utterance recognition, whose outcome arrives through the recognized or
        // canceled handler.
        recognizer?.recognizeOnceAsync()
    }

    /**
     * Succeeds only when the service attaches its JSON result. That JSON goes to doSuccessAction
     * together with the service duration rounded to whole seconds.
     */
    private fun handleRecognizedSpeech(
        speechRecognitionEventArgs: SpeechRecognitionEventArgs,
        callback: OnAssessmentCallback
    ) {
        val resultJson: String? =
            speechRecognitionEventArgs
                .result
                .properties
                .getProperty(PropertyId.SpeechServiceResponse_JsonResult)

        LogUtils.i(TAG, "resultJson: $resultJson")

        if (resultJson != null) {
            // The SDK reports duration in 100-ns ticks, so dividing by 10,000,000 gives seconds.
            // For example, 34,000,000 ticks become 3.4, which rounds to 3.
            val duration =
                (speechRecognitionEventArgs.result.duration.toDouble() / 10000000).roundToInt()
            doSuccessAction(resultJson, duration, callback)
        } else {
            // A recognized result without JSON is reported as FAILED with the message noData,
            // still passing along any recorded audio.
            val audioData = microphoneStream?.toAudioData()
            val audioPath = if (audioData != null) {
                saveAudio(WavMergeUtil.pcmToWav(audioData, 1, MicrophoneStream.SAMPLE_RATE))
            } else {
                null
            }
            callback.onError(
                AssessmentErrorCode.FAILED.code,
                "noData",
                audioData,
                audioPath,
                microphoneStream?.obtainRecordTime() ?: 0L
            )
        }
    }

    /**
     * 处理 noMatch 识别结果
     */
    private fun handleNoMatch(
        speechRecognitionEventArgs: SpeechRecognitionEventArgs,
        callback: OnAssessmentCallback
    ) {
        val noMatchDetails = NoMatchDetails.fromResult(speechRecognitionEventArgs.result)
        LogUtils.i(TAG, "assess: $noMatchDetails")

        // The four listed reasons get a message naming the reason and the NO_MATCH code. Any other
        // reason gets the bare message noMatch and the NO_VOICE code.
        val errMessage = when (noMatchDetails.reason) {
            NoMatchReason.NotRecognized -> {
                "noMatch - NotRecognized"
            }

            NoMatchReason.InitialSilenceTimeout -> {
                "noMatch - InitialSilenceTimeout"
            }

            NoMatchReason.InitialBabbleTimeout -> {
                "noMatch - InitialBabbleTimeout"
            }

            NoMatchReason.KeywordNotRecognized -> {
                "noMatch - KeywordNotRecognized"
            }

            else -> "noMatch"
        }

        val errCode = when (noMatchDetails.reason) {
            NoMatchReason.NotRecognized,
            NoMatchReason.InitialSilenceTimeout,
            NoMatchReason.InitialBabbleTimeout,
            NoMatchReason.KeywordNotRecognized -> {
                AssessmentErrorCode.NO_MATCH.code
            }

            else -> AssessmentErrorCode.NO_VOICE.code
        }

        val audioData = microphoneStream?.toAudioData()
        val audioPath = audioData?.let { saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE)) }
        callback.onError(
            errCode,
            errMessage,
            audioData,
            audioPath,
            microphoneStream?.obtainRecordTime() ?: 0L
        )
    }

    /**
     * Releases resources in this order: the spontaneous assessment, the recognizer stop, listener
     * removal, the stream, the recognizer and then the config. Each step has its own try, so one
     * failure does not skip the rest.
     */
    fun stopRecognizer() {
        // compareAndSet lets only one caller run the cleanup. A concurrent caller, such as the
        // thread started on sessionStopped, returns at once without waiting.
        if (!isStopping.compareAndSet(false, true)) {
            LogUtils.w(TAG, "stopRecognizer: already in progress")
            return
        }

        try {
            LogUtils.i(TAG, "stopRecognizer: starting cleanup")

            // 如果有自由朗读的评测，先停止它
            spontaneousAssessment?.let {
                try {
                    LogUtils.i(TAG, "stopRecognizer: stopping spontaneous assessment")
                    it.stopRecognizer()
                    spontaneousAssessment = null
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error stopping spontaneous assessment", e)
                }
            }

            // 停止识别器
            recognizer?.let { recognizerInstance ->
                try {
                    LogUtils.i(TAG, "stopRecognizer: stopping recognizer")
                    // Waits at most 3 seconds for the stop to finish. A timeout is logged and the
                    // cleanup continues.
                    val future = recognizerInstance.stopContinuousRecognitionAsync()
                    if (future != null) {
                        future.get(3, TimeUnit.SECONDS)
                        LogUtils.i(TAG, "stopRecognizer: recognizer stopped successfully")
                    }
                } catch (e: TimeoutException) {
                    LogUtils.e(TAG, "stopRecognizer: stop recognizer timeout", e)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error stopping recognizer", e)
                }
            }

            // 移除事件监听器
            try {
                LogUtils.i(TAG, "stopRecognizer: removing event listeners")
                // Listeners are removed while recognizer is still non-null, which is why this step
                // comes before the recognizer is closed.
                recognizedHandler?.let { recognizer?.recognized?.removeEventListener(it) }
                sessionStartedHandler?.let { recognizer?.sessionStarted?.removeEventListener(it) }
                sessionStoppedHandler?.let { recognizer?.sessionStopped?.removeEventListener(it) }
                canceledHandler?.let { recognizer?.canceled?.removeEventListener(it) }

                // 清空引用
                recognizedHandler = null
                sessionStartedHandler = null
                sessionStoppedHandler = null
                canceledHandler = null
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error removing listeners", e)
            }

            // 关闭麦克风流
            try {
                // This field is already null if doSuccessAction has closed and cleared the stream.
                microphoneStream?.let {
                    LogUtils.i(TAG, "stopRecognizer: closing microphone stream")
                    it.close()
                    microphoneStream = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing microphone stream", e)
            }

            // 关闭识别器
            try {
                // Closed after its audio source and before the config it was built from.
                recognizer?.let {
                    LogUtils.i(TAG, "stopRecognizer: closing recognizer")
                    it.close()
                    recognizer = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing recognizer", e)
            }

            // 关闭语音配置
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
            // Because this is in finally, a cleanup step that throws still leaves both flags
            // cleared, so a new start is accepted.
            isStopping.set(false)
            isRunning.set(false)
        }
    }

    /**
     * Used by the canceled handler. It packages any recorded audio as a WAV file and reports it
     * with the given code and message.
     */
    private fun doErrorAction(retCode: Int, msg: String, callback: OnAssessmentCallback) {
        val audioData = microphoneStream?.toAudioData()
        val audioPath = audioData?.let { saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE)) }
        callback.onError(
            retCode,
            msg,
            audioData,
            audioPath,
            microphoneStream?.obtainRecordTime() ?: 0L
        )
    }

    /**
     * The stream is closed before it is read, so the audio and record time are final. onSuccess is
     * called only when the stream exists and returns audio; otherwise no callback is made for this
     * result.
     */
    private fun doSuccessAction(jsonStr: String, serviceDuration: Int, callback: OnAssessmentCallback) {
        microphoneStream?.let {
            // The recognition is over: closing the stream stops the recorder and sets the record
            // time read below (stopRecognizer finds the field cleared).
            it.close()
            val audioData = it.toAudioData()
            audioData?.let {
                val wavData = WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE)
                val audioPath = saveAudio(wavData)
                callback.onSuccess(
                    audioData,
                    audioPath,
                    microphoneStream?.obtainRecordTime() ?: 0L,
                    JSONObject(jsonStr),
                    serviceDuration
                )
            }
        }
        // Cleared so that stopRecognizer, when triggered by the session stop, skips closing the
        // stream again.
        microphoneStream = null
    }

    /**
     * Returns null without writing when the engine has no cache directory. The millisecond
     * timestamp in the file name keeps successive recordings apart, and an IOException from
     * writeBytes propagates to the caller.
     */
    private fun saveAudio(data: ByteArray): String? {
        val audioDir: File = EngineSDK.obtainCacheDir() ?: return null
        val tempFile =
            File(audioDir, "audio_assessment_" + System.currentTimeMillis() + ".wav")
        tempFile.writeBytes(data)
        return tempFile.absolutePath
    }

    companion object {
        private const val TAG = "MicroPronAssessment"
    }
}
