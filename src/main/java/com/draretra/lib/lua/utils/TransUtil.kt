/*
 * Normalizes language codes to BCP-47 tags, builds and dispatches tracking JSON, derives cache
 * directories and audio file names for synthesized speech, and reads and writes translation
 * results and word-boundary maps in a key-value cache as JSON. Language normalization first
 * consults a table loaded lazily from the Lua context and kept in BCP, then a built-in mapping.
 * Each cache helper returns null or stores nothing when the manager is null or the key is empty.
 * The two voice-style lookups pick an AzureVoiceStyle entry by its country or by its voice.
 */
package com.draretra.lib.lua.utils

import filesystem.FileDirUtils

import android.app.Application
import android.text.TextUtils

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.draretra.lib.lua.LuaBridge
import com.draretra.lib.lua.azure.AzureVoiceStyle
import com.draretra.lib.lua.azure.BCPMappingV1
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils

import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale

import org.json.JSONObject

object TransUtil {

    /**
     * Holds the Lua-provided table once it loads; while it is null, each lookup asks the Lua
     * context again, and because it is public, setting it back to null forces a reload.
     */
    var BCP: Map<String, String>? = null

    /**
     * Underscores become hyphens, and only codes without a hyphen are lowercased, so "CN" becomes
     * "cn" but "ZH-cn" keeps its case; "JP" ends up as "ja" and "KR" as "ko" before the table
     * lookup.
     */
    private fun matcherCountryV1(inputText: String): String {
        var country = inputText.replace("_", "-")
        if (!country.contains("-")) {
            country = country.lowercase(Locale.ENGLISH)
        }

        // Chinese short codes return at once and never reach either table; "zh_CN" is not caught
        // here because it becomes "zh-CN" and goes through the lookup.
        if (country == "cn" || country == "zh") {
            return "zh-CN"
        }

        if (country == "jp") {
            country = "ja"
        } else if (country == "kr") {
            country = "ko"
        }

        // Lua-provided BCP47 table first, built-in mapping as fallback
        val dataMap = obtainBCP47Data()

        // The built-in mapping is used both when no Lua table is available and when the Lua table
        // lacks the code.
        val result: String? = dataMap?.get(country) ?: BCPMappingV1.getBCPCode(country)
        Logger.i("LuaBridge-", "matcherCountryV1: $inputText -> $result")

        // With no match in either table, the normalized code itself is returned, for example "XX"
        // comes back as "xx".
        return if (result != null) result else country
    }

    /**
     * Loading happens only while BCP is null; if the bridge instance or its Lua context is null,
     * BCP stays null and the next call tries again.
     */
    private fun obtainBCP47Data(): Map<String, String>? {
        if (BCP == null) {
            BCP = LuaBridge.obtainInstance()?.obtainLuaContext()?.let {
                LuaCallMethod.obtainBCP47Data(
                    it
                )
            }
        }
        return BCP
    }

    fun convertBCPLanguage(target: String): String {
        return matcherCountryV1(target)
    }

    /**
     * The vendor name comes from engineTransform, and the raw engine string is passed as well; the
     * text length counts 0 for null text. The JSON is handed to the track listener only if one is
     * registered, and it is returned either way.
     */
    fun createTrackFromResponse(
        engine: String,
        serviceName: String,
        serviceChargeType: String,
        serviceScenario: String,
        text: String?,
        isSucceed: Boolean,
        errorCode: Int,
        duration: Int = 0
    ): JSONObject {
        val json = TrackBuilder(
            engineTransform(engine),
            engine,
            serviceName,
            serviceChargeType,
            serviceScenario,
            duration,
            text?.length ?: 0,
            isSucceed,
            errorCode
        ).toJSON()

        // dispatch tracker
        EngineSDK.obtainServiceTrackListener()?.onTrack(json)
        return json
    }

