/*
 * Exposes suspend entry points for speech-to-text, text-to-speech, translation, transliteration,
 * language detection, pronunciation assessment and microphone recording, and returns either JSON
 * strings or task handles. initApp must run first: askConfig reads the stored Application to
 * request the handler configuration and throws when it is absent, and every handler-based call
 * goes through it. Blocking engine work runs inside withContext(Dispatchers.IO). On success the
 * result is wrapped by LuaCoreUtils.obtainResultJson, and on failure it is a bare code object. The
 * speech, translation and transliteration calls then attach a "track" entry from
 * TransUtil.createTrackFromResponse; doTranslate does so only when the response names an engine.
 */
package com.draretra.lib.lua.core

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.text.TextUtils
import android.util.Log
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechWithMicPhoneTask
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.LanguagesJudge
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 翻译api
 */
object TranslationApi {
    private const val TAG: String = "TranslationApi"
    /**
     * Set only by initApp and shared by every call. While it is null, askConfig throws and
     * doSpeakToText returns code -1.
     */
    private var app: Application? = null
    /**
     * Used when the app is missing or when an engine call gives no response at all. Code -2 is
     * used instead for a missing handler or configuration.
     */
    private const val DEFAULT_ERROR_CODE = -1
    private const val TRANSLITERATE_LENGTH = 60

    private const val TTS_SOURCE_TEXT_MAX_LENGTH = 100


    /**
     * 获取翻译处理器配置
     * 耗时操作，需要合理使用
     * @param needCache 是否需要利用缓存
     */
    suspend fun askConfig(needCache: Boolean = false): TranslateHandler? {
        // The configuration is requested on each call. needCache defaults to false, and every
        // caller in this object uses that default.
        this@TranslationApi.app?.also {
            return EngineConfigHelper.requestConfig(it, needCache)
        }
        throw RuntimeException("please init EngineSDK first")
    }

    /**
     * Returned when askConfig yields null, with code -2 and a fixed message, so callers can tell
     * it apart from the -1 used for a null engine response.
     */
    private fun errorEmptyHandler(): JSONObject {
        return JSONObject().apply {
            put("code", -2)
            put("message", "handler is null")
        }
    }

    /**
     * Returns null when no handler is available, which doSpeakToText then reports as code -1.
     */
    private suspend fun sttByLua(
        voicePath: String, language: String, duration: Int
    ): TranslateResponse? {
        this@TranslationApi.askConfig()?.also { handler ->
            return withContext(Dispatchers.IO) {
                sttByLuaResponse(
                    voicePath, handler, language, duration
                )
            }
        }
        return null
    }

    /**
     * Unlike sttByLua, this path does not pass a handler on and always yields a response, which
     * doSpeakToText tags with engine "azure".
     */
    private suspend fun sttByMS(
        voicePath: String, language: String
    ): TranslateResponse {
        LogUtils.i(TAG, "sttByMS 使用微软服务进行语音转文字")
        this@TranslationApi.askConfig()
        return withContext(Dispatchers.IO) {
            sttByMsResult(voicePath,language)
        }
    }

