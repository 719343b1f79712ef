/*
 * Builds a facade over a script-driven translation engine. Builder collects the script path,
 * application, parameter JSON, target, cache flag and error listener. The private constructor
 * opens the script file and decodes it with EngineDecryptHelper. Only when decoding succeeds does
 * it pass the decoded script data and those settings to TranslateControl.initialization. Apart
 * from isValid, every public method forwards to the TranslateControl function of the same name, so
 * working state lives there rather than in the handler instance. Callers should check isValid()
 * after build(), because the forwarding methods still reach TranslateControl when loading failed.
 */
package com.draretra.lib.lua

import android.app.Application
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTEngine
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.EngineDecryptHelper
import com.draretra.lib.lua.core.EngineInfo
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.Logger
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

class TranslateHandler {

    companion object {
        const val TAG = "LuaBridge-"
    }

    /**
     * Holds the decoded engine, or null when the script could not be opened or decoded; isValid
     * reads it.
     */
    private var engineInfo: EngineInfo? = null

    private constructor(builder: Builder) {
        // The !! here and below makes construction throw NullPointerException when setApp or
        // setTransParamConfig was never called, before the script file is touched.
        val app = builder.getApp()!!
        val transParamConfig = builder.getTransParamConfig()!!
        Logger.i(TAG, "initialization")
        // Any exception from opening or decoding the file is logged and turned into null, so a bad
        // script never fails build().
        engineInfo = try {
            EngineDecryptHelper.decodeEngine(FileInputStream(builder.getScriptPath().toString()))
        } catch (e: Exception) {
            Logger.e(TAG, e)
            null
        }

        if (engineInfo != null) {
            LogUtils.i(TAG, "init engine info:${engineInfo?.version}")
            // transTarget and globalErrorListener are passed as they are and may be null, since
            // Builder does not require their setters.
            TranslateControl.initialization(
                builder.getTransTarget(),
                engineInfo!!.scriptData, app,
                transParamConfig,
                builder.isNeedCache(),
                builder.getGlobalErrorListener()
            )
        } else {
            // The handler is still returned in this case, and TranslateControl is left
            // uninitialized by this instance.
            LogUtils.w(TAG, "init error because engine load failure")
        }
    }

    fun assessBeta(content: String, language: String, stream: FileInputStream, callback: STTCallBack) {
        TranslateControl.assessBeta(content, language, stream, callback)
    }

    fun clearCache() {
        TranslateControl.clearCache()
    }

    fun doDetectLanguage(text: String, scene: String): String = TranslateControl.doDetectLanguage(text, scene)

    fun doExecutionFunction(method: String) {
        TranslateControl.doExecutionFunction(method)
    }

    /**
     * 获取音频转文本
     */
    fun doSpeechToText(audioContent: String, language: String, duration: Int): TranslateResponse? = TranslateControl.doSpeechToText(audioContent, language, duration)

    /**
     * Suspending, so it must be called from a coroutine; the defaults voiceName null, rate 0.0 and
     * engine "" are forwarded unchanged.
     */
    suspend fun doTextToSpeech(
        text: String,
        target: String,
        participle: Boolean,
        voiceName: String? = null,
        rate: Double = 0.0,
        engine: String = ""
    ): TranslateResponse? = TranslateControl.doTextToSpeech(text, target, participle, voiceName, rate, engine)

    /**
     * needTryTransliteration defaults to false, so callers that omit it get a plain translation
     * request.
     */
    fun doTranslate(text: String, source: String, pTarget: String, trans_ts: Long, needTryTransliteration: Boolean = false): TranslateResponse? =
        TranslateControl.doTranslate(text, source, pTarget, trans_ts, needTryTransliteration)

    fun doTransliterate(text: String, target: String): TranslateResponse? = TranslateControl.doTransliterate(text, target)

    fun getEngineConfig(): String = TranslateControl.getEngineConfig()

    fun getLuaVersion(): String = TranslateControl.getLuaVersion()