    /**
     * Maps engine ids to a vendor label, for example "bing_app" gives "Microsoft" and
     * "google_batch" gives "Google"; null, empty and unknown ids all give "".
     */
    fun engineTransform(engine: String?): String {
        if (TextUtils.isEmpty(engine)) {
            return ""
        }
        return when (engine) {
            "google_legacy", "google_batch", "google_api", "google" -> {
                "Google"
            }
            "bing", "bing_app", "azure" -> {
                "Microsoft"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Uses the named external files subdirectory, or the default root name when cacheAudioName is
     * null. Returns null if app is null, the platform returns no directory, or the directory
     * cannot be created; otherwise returns its absolute path.
     */
    fun initCacheFile(app: Application?, cacheAudioName: String?): String? {
        val cachePath = if (cacheAudioName == null) {
            app?.getExternalFilesDir(TransLuaConst.DEFAULT_TRANS_ROOT_DIR)
        } else {
            app?.getExternalFilesDir(cacheAudioName)
        }
        LogUtils.d("LuaBridge-", "cachePath:" + cachePath?.absolutePath)
        if (cachePath == null) {
            LogUtils.e("LuaBridge-", "AzureHandler::initCacheFile() file is null")
            return null
        }
        val createDir = FileDirUtils.createOrExistsDir(cachePath.absolutePath)
        return if (createDir) {
            LogUtils.d("LuaBridge-", "createOrExistsDir:$createDir")
            cachePath.absolutePath
        } else {
            LogUtils.d("LuaBridge-", "createOrExistsDir:$createDir")
            null
        }
    }

    fun joinFilePath(
        text: String,
        target: String?,
        cachePath: String?,
        isLua: Boolean,
        voiceName: String?
    ): String {
        val fileName = obtainFileName(text, target, isLua, voiceName)
        LogUtils.d("LuaBridge-", "doTextToSpeech() fileName:$fileName")
        // The cache directory and file name are joined with a single "/", with no check on
        // cachePath.
        val pathName = "$cachePath/$fileName"
        LogUtils.d("LuaBridge-", "doTextToSpeech() pathName:$pathName")
        return pathName
    }

    /**
     * Names audio by the hash of the text plus target and voice, with different separators per
     * path. For a text hash of 12345, target "en" and voice "v", the Lua form is
     * "12345-en_lua_v.wav" and the other is "12345_en_azure1_v.wav"; a null target or voice
     * appears as "null" in the name.
     */
    fun obtainFileName(
        text: String,
        target: String?,
        isLua: Boolean,
        voiceName: String?
    ): String {
        return if (isLua) {
            "${text.hashCode()}-${target}_lua_${voiceName}.wav"
        } else {
            "${text.hashCode()}_${target}_azure1_${voiceName}.wav"
        }
    }

    fun obtainLanguageCache(key: String, manager: KVCacheModel?): String? {
        if (manager == null) {
            return null
        }
        if (key.isNotEmpty()) {
            // The default is "", so a stored empty string is treated the same as a missing entry.
            val value = manager.decodeString(key, "")
            if (value.length > 0) {
                return value
            }
        }
        return null
    }

    fun storageLanguageToCache(key: String, value: String, manager: KVCacheModel?) {
        if (manager == null) {
            return
        }
        if (key.isNotEmpty()) {
            Logger.d("LuaBridge-", "key:$key  value:$value")
            manager.encode(key, value)
        }
    }

    /**
     * Deserializes a stored TranslateResponse through GsonParser and sets isCached to true on the
     * object it returns; unlike the map reader, parse errors here are not caught.
     */
    fun obtainTransCache(key: String, manager: KVCacheModel?): TranslateResponse? {
        Logger.d("LuaBridge-", "key:$key")
        if (manager == null) {
            return null
        }
        if (key.isNotEmpty()) {
            val value = manager.decodeString(key, "")
            if (value.length > 0) {
                val obj =
                    GsonParser.Provider.getInstance().toObject(value, TranslateResponse::class.java)
                obj.isCached = true
                Logger.d("LuaBridge-", "obj:$obj")
                return obj
            }
        }
        return null
    }

    fun obtainTransCacheMap(
        key: String,
        manager: KVCacheModel?
    ): LinkedHashMap<Long, TransWordBoundary>? {
        Logger.d("LuaBridge-", "key:$key")
        if (manager == null) {
            return null
        }

        try {
            if (key.isNotEmpty()) {
                val value = manager.decodeString(key, "")
                if (value.length > 0) {
                    // The TypeToken keeps the generic types so Gson builds Long keys and
                    // TransWordBoundary values rather than default types; any parse failure is
                    // logged with the key and yields null.
                    val obj = GsonBuilder().create().fromJson(
                        value,
                        object : TypeToken<LinkedHashMap<Long, TransWordBoundary>>() {}.type
                    ) as LinkedHashMap<Long, TransWordBoundary>
                    Logger.d("LuaBridge-", "obj:$obj")
                    return obj
                }
            }
        } catch (e: Exception) {
            Logger.e("LuaBridge-", "e:${e.message}, key: $key")
        }
        return null
    }

    /**
     * Serializes the response with the same GsonParser that obtainTransCache reads it back with,
     * and overwrites any earlier value under the key.
     */
    fun storageJsonToCache(key: String, value: TranslateResponse, manager: KVCacheModel?) {
        if (manager == null) {
            return
        }
        if (key.isNotEmpty()) {
            val jsonString = GsonParser.Provider.getInstance().toJsonString(value)
            Logger.d("LuaBridge-", "key:$key  value:$jsonString")
            manager.encode(key, jsonString)
        }
    }

    /**
     * Stores a boundary map as a JSON object, the shape obtainTransCacheMap parses back.
     */
    fun storageMapToCache(
        key: String,
        value: Map<Long, TransWordBoundary>,
        manager: KVCacheModel?
    ) {
        Logger.d("LuaBridge-", "key:$key  value:$value")
        if (manager == null) {
            return
        }
        if (key.isNotEmpty()) {
            val jsonString = GsonParser.Provider.getInstance().toJsonString(value)
            manager.encode(key, jsonString)
        }
    }

    /**
     * Same as the map overload but for a list, which Gson writes as a JSON array rather than an
     * object.
     */
    fun storageMapToCache(
        key: String,
        value: LinkedList<TransWordBoundary>,
        manager: KVCacheModel?
    ) {
        Logger.d("LuaBridge-", "key:$key  value:$value")
        if (manager == null) {
            return
        }
        if (key.isNotEmpty()) {
            val jsonString = GsonParser.Provider.getInstance().toJsonString(value)
            manager.encode(key, jsonString)
        }
    }

    /**
     * Compares the exact, case-sensitive string with each entry's country in the listed order and
     * returns the first match; codes not listed give null.
     */
    fun obtainVoiceStyle(country: String): AzureVoiceStyle? {
        Logger.d("LuaBridge-", "obtainVoiceStyle() country:$country")
        return when (country) {
            AzureVoiceStyle.AR.country -> {
                AzureVoiceStyle.AR
            }
            AzureVoiceStyle.ZH.country -> {
                AzureVoiceStyle.ZH
            }
            AzureVoiceStyle.EN.country -> {
                AzureVoiceStyle.EN
            }
            AzureVoiceStyle.FR.country -> {
                AzureVoiceStyle.FR
            }
            AzureVoiceStyle.DE.country -> {
                AzureVoiceStyle.DE
            }
            AzureVoiceStyle.IT.country -> {
                AzureVoiceStyle.IT
            }
            AzureVoiceStyle.JA.country -> {
                AzureVoiceStyle.JA
            }
            AzureVoiceStyle.KO.country -> {
                AzureVoiceStyle.KO
            }
            AzureVoiceStyle.PT.country -> {
                AzureVoiceStyle.PT
            }
            AzureVoiceStyle.RU.country -> {
                AzureVoiceStyle.RU
            }
            AzureVoiceStyle.ES.country -> {
                AzureVoiceStyle.ES
            }
            AzureVoiceStyle.TR.country -> {
                AzureVoiceStyle.TR
            }
            else -> {
                null
            }
        }
    }

    /**
     * Same lookup as obtainVoiceStyle but matched against each entry's voice name, so a voice
     * outside these twelve entries gives null.
     */
    fun obtainVoiceStyleByVoice(voice: String): AzureVoiceStyle? {
        Logger.d("LuaBridge-", "obtainVoiceStyleByVoice() voice:$voice")
        return when (voice) {
            AzureVoiceStyle.AR.voice -> {
                AzureVoiceStyle.AR
            }
            AzureVoiceStyle.ZH.voice -> {
                AzureVoiceStyle.ZH
            }
            AzureVoiceStyle.EN.voice -> {
                AzureVoiceStyle.EN
            }
            AzureVoiceStyle.FR.voice -> {
                AzureVoiceStyle.FR
            }
            AzureVoiceStyle.DE.voice -> {
                AzureVoiceStyle.DE
            }
            AzureVoiceStyle.IT.voice -> {
                AzureVoiceStyle.IT
            }
            AzureVoiceStyle.JA.voice -> {
                AzureVoiceStyle.JA
            }
            AzureVoiceStyle.KO.voice -> {
                AzureVoiceStyle.KO
            }
            AzureVoiceStyle.PT.voice -> {
                AzureVoiceStyle.PT
            }
            AzureVoiceStyle.RU.voice -> {
                AzureVoiceStyle.RU
            }
            AzureVoiceStyle.ES.voice -> {
                AzureVoiceStyle.ES
            }
            AzureVoiceStyle.TR.voice -> {
                AzureVoiceStyle.TR
            }
            else -> {
                null
            }
        }
    }

    /**
     * Returns where content first occurs in format, case-sensitive, or -1 if it is absent. For
     * example, "abc" in "<speak>abc" gives 7, and empty content gives 0.
     */
    fun resolveSsmString(format: String, content: String): Int {
        return try {
            format.indexOf(content, startIndex = 0, ignoreCase = false)
        } catch (e: Exception) {
            // 出现异常，返回 0
            0
        }
    }
}