    suspend fun doSpeakToText(
        voicePath: String, language: String, duration: Int, serviceScenario: String = "Unknown"
    ): String {
        // Checked before askConfig can be reached, so a missing app gives an error JSON instead of
        // the RuntimeException askConfig would throw.
        this@TranslationApi.app ?: kotlin.run {
            return JSONObject().apply {
                put("code", DEFAULT_ERROR_CODE)
                put("message", "please init EngineSDK first")
            }.toString()
        }
        val sdk = this@TranslationApi.app?.let { EngineConfigHelper.obtainSDK(it) }
        sdk ?: kotlin.run {
            return JSONObject().apply {
                put("code", -2)
                put("message", "config load failure.")
            }.toString()
        }

        // Any value other than "lua" selects the Microsoft path, including the empty string
        // optString returns for a missing key.
        val luaSDK = sdk.optString("speech_to_text")
        LogUtils.i(TAG, "doSpeakToText: sdk=$luaSDK, language=$language")
        val isLuaSTT = TextUtils.equals(luaSDK, "lua")
        val startTime = System.currentTimeMillis()

        var finalLanguage = language
        // Normalises language codes. "jp" or "KR" in any case become "ja" and "ko", and exactly
        // "zh" or "zh-cn" become "zh-CN". Otherwise the region from the first underscore is cut,
        // so "en_US" gives "en", while a leading underscore at index 0 leaves the string
        // unchanged.
        finalLanguage = when {
            finalLanguage.equals("JP", ignoreCase = true) -> "ja"
            finalLanguage.equals("KR", ignoreCase = true) -> "ko"
            finalLanguage == "zh" || finalLanguage == "zh-cn" -> "zh-CN"
            else -> {
                // 去掉下划线后的地区部分
                if (finalLanguage.indexOf("_") > 0) {
                    finalLanguage.substring(0, finalLanguage.indexOf("_"))
                } else {
                    finalLanguage
                }
            }
        }

        val translateResponse = if(!isLuaSTT){
            val result = sttByMS(voicePath,finalLanguage)
            result.engine = "azure"
            result
        }else{
            sttByLua(
                voicePath, finalLanguage, duration
            )
        }
        // Elapsed time in whole seconds, truncated, so 2,900 ms reports 2. It covers the whole
        // engine call and feeds the duration-charged track.
        val endTime = ((System.currentTimeMillis() - startTime) / 1000).toInt()
        // Code 0 builds the full result object, any other code yields only that code, and a null
        // response yields -1.
        val resultJson = translateResponse?.let {
            if (translateResponse.code == 0) {
                LuaCoreUtils.obtainResultJson(
                    SpeakToTextJson(translateResponse)
                )
            } else {
                return@let JSONObject().apply {
                    put("code", it.code)
                }
            }
        } ?: kotlin.run {
            JSONObject().apply {
                put("code", DEFAULT_ERROR_CODE)
            }
        }
        // The track is attached in every case; without a response it carries an empty engine,
        // false success and code -1.
        val engine = translateResponse?.engine ?: ""
        resultJson.put(
            "track",
            TransUtil.createTrackFromResponse(
                engine,
                TrackConstants.ServiceProviderUsageServiceName.STT,
                TrackConstants.ServiceProviderUsageServiceChargeType.duration,
                serviceScenario,
                "",
                translateResponse?.let { it.code == 0 } ?: false,
                translateResponse?.code ?: -1,
                endTime
            )
        )
        return resultJson.toString()
    }

    suspend fun doTextToSpeech(
        text: String,
        language: String? = null,
        serviceScenario: String = "Unknown",
        voiceName: String? = null,
        rate: Double = 0.0,
        engine: String = ""
    ): String {
        // A missing handler returns at once, with no track entry.
        val handler = askConfig() ?: kotlin.run {
            return errorEmptyHandler().toString()
        }
        val response = withContext(Dispatchers.IO) {
            doTextToSpeechResponse(language, text, handler, voiceName, rate, engine)
        }

        val resultJson = response?.let {
            // TextToSpeechJson receives the language exactly as given, possibly null, rather than
            // a detected one.
            if (response.code == 0) {
                LuaCoreUtils.obtainResultJson(
                    TextToSpeechJson(text, response, language)
                )
            } else {
                JSONObject().apply {
                    put("code", it.code)
                }
            }
        } ?: kotlin.run {
            JSONObject().apply {
                put("code", DEFAULT_ERROR_CODE)
            }
        }
        // The TTS track is charged by characters of the input text and, unlike speech-to-text,
        // passes no duration.
        val engine = response?.engine ?: ""
        resultJson.put(
            "track",
            TransUtil.createTrackFromResponse(
                engine,
                TrackConstants.ServiceProviderUsageServiceName.TTS,
                TrackConstants.ServiceProviderUsageServiceChargeType.characters,
                serviceScenario,
                text,
                response?.let { it.code == 0 } ?: false,
                response?.code ?: -1
            )
        )
        return resultJson.toString()
    }

    suspend fun doTranslate(
        text: String,
        sourceLang: String? = null,
        targetLanguage: String,
        serviceScenario: String = "Unknown",
        transTs: Long = -1,
        needTryTransliteration: Boolean = false
    ): String {
        // A null or empty source language is detected from the text. The detected value is then
        // used both for the engine call and as the source in TranslateJson.
        val src = if (sourceLang.isNullOrEmpty()) {
            LanguagesJudge.parseLanForTxt(text)
        } else {
            sourceLang
        }
        val handler = askConfig() ?: kotlin.run {
            return errorEmptyHandler().toString()
        }
        val response = withContext(Dispatchers.IO) {
            doTranslateResponse(
                handler,
                text,
                src,
                targetLanguage,
                transTs,
                needTryTransliteration
            )
        }

        val resultJson = response?.let {
            if (response.code == 0) {
                LuaCoreUtils.obtainResultJson(
                    TranslateJson(text, response, src, targetLanguage)
                )
            } else {
                JSONObject().apply {
                    put("code", it.code)
                    // Among these calls, only translation failures carry the engine's error
                    // message alongside the code.
                    put("message", it.errorMessage)
                }
            }
        } ?: kotlin.run {
            JSONObject().apply {
                put("code", DEFAULT_ERROR_CODE)
            }
        }
        // Unlike the other calls, the track is added only when a response with a non-null engine
        // exists, so a null response gives {"code":-1} with no track.
        response?.engine?.let {
            resultJson.put(
                "track",
                TransUtil.createTrackFromResponse(
                    it,
                    TrackConstants.ServiceProviderUsageServiceName.translate,
                    TrackConstants.ServiceProviderUsageServiceChargeType.characters,
                    serviceScenario,
                    text,
                    response.code == 0,
                    response.code
                )
            )
        }

        return resultJson.toString()
    }


