/*
 * Keeps one shared set of state (the application, the per-operation engine names in transTarget
 * and an optional key-value cache) and sends translation, transliteration, language detection,
 * speech-to-text and text-to-speech requests either into the Lua context obtained from LuaBridge
 * or to the Azure handlers. initialization has to run first: it stores the target and application,
 * may create the cache, starts LuaBridge with the script and config, and starts Azure only for an
 * Azure text-to-speech engine. Until then, the Lua-backed calls return null or an empty string, or
 * simply return. The live speech-recognition, token and assessment calls do not read this state
 * and go straight to the Microsoft managers. The cache helpers measure and delete the Azure and
 * Lua cache directories together.
 */
package com.draretra.lib.lua

import fileutil.FileUtils

import android.app.Application

import cn.vimfung.luascriptcore.LuaMethodHandler

import com.draretra.lib.lua.azure.AzureHandler
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.MSSTTManager
import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssessBK
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManager
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManagerWithStream
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.azure.msstt.STTEngine
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.StsData
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import org.json.JSONObject

object TranslateControl {
    private const val TAG = "TranslateControl"
    /**
     * Engine names per operation; each Lua-backed call reads only its own field (translate,
     * transliterate, speech_to_text, text_to_speech) and gives up with null when that field is
     * null or empty.
     */
    private var transTarget: TransTargetTranslate? = null
    /**
     * LuaBridge.getInstance needs this, so every Lua-backed call checks it first; hasContext tests
     * nothing else.
     */
    private var app: Application? = null
    /**
     * Created only when initialization runs with isNeedCache true, otherwise null unless
     * setKvCacheModel supplies one; LuaBridge and Azure are then given null.
     */
    private var kvCacheModel: KVCacheModel? = null

    /**
     * Stream variant: reads audio from inputStream through the stream manager and needs neither
     * initialization nor transTarget.
     */
    fun translate4Live(language: String?, inputStream: InputStream, callback: STTCallBack) {
        Logger.i(TAG, "translate4Live language:$language")
        MicroSoftSttManagerWithStream.getInstance().translate(language, inputStream, callback)
    }

    /**
     * Buffer variant, sent to the same MicroSoftSttManager instance that hasToken, refreshToken
     * and stopStt4Live use.
     */
    fun translate4Live(language: String?, data:ByteArray, callback: STTCallBack) {
        MicroSoftSttManager.getInstance().translate(language, data, callback)
    }

    @Throws(IOException::class)
    fun translate4LiveWithMicrophone(language: String?, type: DATA_TYPE, callback: STTCallBack) {
        // The cast gives the null a static type, so overload resolution picks the InputStream?
        // parameter; the rest of the call is forwarded unchanged.
        MSSTTManager.translate(
            language,
            type,
            null as InputStream?,
            callback
        )
    }

    /**
     * Reached only from initialization when text_to_speech is "azure"; Azure gets the same cache
     * object, which may be null.
     */
    private fun initAzure(app: Application, kvCacheModel: KVCacheModel?) {
        Logger.i(TAG, "initAzure")
        AzureHandler.init(app, kvCacheModel)
    }

    /**
     * Hands content, language and the open file stream to the shared assessment instance; nothing
     * here closes the stream.
     */
    fun assessBeta(content: String, language: String, stream: FileInputStream, callback: STTCallBack) {
        val assessBK = MicroSoft4PronAssessBK.getInstance()
        assessBK.assess(content, language, stream, callback)
    }

    /**
     * Clears the key-value cache first (skipped when null), then the Azure and Lua directories; a
     * directory is deleted only when its path is non-empty and exists as a directory, so a missing
     * path or a plain file is left alone.
     */
    fun clearCache() {
        kvCacheModel?.clearAll()
        // AZURE
        val azureCachePath = AzureHandler.cachePath
        if (!azureCachePath.isNullOrEmpty()) {
            val azureCacheDir = File(azureCachePath)
            if (azureCacheDir.exists() && azureCacheDir.isDirectory) {
                Logger.i("LuaBridge-", "clearCache() azure path:${azureCacheDir.absolutePath}")
                // 删除目录
                FileUtils.delete(azureCacheDir.absolutePath)
            }
        }
        // Lua
        val luaCachePath = LuaCallMethod.cachePath
        if (!luaCachePath.isNullOrEmpty()) {
            val luaCacheDir = File(luaCachePath)
            if (luaCacheDir.exists() && luaCacheDir.isDirectory) {
                Logger.i("LuaBridge-", "clearCache() lua path:${luaCacheDir.absolutePath}")
                // 删除目录
                FileUtils.delete(luaCacheDir.absolutePath)
            }
        }

    }

