/*
 * Turns audio into text with the Azure Speech SDK as a singleton, where every caller shares one
 * recognizer and one callback slot. Each translate overload first checks that TranslateControl
 * supplies an Azure token and region. While not inited, it then builds an AudioConfig over a push
 * stream or a fresh MicrophoneStream, a SpeechConfig and a SpeechRecognizer, registers listeners
 * and starts continuous recognition. After that, audio is pushed either as a single ByteBuffer
 * chunk or by draining an InputStream, and every final result goes to sttCallBack. stop() closes
 * everything and clears inited, so the next translate call rebuilds the recognizer.
 */
package com.draretra.lib.lua.azure.msstt

import android.text.TextUtils
import com.draretra.flutter.ht_translation.MicrophoneStream
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/**
 * 使用 MicroSoft 的 stt SDK 进行语音识别，音频来源：
 * 1、stream 数据流式语音识别
 * 2、麦克风
 *    <p>
 *    Speech to text.
 */
object MSSTTManager {
    /**
     * Set once continuous recognition has been started, and cleared only by stop(). While it is
     * set, later calls skip setup and only push audio.
     */
    private var inited = false
    private var isContinuous = false

    private var speechConfig: SpeechConfig? = null
    private var audioConfig: AudioConfig? = null

    private var pushAudioInputStream: PushAudioInputStream? = null
    /**
     * Kept so that createMicrophoneStream() and stop() can close the current instance.
     */
    private var microphoneStream: MicrophoneStream? = null
    /**
     * Holds the caller's stream from the InputStream path, so that stop() can close it.
     */
    private var inputStream : InputStream? = null

    private var speechRecognizer: SpeechRecognizer? = null
    private var languageConfig: AutoDetectSourceLanguageConfig? = null

    private var executorService = Executors.newCachedThreadPool()
    private var srcLanguage: String?  = null
    /**
     * Shared by every call and overwritten on each one. The listeners read it when an event fires,
     * not when they are registered.
     */
    private var sttCallBack: STTCallBack? = null
    init {
        // These are the candidate locales for the "auto" language in the InputStream path. The
        // recognizer picks between them instead of using a fixed locale.
        languageConfig = AutoDetectSourceLanguageConfig.fromLanguages(listOf("zh-CN", "en-US"))
    }

    interface OnTaskCompletedListener<T> {
        fun onCompleted(taskResult: T)
    }

    /**
     * Raw chunk path: each call pushes one buffer. Callers stream audio by calling this repeatedly
     * with consecutive PCM chunks until they call stop().
     */
    fun translate(language: String?, type: DATA_TYPE, data: ByteBuffer, callback: STTCallBack) {

        val response = TranslateResponse().also {
            it.type = 5
        }

        // This is assigned before the endpoint check, so even a call that fails the check replaces
        // the callback used by a recognizer that is already running.
        sttCallBack = callback
        var azure = TranslateControl.obtainAzureEndPoint()
        // Returns before any setup, answering the callback with the error.
        if (azure == null || TextUtils.isEmpty(azure.token) || TextUtils.isEmpty(azure.region)) {
            Logger.e(MicroSoftSttManager.TAG, "MSSTTManager init error: azure config is null !!!")
            response.code = -1
            response.errorMessage = "init azure failed key is null || region is null"
            callback.onComplete(response)
            return
        }
        if (!inited) {
            audioConfig = if (type === DATA_TYPE.STREAM){
                // The push stream expects 16 kHz, 16-bit, mono PCM, so one second of audio is
                // 16000 × 2 = 32000 bytes.
                pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, 16, 1))
                AudioConfig.fromStreamInput(pushAudioInputStream)
            } else{
                // The microphone type feeds the recognizer itself. write() ignores data for this
                // type.
                AudioConfig.fromStreamInput(createMicrophoneStream())
            }
            speechConfig = SpeechConfig.fromAuthorizationToken(azure.token, azure.region)
            // Unlike the InputStream path, this path has no "auto" handling, so language is passed
            // to the SDK as given.
            speechConfig?.setSpeechRecognitionLanguage(language)
            speechRecognizer = SpeechRecognizer(speechConfig, audioConfig)

            speechRecognizer?.recognizing?.addEventListener { _, e ->
                Logger.d(MicroSoftSttManager.TAG, "Intermediate result received: ${e?.result?.text}")
            }