    suspend fun doTransliteration(
        text: String, serviceScenario: String = "Unknown",
    ): String {
        val handler = askConfig() ?: kotlin.run {
            return errorEmptyHandler().toString()
        }
        // The source language is derived through the handler on the caller's dispatcher, before
        // the transliteration itself moves to IO.
        val language = LuaCoreUtils.obtainLanguageType(text, handler)
        val response = withContext(Dispatchers.IO) { doTransliterationResponse(handler, text, language) }

        val resultJson = response?.let {
            if (it.code == 0) {
                LuaCoreUtils.obtainResultJson(
                    TransliterationJson(text, language, it)
                )
            } else {
                JSONObject().apply {
                    put("code", it.code)
                }
            }
        } ?: kotlin.run {
            JSONObject().apply {
                put("code", DEFAULT_ERROR_CODE)
            }
        }

        resultJson.put(
            "track",
            TransUtil.createTrackFromResponse(
                response?.engine ?: "",
                TrackConstants.ServiceProviderUsageServiceName.translate,
                TrackConstants.ServiceProviderUsageServiceChargeType.characters,
                serviceScenario,
                text,
                response?.let { it.code == 0 } ?: false,
                response?.code ?: -1
            )
        )

        return resultJson.toString()
    }

    /**
     * 语言类型分析
     * @param content 需要分析的语言
     */
    suspend fun obtainLanguageType(content: String): String {
        // Returns an empty string rather than an error object when no handler is available;
        // obtainLanguage behaves the same way.
        val handler = this@TranslationApi.askConfig() ?: kotlin.run {
            return ""
        }
        return withContext(Dispatchers.IO) {
            obtainLanguageTypeResult(content, handler)
        }
    }

    /**
     * 返回指定所支持的字符串
     * @param text 需要分析的语言
     * @param scene 分析标识
     */
    suspend fun obtainLanguage(text: String, scene: String): String {
        val handler = this@TranslationApi.askConfig() ?: kotlin.run {
            return ""
        }
        return withContext(Dispatchers.IO) {
            obtainLanguageResult(handler, text, scene)
        }
    }


    /**
     * Must run before any other entry point, since askConfig and stopMicroAssessment read this
     * reference.
     */
    fun initApp(application: Application) {
        this@TranslationApi.app = application
    }

    fun obtainApp(): Application? {
        return app
    }

    /**
     * 用于第三方语音测试
     *
     * @param text 测试语言
     * @param language 语音转文字的语言
     * @param voicePath 测试音频的地址
     * @param callback 回调增量数据进行
     */
    suspend fun doVoiceTestRecognizer(
        text: String,
        language: String,
        voicePath: String,
        serviceScenario: String = "Unknown",
        callback: (String) -> Unit
    ) {
        // Results reach the caller only through callback. This function returns when
        // doVoiceTestRecognizerTask returns on IO.
        withContext(Dispatchers.IO) {
            doVoiceTestRecognizerTask(text, language, voicePath, serviceScenario, callback)
        }
    }