    /**
     * Returns "" without an application; otherwise the Lua detection result is returned as is.
     */
    fun doDetectLanguage(text: String, scene: String): String {
        if (!hasContext()){
            Logger.i(TAG,"doDetectLanguage() context is null")
            return ""
        }
        return LuaCallMethod.doDetectLanguage(
            LuaBridge.getInstance(app!!).obtainLuaContext(),
            text,
            scene
        )
    }

    fun doExecutionFunction(method: String) {
        if (!hasContext()){
            Logger.i(TAG,"doExecutionScript() context is null")
            return
        }
        // The result of the named Lua method is only logged, never returned, and no arguments are
        // passed.
        val executeMethod = LuaBridge.getInstance(app!!).executeMethod(method, null)
        Logger.i(TAG, "executeMethod:$executeMethod")
    }

    fun doSpeechToText(
        audioContent: String,
        language: String,
        duration: Int
    ): TranslateResponse? {
        Logger.d(TAG, "doSpeechToText  speech_to_text:${transTarget?.speech_to_text}")
        // Order of refusals: no target, then no application, then an empty speech_to_text engine;
        // each yields null.
        if (transTarget == null) {
            return null
        }
        if (app == null) {
            return null
        }
        if (!transTarget?.speech_to_text.isNullOrEmpty()) {
            Logger.i(
                TAG,
                "doTransliterate() engine:${transTarget?.speech_to_text}"
            )
            return LuaCallMethod.doSpeechToText(
                LuaBridge.getInstance(app!!).obtainLuaContext(),
                audioContent,
                language,
                duration
            )
        }
        return null
    }

    suspend fun doTextToSpeech(
        text: String,
        target: String,
        participle: Boolean,
        voiceName: String? = null,
        rate: Double = 0.0,
        engine: String = ""
    ): TranslateResponse? {
        // Refuses with null when the application or target is missing or text_to_speech is empty,
        // and that happens before engine is read, so the engine override only works once some
        // text-to-speech engine is set.
        Logger.i(TAG,"doTextToSpeech text_to_speech:${transTarget?.text_to_speech}")
        if (app == null) {
            return null
        }
        if (transTarget == null) {
            return null
        }
        if (transTarget?.text_to_speech.isNullOrEmpty()) {
            Logger.w(TAG,"doTextToSpeech() AZURE")
            return null
        }
        // Explicit override: with text_to_speech "x" and engine "azure" the call goes to Azure,
        // while engine "" sends it to Lua. participle is not passed to Azure.
        if (engine == "azure"){
            Logger.i(TAG,"doTextToSpeech() AZURE")
            return AzureHandler.doTextToSpeech(text, target, voiceName, rate)
        }
        // 只有text_to_speech 是azure engine时 调用AZURE
        return if (transTarget?.text_to_speech == "azure") {
            Logger.i(TAG,"doTextToSpeech() AZURE")
            AzureHandler.doTextToSpeech(text, target, voiceName, rate)
        } else {
            Logger.i(TAG,"doTextToSpeech() for lua ${transTarget?.text_to_speech}")
            // Any other non-empty engine name goes through the Lua context, which also receives
            // participle.
            LuaCallMethod.doTextToSpeech(
                LuaBridge.getInstance(app!!).obtainLuaContext(),
                text,
                target,
                participle,
                voiceName,
                rate
            )
        }
    }