    fun getSttEngine(): STTEngine = TranslateControl.getSttEngine()

    fun getWordBoundaryCacheMap(text: String, target: String): Map<Long, TransWordBoundary>? = TranslateControl.getWordBoundaryCacheMap(text, target)

    fun hasToken(): Boolean = TranslateControl.hasToken()

    fun obtainCacheAbsolutePath(): String? = TranslateControl.obtainCacheAbsolutePath()

    fun obtainCurrentAudioPath(): String? = TranslateControl.obtainCurrentAudioPath()

    fun obtainDelimiter(): String = TranslateControl.obtainDelimiter()

    fun obtainDirCacheSize(): Float = TranslateControl.obtainDirCacheSize()

    /**
     * Passes a new token and its region to TranslateControl, whose hasToken() reports whether one
     * is held.
     */
    fun refreshToken(token: String, region: String) {
        TranslateControl.refreshToken(token, region)
    }

    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        TranslateControl.registerDataReportModule(dataReportListener)
    }

    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        TranslateControl.registerReportHttpModule(listenerLuaReport)
    }

    fun release() {
        TranslateControl.release()
    }

    /**
     * 停止音频服务
     */
    fun stopStt4Live() {
        TranslateControl.stopStt4Live()
    }

    /**
     * 麦克风服务
     */
    @Throws(IOException::class)
    fun translate4LiveWithMicrophone(language: String?, type: DATA_TYPE, callback: STTCallBack) {
        TranslateControl.translate4LiveWithMicrophone(language, type, callback)
    }

    /**
     * 语音数据转文本
     */
    fun translate4Live(language: String?, data: ByteArray, callback: STTCallBack) {
        TranslateControl.translate4Live(language, data, callback)
    }

    fun translate4Live(language: String?, inputStream: InputStream, callback: STTCallBack) {
        TranslateControl.translate4Live(language, inputStream, callback)
    }

    /**
     * True only when the script decoded during construction; it is not affected by release() or
     * later TranslateControl state.
     */
    fun isValid(): Boolean {
        return engineInfo != null
    }

    /**
     * Mutable settings holder whose setters return the same Builder for chaining; isNeedCache
     * starts true and debug starts false.
     */
    class Builder {
        private var scriptPath: String? = null
        private var app: Application? = null
        private var transParamConfig: JSONObject? = null
        private var transTarget: TransTargetTranslate? = null
        private var debug: Boolean = false
        private var isNeedCache: Boolean = true
        private var globalErrorListener: LuaGlobalErrorListener? = null

        fun getApp(): Application? = app

        fun getDebug(): Boolean = debug

        fun getGlobalErrorListener(): LuaGlobalErrorListener? = globalErrorListener

        fun getScriptPath(): String? = scriptPath

        fun getTransParamConfig(): JSONObject? = transParamConfig

        fun getTransTarget(): TransTargetTranslate? = transTarget

        fun isNeedCache(): Boolean = isNeedCache

        fun setApp(app: Application): Builder {
            this.app = app
            return this
        }

        fun setDebug(debug: Boolean): Builder {
            this.debug = debug
            return this
        }

        fun setLuaGlobalErrorListener(globalErrorListener: LuaGlobalErrorListener): Builder {
            this.globalErrorListener = globalErrorListener
            return this
        }

        fun setNeedCache(isNeedCache: Boolean): Builder {
            this.isNeedCache = isNeedCache
            return this
        }

        fun setScriptFile(path: String): Builder {
            this.scriptPath = path
            return this
        }

        fun setTarget(transTarget: TransTargetTranslate): Builder {
            this.transTarget = transTarget
            return this
        }

        fun setTransParamConfig(transParamConfig: JSONObject): Builder {
            this.transParamConfig = transParamConfig
            return this
        }

        /**
         * Each call makes a new handler and, on successful decoding, runs
         * TranslateControl.initialization again with the builder's current settings.
         */
        fun build(): TranslateHandler {
            return TranslateHandler(this)
        }
    }
}