    /**
     * 用于第三方语音测试
     *
     * @param text 测试语言
     * @param language 语音转文字的语言
     * @param voiceData 原始字节流
     * @param startTime 开始测试的开始时间
     * @param callback 回调增量数据进行
     */
    suspend fun doVoiceTestRecognizerByStream(
        text: String,
        language: String,
        voiceData: InputStream,
        serviceScenario: String = "Unknown",
        startTime: Long,
        callback: (String) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            doVoiceTestRecognizerByStreamTask(
                text, language, voiceData, startTime, serviceScenario, callback
            )
        }
    }

    /**
     * 依次尝试目标语言，返回首个源语言与目标语言不同的翻译结果
     */
    suspend fun doTranslateWithLanguages(
        text: String,
        targetLanguageList: MutableList<String>,
        serviceScenario: String = "Unknown"
    ): String {
        // An empty list returns -1 at once, distinct from the -2 "no result" returned after every
        // language fails.
        if (targetLanguageList.isEmpty()) {
            return JSONObject().apply {
                put("code", DEFAULT_ERROR_CODE)
                put("message", "target language list is empty")
            }.toString()
        }

        // This is the same reference as the argument, so languages are removed from the caller's
        // list as they are tried.
        val remainingLanguages = targetLanguageList
        var trackResult = ""
        while (remainingLanguages.size > 0) {
            // Languages are tried in order with an auto-detected source. For English text and
            // ["en","fr"], "en" gives src_lang equal to target_lang and is skipped, then the "fr"
            // result is returned, leaving the list empty.
            val targetLanguage = remainingLanguages.removeAt(0)
            trackResult = doTranslate(
                text, null, targetLanguage, serviceScenario
            )
            val resultJson = JSONObject(trackResult)
            val code = resultJson.optInt("code")
            // A non-zero code or a missing data object moves on to the next language without
            // returning.
            if (code == 0) {
                val data =  resultJson.optJSONObject("data")
                data?.let {
                    val sourceLang = it.optString("src_lang")
                    val targetLang = it.optString("target_lang")
                    if (!TextUtils.equals(sourceLang,targetLang)) {
                        return trackResult
                    }
                }
            }
        }
        return JSONObject().apply {
            put("code", -2)
            put("message", "no result")
        }.toString()
    }

    // 开始发音测试
    suspend fun startMicroAssessment(
        text: String?,
        language: String,
        serviceScenario: String = "Unknown",
        callback: (String) -> Unit,
        onFirstFrame: () -> Unit
    ): MicroPronAssessment? {
        LogUtils.i("TranslationApi", "startMicroAssessment text:$text language:$language")
        // The token is fetched on IO, then the assessment is started on the main thread with it.
        val msToken = withContext(Dispatchers.IO) { startMicroAssessmentSts() }
        return withContext(Dispatchers.Main) {
            startMicroAssessmentResult(msToken, callback, language, text, serviceScenario, onFirstFrame)
        }
    }

    fun stopMicroAssessment(assessment: MicroPronAssessment?) {
        Log.i(TAG, "stopMicroAssessment assessment:${assessment?.hashCode() ?: "null"}")
        // A throw from stopRecognizer goes to the outer catch and skips the audio-mode reset. A
        // throw from the reset has its own catch, so neither escapes to the caller.
        try {
            assessment?.stopRecognizer()
            if (assessment == null) {
                Log.w(TAG, "stopMicroAssessment: assessment is null, nothing to stop")
            }
            (app?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                ?.let { audioManager ->
                    try {
                        // This step is skipped without logging when app is unset or the system
                        // service is not an AudioManager.
                        audioManager.mode = AudioManager.MODE_NORMAL
                        Log.i(TAG, "stopMicroAssessment: audio mode reset to normal")
                    } catch (e: Exception) {
                        Log.e(TAG, "stopMicroAssessment: error resetting audio mode", e)
                    }
                }
        } catch (e: Exception) {
            Log.e(TAG, "stopMicroAssessment: error during stop", e)
        }
    }

    // 开始麦克风采集收集使用STT接口
    fun startRecordWithSTT(
        language: String,
        onStart:()->Unit,
        onRecording: (String) -> Unit,
        onError: (String) -> Unit
    ): MicroSoftSpeechWithMicPhoneTask {
        // Each recording gets a new file in the SDK cache directory, named with the current time
        // in milliseconds.
        val dir = EngineSDK.obtainCacheDir()
        val voiceFilePath =
            File(dir, "voice_record_${System.currentTimeMillis()}")
        val task = MicroSoftSpeechWithMicPhoneTask(language)
        // Recording runs in a new IO scope that is not tied to the caller's scope. The task is
        // returned at once so it can later be passed to stopRecordWithSTT.
        CoroutineScope(Dispatchers.IO).launch {
            startRecordWithSTTTask(
                task,
                voiceFilePath,
                onStart,
                onRecording,
                onError
            )
        }
        return task
    }

    fun stopRecordWithSTT(request: MicroSoftSpeechWithMicPhoneTask,onResult: (String,String) -> Unit){
        // Stopping is delegated entirely to the task, which reports through the two-string
        // onResult.
        request.stop(onResult)
    }
}