    fun doTranslate(
        text: String,
        source: String,
        pTarget: String,
        trans_ts: Long,
        needTryTransliteration: Boolean = false
    ): TranslateResponse? {
        // Returns null for a missing application, a missing target or an empty translate engine;
        // otherwise all arguments, including needTryTransliteration (false by default), go to Lua.
        if (app == null) {
            Logger.w(TAG,"doTranslate() app is null")
            return null
        }
        if (transTarget == null){
            Logger.w(TAG,"doTranslate() LUA_GOOGLE:${transTarget?.translate}")
            return null
        }
        return if (!transTarget?.translate.isNullOrEmpty()) {
            Logger.i(TAG,"doTranslate() LUA_GOOGLE:${transTarget?.translate}")
            LuaCallMethod.doTranslate(
                LuaBridge.getInstance(app!!).obtainLuaContext(),
                text,
                source,
                pTarget,
                trans_ts,
                needTryTransliteration
            )
        } else {
            Logger.w(TAG," () LUA_GOOGLE:${transTarget?.translate}")
            null
        }
    }

    /**
     * Same refusal order as doTranslate, keyed on the transliterate engine.
     */
    fun doTransliterate(text: String, target: String): TranslateResponse? {
        if (app == null) {
            return null
        }
        if (transTarget == null) {
            return null
        }
        return if (!transTarget?.transliterate.isNullOrEmpty()) {
            Logger.i(
                TAG,
                "doTransliterate() engine:${transTarget?.transliterate}"
            )
            LuaCallMethod.doTransliterate(
                LuaBridge.getInstance(app!!).obtainLuaContext(),
                text,
                target
            )
        } else {
            null
        }
    }

    fun getApp() = app

    fun getEngineConfig(): String{
        // Kotlin's toString on a null reference yields "null", so this never throws before
        // initialization.
        return transTarget.toString()
    }

    fun getKvCacheModel(): KVCacheModel? {
        return kvCacheModel
    }

    fun getLuaVersion(): String{
        // app!! throws when the application is missing; the catch turns that, and any failure in
        // the Lua call, into "".
        return try {
            LuaCallMethod.getLuaVersion(LuaBridge.getInstance(app!!).obtainLuaContext())
        } catch (e: Exception){
            ""
        }
    }

    fun getSttEngine(): STTEngine {
        return MicroSoftSttManager.getInstance()
    }

    fun getTransTarget() = transTarget

    /**
     * Looks up word boundaries cached by Azure for this text and target; null means nothing is
     * available for them.
     */
    fun getWordBoundaryCacheMap(text: String, target: String): Map<Long, TransWordBoundary>? {
        return AzureHandler.getWordBoundaryCacheMap(text, target)
    }

    /**
     * True once an application is set, even if transTarget is still null.
     */
    fun hasContext(): Boolean{
        return app != null
    }

    fun hasToken(): Boolean{
        return MicroSoftSttManager.getInstance().hasToken()
    }

    fun initialization(
        transTarget: TransTargetTranslate?,
        scriptContent: String,
        app: Application,
        transParamConfig: JSONObject?,
        isNeedCache: Boolean,
        globalErrorListener: LuaGlobalErrorListener?
    ) {
        // Fields are assigned before LuaBridge starts, so its init already sees the new state.
        // Calling again with isNeedCache false keeps the earlier cache instead of clearing it.
        this.transTarget = transTarget
        this.app = app
        Logger.i(TAG,"initialization transTarget:${transTarget} app:${app} isNeedCache:${isNeedCache}")
        if (isNeedCache){
            this.kvCacheModel = KVCacheModel("cache_key")
        }
        // LuaBridge is given the cache even when it is null.
        LuaBridge.getInstance(app).init(transParamConfig, scriptContent, kvCacheModel, globalErrorListener)
        // 只有 text_to_speech 是 azure 时才初始化 Azure
        if (transTarget?.text_to_speech == "azure"){
            Logger.d(TAG," only text_to_speech is azure init Azure ")
            initAzure(app,kvCacheModel)
        }
    }

    /**
     * Always asks for the access token of the "default" azure entry; no other key can be requested
     * through here.
     */
    fun obtainAzureEndPoint(): StsData? = EngineConfigHelper.requestSTSKey("default","azure","access_token")

    // 获取 Azure 音频的存储地址路径
    fun obtainCacheAbsolutePath(): String? {
        return AzureHandler.obtainCacheAbsolutePath()
    }