            // Listeners are registered only during setup; results go to the latest call's callback.
            speechRecognizer?.recognized?.addEventListener { _, e ->
                when (e?.result?.reason) {
                    ResultReason.RecognizedSpeech -> {
                        Logger.d(MicroSoftSttManager.TAG, "Final result received: ${e.result?.text}")
                        // The response object is the one created by the call that did setup. Every
                        // result overwrites its result field and hands that same object on.
                        response.result = e.result?.text
                        sttCallBack?.onComplete(response)
                    }
                    ResultReason.NoMatch -> Logger.d(MicroSoftSttManager.TAG, "NOMATCH: Speech could not be recognized.")
                    else -> {
                    }
                }
            }

            speechRecognizer?.canceled?.addEventListener { _, e ->
                Logger.w(MicroSoftSttManager.TAG, "you have canceled recognize by : ${e?.errorCode} -> ${e?.errorDetails}")
            }

            speechRecognizer?.sessionStarted?.addEventListener { _, _ -> }

            speechRecognizer?.sessionStopped?.addEventListener { _, _ -> }

            // .get() blocks until recognition has started. If it throws, inited stays false and
            // the next call repeats setup.
            speechRecognizer!!.startContinuousRecognitionAsync().get()

            inited = true
        }
        write(type,data)
    }

    /**
     * 默认自动识别：DataType.STREAM、"auto"
     */
    fun translate(inputStream: InputStream, callback: STTCallBack){
        // Uses "auto", so the recognizer detects the language from languageConfig.
        translate (language = "auto", DATA_TYPE.STREAM, inputStream = inputStream, callback = callback)
    }

    fun translate(language: String?, inputStream: InputStream, callback: STTCallBack){
        translate (language = language, DATA_TYPE.STREAM, inputStream = inputStream, callback = callback)
    }

    fun translate(language: String?, type: DATA_TYPE, inputStream: InputStream?, callback: STTCallBack) {

        val response = TranslateResponse().also {
            it.type = 5
        }

        sttCallBack = callback
        var azure = TranslateControl.obtainAzureEndPoint()
        if (azure == null || TextUtils.isEmpty(azure.token) || TextUtils.isEmpty(azure.region)) {
            Logger.e(MicroSoftSttManager.TAG, "MSSTTManager init error: azure config is null !!!")
            response.code = -1
            response.errorMessage = "init azure failed key is null || region is null"
            callback.onComplete(response)
            return
        }
        // Setup runs only while not inited and languageChanged() holds. stop() clears srcLanguage,
        // so the call after it sets up again.
        if (!inited && languageChanged(language)) {
            audioConfig = if (type === DATA_TYPE.STREAM){
                pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, 16, 1))
                AudioConfig.fromStreamInput(pushAudioInputStream)
            } else{
                AudioConfig.fromStreamInput(createMicrophoneStream())
            }

            srcLanguage = language
            speechConfig = SpeechConfig.fromAuthorizationToken(azure.token, azure.region)
            // Dictation mode is enabled only in this InputStream path, not in the ByteBuffer one.
            speechConfig?.enableDictation()
            // "auto" is no locale: the recognizer detects the language with languageConfig instead.
            if (language != "auto") speechConfig?.setSpeechRecognitionLanguage(language)


            // The three-argument constructor is chosen only for "auto".
            speechRecognizer = if (language == "auto") SpeechRecognizer(speechConfig, languageConfig, audioConfig) else SpeechRecognizer(speechConfig, audioConfig)

            speechRecognizer?.recognizing?.addEventListener { _, e ->
                Logger.d(MicroSoftSttManager.TAG, "Intermediate result received: ${e?.result?.text}")
            }

            speechRecognizer?.recognized?.addEventListener { _, e ->
                when (e?.result?.reason) {
                    ResultReason.RecognizedSpeech -> {
                        Logger.d(MicroSoftSttManager.TAG, "Final result received: ${e.result?.text}")
                        response.result = e.result?.text
                        sttCallBack?.onComplete(response)
                    }
                    ResultReason.NoMatch -> Logger.d(MicroSoftSttManager.TAG, "NOMATCH: Speech could not be recognized.")
                    else -> {
                    }
                }
            }

            speechRecognizer?.canceled?.addEventListener { _, e ->
                Logger.w(MicroSoftSttManager.TAG, "you have canceled recognize by : ${e?.errorCode} -> ${e?.errorDetails}")
            }

            speechRecognizer?.sessionStarted?.addEventListener { _, _ -> }

            speechRecognizer?.sessionStopped?.addEventListener { _, _ -> }

            if (isContinuous){
                return
            }

            // This start is not awaited, unlike the ByteBuffer path, so start(type) runs while the
            // recognizer may still be starting.
            speechRecognizer!!.startContinuousRecognitionAsync()
            inited = true
        }
        this.inputStream = inputStream
        // This blocks the calling thread until the stream reports end of data.
        start(type)
    }

    /**
     * Closes any earlier instance before replacing it, so the field holds at most one open
     * MicrophoneStream.
     */
    private fun createMicrophoneStream(): MicrophoneStream {
        if (microphoneStream != null) {
            microphoneStream!!.close()
            microphoneStream = null
        }
        microphoneStream = MicrophoneStream()
        return microphoneStream!!
    }

    /**
     * && binds tighter than ||. The result is true when nothing is stored yet, or when a non-empty
     * newLanguage differs from it. For example, with stored "en-US", "zh-CN" gives true, while
     * null or "en-US" gives false.
     */
    private fun languageChanged(newLanguage: String?) = TextUtils.isEmpty(srcLanguage) || !TextUtils.isEmpty(newLanguage) && newLanguage != srcLanguage

    /**
     * 从输入流读取数据，写入 pushAudioInputStream
     */
    private fun start(transType: DATA_TYPE){
        // Only STREAM has work here. With the microphone type, the recognizer reads audio by
        // itself.
        when(transType){
            DATA_TYPE.STREAM ->{
                if (inputStream != null) {
                    try {
                        // 输入流，提供一个缓存区
                        var buffer = ByteArray(4096)
                        // 每次读取的字节数，若为-1表示已读完
                        var count = 0
                        // The read's return value goes into count through also, so the loop stops
                        // when read returns -1 at end of stream.
                        while (inputStream!!.read(buffer, 0, buffer.size).also {
                            count = it
                        } != -1) {
                            // A full read pushes the buffer as it is. A short read pushes only the
                            // bytes actually read. For example, 10000 bytes are pushed as 4096,
                            // 4096, then a 1808-byte copy.
                            if (count == buffer.size){
                                pushAudioInputStream?.write(buffer)
                            } else {
                                // 实际读取的字节数据
                                pushAudioInputStream?.write(buffer.copyOfRange(0, count))
                            }
                        }
                    } catch (e: Exception){
                        // A read or write failure ends the loop. Bytes already pushed stay in the
                        // push stream.
                        Logger.e(MicroSoftSttManager.TAG, "write Stream data error: ${e.message}" )
                    }
                }

            }
            else -> { }
        }
    }

    /**
     * Only STREAM pushes data. For any other type the chunk is dropped.
     */
    private fun write(transType: DATA_TYPE, data: ByteBuffer) {
        when(transType){
            DATA_TYPE.STREAM ->{
                try {
                    // Pushes only the bytes between position and limit, leaving data's position as
                    // it is.
                    pushAudioInputStream?.write(ByteArray(data.remaining()).also { data.duplicate().get(it) })
                } catch (e: Exception){
                    Logger.e(MicroSoftSttManager.TAG, "write Stream data error: ${e.message}" )
                }
            }
            else -> { }
        }
    }


    /**
     * Resets inited and srcLanguage so the next call rebuilds the recognizer. An exception in any
     * close skips the remaining steps, including the reset.
     */
    fun stop() {
        try {
            audioConfig?.close()
            inputStream?.close()
            pushAudioInputStream?.close()
            microphoneStream?.close()
            // Stopping is not awaited before the recognizer is closed.
            speechRecognizer?.stopContinuousRecognitionAsync()
            speechRecognizer?.close()
            speechConfig?.close()
            // The audio and stream fields keep their closed objects. The next setup replaces them.
            speechRecognizer = null
            inited = false
            srcLanguage = null
        } catch (e: Exception) {
            Logger.e(MicroSoftSttManager.TAG, "stop error: ${e.message}")
        }
    }
}
