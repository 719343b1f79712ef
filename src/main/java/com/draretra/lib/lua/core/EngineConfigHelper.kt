/*
 * Loads this SDK's engine configuration and turns it into a ready TranslateHandler. requestConfig
 * gets the config from memory, then from a per-user cache file (refreshed in the background), then
 * by a POST to the "/config" endpoint. It picks a provider name for each operation and fetches a
 * script file that is checked by MD5 before the handler is built. The loaded config and the built
 * handler are kept in this object until destroy clears them. requestSTSKey gets keys per business,
 * first from EngineSTSHelper and otherwise from the "/sts" endpoint.
 */
package com.draretra.lib.lua.core

import util.FileDigestUtils
import util.JsonMapUtils
import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TransTargetTranslate
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.FileIOUtils
import com.draretra.lib.lua.utils.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object EngineConfigHelper {
    private const val TAG = "EngineConfigHelper"
    /**
     * Reused by requestConfig for as long as isValid() holds; destroy sets it back to null.
     */
    private var handler: TranslateHandler? = null
    /**
     * Parsed config, including its top-level "data" object. It stays null while loading fails, so
     * the next obtainConfig call tries again.
     */
    private var currentConfig: JSONObject? = null

    private const val SDK = "sdk"
    private const val LUA = "lua"
    private const val LUA_TRANSLATE = "translate"
    const val SDK_SPEECH_TO_TEXT = "speech_to_text"
    private const val SDK_TEXT_TO_SPEECH = "text_to_speech"
    private const val LUA_TRANSLITERATE = "transliterate"
    private const val LUA_TEXT_TO_SPEECH = "text_to_speech"
    private const val LUA_SPEECH_TO_TEXT = "speech_to_text"
    private const val LUA_DETECT_LANG = "detect_lang"
    private const val SDK_TRANSLATE = "translate"
    private const val SDK_TRANSLITERATE = "transliterate"
    private const val LOCAL_PARAM = "local_param"

    /**
     * Receives the "data" object and reads data.engine.sdk and data.engine.lua. Each operation
     * takes its lua entry only when the sdk entry equals "lua", and otherwise takes "azure".
     * optString returns "" for a missing key, so "azure" is used only when the lua object itself
     * is absent. For example, sdk.translate = "lua" with no lua.translate key gives translate "".
     */
    private fun buildTargetTranslate(config: JSONObject): TransTargetTranslate {
        val engine = config.optJSONObject("engine")
        val sdk = engine?.optJSONObject(SDK)
        val lua = engine?.optJSONObject(LUA)

        val speechToText = if (sdk?.optString(SDK_SPEECH_TO_TEXT) == LUA) {
            lua?.optString(LUA_SPEECH_TO_TEXT) ?: "azure"
        } else {
            "azure"
        }
        val transliterate = if (sdk?.optString(SDK_TRANSLITERATE) == LUA) {
            lua?.optString(LUA_TRANSLITERATE) ?: "azure"
        } else {
            "azure"
        }
        val textToSpeech = if (sdk?.optString(SDK_TEXT_TO_SPEECH) == LUA) {
            lua?.optString(LUA_TEXT_TO_SPEECH) ?: "azure"
        } else {
            "azure"
        }
        val translate = if (sdk?.optString(SDK_TRANSLATE) == LUA) {
            lua?.optString(LUA_TRANSLATE) ?: "azure"
        } else {
            "azure"
        }
        val detectLang = if (sdk?.optString(SDK_TRANSLATE) == LUA) {
            lua?.optString(LUA_DETECT_LANG) ?: "azure"
        } else {
            "azure"
        }

        return TransTargetTranslate(
            speech_to_text = speechToText,
            text_to_speech = textToSpeech,
            translate = translate,
            transliterate = transliterate,
            detect_lang = detectLang)
    }

    /**
     * Returns null on a missing response, a failed status, a missing body or a body that is not
     * valid JSON. The response is closed explicitly only on the first three paths.
     */
    private fun doRequest(url: String, param: JSONObject): JSONObject? {
        val response = LuaFetcher.post(url, param.toString(), null, false)
        val responseBody = response?.body
        if (response == null || !response.isSuccessful || responseBody == null) {
            Logger.e(TAG, "doRequest error:${response?.code}")
            response?.close()
            return null
        } else {
            try {
                return JSONObject(String(responseBody.bytes(), Charsets.UTF_8))
            } catch (e: Exception) {
                Logger.e(TAG, e)
            }
            return null
        }
    }
    /**
     * The body sent is built from app name, network, operator, OS type and app version. Any
     * non-null reply is written to the cache file whole, so the next cold start can parse it
     * without the network.
     */
    private fun doRequestConfigApi(context: Context): JSONObject? {
        val env = EngineSDK.obtainEnvHandler()
        val endPoint = env.obtainEndPoint() + "/config"
        val params = JSONObject()
        params.put("app_id", EngineSDK.obtainAppInfoHandler().obtainAppName())
        params.put("network", EngineSDK.obtainAppInfoHandler().obtainNetwork(context))
        params.put("operator", EngineSDK.obtainAppInfoHandler().obtainOperatorName(context))
        params.put("ostype", EngineSDK.obtainAppInfoHandler().obtainOsType())
        params.put("version", EngineSDK.obtainAppInfoHandler().obtainAppVersion())
        val data = doRequest(endPoint, params)
        if (data != null) {
            val fPath = obtainCacheFile(context).absolutePath
            FileIOUtils.writeFileFromBytesByStream(fPath, data.toString().toByteArray(Charsets.UTF_8))
        }
        return data
    }
    private var cacheFile: File? = null
    /**
     * The file name takes the user id on the first call only. Later calls, including calls after
     * destroy, keep that same file.
     */
    private fun obtainCacheFile(context: Context): File {
        if (cacheFile == null) {
            cacheFile = File(context.cacheDir, ".lua_engine_${EngineSDK.obtainAppInfoHandler().obtainUserId()}")
        }
        return cacheFile!!
    }

    private suspend fun obtainConfig(app: Application): JSONObject? {
        if (currentConfig == null) {
            currentConfig = withContext(Dispatchers.IO) {
                val cache = obtainCacheFile(app)
                var config: JSONObject? = null
                if (cache.exists()) {
                    Logger.i(TAG, "obtainConfig in cache")
                    val cacheBuffer = FileIOUtils.readFile(cache)
                    if (cacheBuffer != null) {
                        Logger.i(TAG, "obtainConfig use cache")
                        try {
                            config = JSONObject(String(cacheBuffer, Charsets.UTF_8))
                        } catch (e: Exception) {
                            Logger.e(TAG, "obtainConfig parse error:${e.message}")
                        }
                    }
                    // The background refresh only rewrites the cache file and leaves currentConfig
                    // unchanged. Refreshed values therefore take effect once currentConfig is
                    // cleared, or on the next process start.
                    if (config != null) {
                        // Refresh the cached config in the background
                        post {
                            doRequestConfigApi(app)
                        }
                    }
                }
                // Reached when no cache file exists or its contents could not be read or parsed.
                // The network call then runs synchronously on the IO dispatcher.
                if (config == null) {
                    Logger.i(TAG, "obtainConfig in network")
                    config = doRequestConfigApi(app)
                }
                return@withContext config
            }
        }
        return currentConfig
    }

    /**
     * Returns null only when the config has no "download" object. In every other case it returns
     * the cache path, even if the download failed or the checksum did not match, so the file there
     * may be old or missing.
     */
    private suspend fun obtainScriptPath(context: Context, config: JSONObject): String? {
        val download = config.optJSONObject("download") ?: return null
        return withContext(Dispatchers.IO) {
            val fileChecksum = download.optString("file_checksum")
            LogUtils.i(TAG, "obtainScriptPath fileChecksum:$fileChecksum")
            val cacheFile = File(context.cacheDir, ".lua/cache_lua.trans")
            var existFileChecksum: String? = null
            if (cacheFile.exists()) {
                LogUtils.i(TAG, "obtainScriptPath cache exists")
                existFileChecksum = FileDigestUtils.md5(cacheFile)?.lowercase(Locale.ROOT)
                LogUtils.i(TAG, "obtainScriptPath cache file md5:$existFileChecksum")
            }
            // A download happens when there is no local file or its MD5 differs from the expected
            // one. If "file_checksum" is missing it reads as "", so any local file mismatches and
            // every call downloads again.
            if (TextUtils.isEmpty(existFileChecksum) ||
                !fileChecksum.equals(existFileChecksum, ignoreCase = true)) {
                val fileUrl = download.optString("file_url")
                val response = LuaFetcher.get(fileUrl, null, false, 10_000L)
                LogUtils.i(TAG, "obtainScriptPath response:${response?.code}")
                if (response != null && response.isSuccessful) {
                    val parent = cacheFile.parentFile
                    if (parent == null || !parent.exists()) {
                        parent?.mkdirs()
                    }
                    val body = response.body
                    if (body != null) {
                        val bytes = body.bytes()
                        val downloadChecksum = md5Hex(bytes)
                        // Bytes are written only when their MD5 equals the expected checksum, so a
                        // bad download never replaces the existing file.
                        if (fileChecksum.equals(downloadChecksum, ignoreCase = true)) {
                            FileDigestUtils.writeBytes(bytes, cacheFile)
                        } else {
                            LogUtils.i(TAG, "obtainScriptPath checksum mismatch:$downloadChecksum")
                        }
                    }
                } else {
                    response?.close()
                }
            }
            return@withContext cacheFile.absolutePath
        }
    }

    /**
     * Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters. A byte
     * of -1 formats as "ff".
     */
    private fun md5Hex(bytes: ByteArray): String {
        return MessageDigest.getInstance("MD5").digest(bytes)
            .joinToString("") { String.format(Locale.ROOT, "%02x", it) }
    }

    /**
     * Starts a new scope for each call, and that scope is never cancelled, so the block runs to
     * its end on its own.
     */
    private fun post(block: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            block()
        }
    }
    /**
     * Does not delete the cache files or reset cacheFile, so the next request reloads from disk.
     */
    fun destroy() {
        handler = null
        currentConfig = null
    }

    suspend fun obtainSDK(app: Application): JSONObject? {
        val config = obtainConfig(app)
        LogUtils.i(TAG, "obtainSDK config:$config")
        // Follows the same data.engine.sdk path that buildTargetTranslate reads.
        return config?.optJSONObject("data")?.optJSONObject("engine")?.optJSONObject(SDK)
    }
    /**
     * needCache is applied only when a new handler is built. A valid existing handler is returned
     * as is, whatever needCache is passed.
     */
    suspend fun requestConfig(app: Application, needCache: Boolean = false): TranslateHandler? {
        if (handler != null && handler!!.isValid()) {
            return handler
        }
        val config = obtainConfig(app)
        LogUtils.i(TAG, "requestConfig config:$config")
        val configData = config?.optJSONObject("data") ?: return null
        val target = buildTargetTranslate(configData)
        // An empty path is passed when the config has no download section.
        val scriptPath = obtainScriptPath(app, configData) ?: ""
        handler = withContext (Dispatchers.IO) {
            val handler =
                TranslateHandler.Builder().setNeedCache(needCache).setTarget(target)
                    .setScriptFile(scriptPath)
                    .setTransParamConfig(
                        configData.optJSONObject("engine") ?: JSONObject())
                    .setApp(app).build()
            handler.registerReportHttpModule(EngineSDK.obtainReportHttpListener())
            val dataReportListener = EngineSDK.obtainLuaDataReportListener()
            if (dataReportListener != null) {
                handler.registerDataReportModule(dataReportListener)
            }
            handler
        }
        return handler
    }

    /**
     * Never triggers loading. It is null until obtainConfig succeeds, and again after destroy.
     */
    fun requestConfigCache(): JSONObject? {
        return currentConfig
    }

    /**
     * A still-valid key stored for the business is returned without any request.
     */
    fun requestSTSKey(business: String, provider: String, tokenType: String = "api_key"): StsData? {
        val data = EngineSTSHelper.obtainValidApiKey(business)
        if (data != null) {
            return data
        }
        val env = EngineSDK.obtainEnvHandler()
        val endPoint = env.obtainEndPoint() + "/sts"
        val params = JSONObject()
        params.put("app_id", EngineSDK.obtainAppInfoHandler().obtainAppName())
        params.put("business", business)
        params.put("provider", provider)
        params.put("token_type", tokenType)
        val stsKey = doRequest(endPoint, params)
        // A reply with no "code" field reads as 0 through optInt and is accepted.
        if (stsKey == null || stsKey.optInt("code") != 0) {
            return null
        }
        val stsJson = stsKey.optJSONObject("data")
        if (stsJson == null) {
            return null
        }
        val sts = JsonMapUtils.fromJson(stsJson.toString(), StsData::class.java)
        // The local time of receipt is stored with the key before it is handed to EngineSTSHelper
        // for later reuse.
        sts?.requestTime = System.currentTimeMillis()
        EngineSTSHelper.activeApiKey(business, sts!!)
        return sts
    }
}