    // 获取当前音频的存储地址路径
    fun obtainCurrentAudioPath(): String? {
        // Uses the same engine choice as doTextToSpeech but ignores any per-call override, so it
        // reports Azure's path only when text_to_speech is "azure".
        if (transTarget == null){
            return null
        }
        if (transTarget?.text_to_speech.isNullOrEmpty()){
            return null
        }
        return if (transTarget?.text_to_speech == "azure") {
            AzureHandler.obtainCacheAbsolutePath()
        } else {
            LuaCallMethod.obtainCacheAbsolutePath()
        }
    }

    /**
     * Returns "" without an application, otherwise the delimiter reported by the Lua context.
     */
    fun obtainDelimiter(): String{
        if (!hasContext()){
            Logger.i(TAG,"obtainDelimiter() context is null")
            return ""
        }
        return LuaCallMethod.obtainDelimiter(LuaBridge.getInstance(app!!).obtainLuaContext())
    }

    // 获取目录大小
    fun obtainDirCacheSize(): Float {
        // Sums both directory sizes as a Float; for example, 1024 from Azure plus 2048 from Lua
        // returns 3072. Unlike clearCache, paths are not checked for existence here.
        var cacheSize = 0f

        // Azure
        val cachePath = AzureHandler.cachePath
        if (!cachePath.isNullOrEmpty()) {
            val cacheDir = File(cachePath)
            val folderSizeAzure = FileUtils.folderSize(cacheDir)
            Logger.i("LuaBridge-", "obtainDirCacheSize() folderSize:${folderSizeAzure}")
            cacheSize += folderSizeAzure
        }

        // Lua
        val luaCachePath = LuaCallMethod.cachePath
        if (!luaCachePath.isNullOrEmpty()) {
            val luaCacheDir = File(luaCachePath)
            val luaSize = FileUtils.folderSize(luaCacheDir)
            cacheSize += luaSize
            Logger.i("LuaBridge-", "obtainDirCacheSize() luaSize:${luaSize}")
        }

        Logger.i("LuaBridge-", "obtainDirCacheSize() total:${cacheSize}")
        return cacheSize
    }

    // 获取当前缓存的存储地址路径
    fun obtainLuaCacheAbsolutePath() = LuaCallMethod.obtainCacheAbsolutePath()

    /**
     * Passes the token and region to the shared recognition manager, the same one hasToken
     * queries.
     */
    fun refreshToken(token: String, region: String) {
        MicroSoftSttManager.getInstance().refreshToken(token, region)
    }

    /**
     * Does nothing without an application; otherwise the listener is registered on LuaBridge.
     */
    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        if (!hasContext()){
            Logger.i(TAG,"registerDataReportModule() context is null")
            return
        }
        LuaBridge.getInstance(app!!).registerDataReportModule(dataReportListener)
    }

    fun registerGlobalInterface(listener: LuaGlobalErrorListener) {
    }

    /**
     * Registers a handler under the given module name on LuaBridge; it is dropped without an
     * application.
     */
    fun registerModule(module: String, clazz: LuaMethodHandler,) {
        if (!hasContext()){
            Logger.i(TAG,"registerModule() context is null")
            return
        }
        LuaBridge.getInstance(app!!).registerModule(module, clazz)
    }

    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        if (!hasContext()){
            Logger.i(TAG,"registerReportHttpModule() context is null")
            return
        }
        LuaBridge.getInstance(app!!).registerReportHttpModule(listenerLuaReport)
    }

    /**
     * Only LuaBridge is destroyed; app, transTarget and the cache keep their values, so hasContext
     * still returns true afterwards.
     */
    fun release(){
        if (!hasContext()){
            Logger.i(TAG,"release() context is null")
            return
        }
        LuaBridge.getInstance(app!!).onDestroy()
    }

    /**
     * These setters replace state without starting LuaBridge or Azure again, so changing
     * text_to_speech to "azure" here does not initialize Azure.
     */
    fun setApp(app: Application?) {
        this.app = app
    }

    fun setKvCacheModel(kvCacheModel: KVCacheModel?) {
        this.kvCacheModel = kvCacheModel
    }

    fun setTransTarget(transTarget: TransTargetTranslate?) {
        this.transTarget = transTarget
    }

    /**
     * Stops only the buffer-based manager, not the stream-based one used by translate4Live with an
     * InputStream.
     */
    fun stopStt4Live() {
        MicroSoftSttManager.getInstance().stop()
    }
}
