/*
 * Holds the library's shared constants: integer codes for operations and for two voices, string
 * names for providers, calls and modules, fixed error texts, a debug switch, and a per-instance
 * map from the two voice codes to voice names.
 */
package com.draretra.lib.lua.consts

import android.util.ArrayMap

class TransLuaConst {
    /**
     * An instance field, so every TransLuaConst gets its own map, holding only the two entries
     * that init adds under ZH_CN_MALE and ZH_CN_FEMALE.
     */
    val AZURE_MAP: ArrayMap<Int, String> = ArrayMap()

    companion object {
        private const val LUA_SDK = "LuaBridge"

        const val LOG_MAX_LEN = 1000

        // TRANS_TTS through MS_PRON_ASSESSMENT take the values 1 to 6, one each.
        const val TRANS_TTS = 1

        const val TRANS_STT = 2

        const val TRANSLATE = 3

        const val TRANSLITERATE = 4

        const val TRANS_MS_TTS = 5

        const val MS_PRON_ASSESSMENT = 6

        // The voice codes 1 and 2 have the same values as TRANS_TTS and TRANS_STT, so an Int alone
        // does not show which group it belongs to.
        const val ZH_CN_MALE = 1

        const val ZH_CN_FEMALE = 2

        const val AUTO = "auto"

        const val LUA = "lua"

        const val LUA_GOOGLE = "google"

        const val LUA_BAIDU = "baidu"

        const val LUA_GOOGLE_BATCH = "google_batch"

        const val AZURE = "azure"

        const val GET_SDK_CONFIG = "get_sdk_config"

        const val GET_DELIMITER = "get_delimiter"

        const val GET_BCP_TO_AZURE = "google_iso6391_to_azure_bcp47_mapping"

        const val DO_TRANSLITERATE = "do_transliterate"

        const val DO_TEXT_TO_SPEECH = "do_text_to_speech"

        const val DO_DETECT_LANG = "do_detect_lang"

        const val DO_TRANSLATE = "do_translate"

        const val DO_SPEECH_TO_TEXT = "do_speech_to_text"

        const val CACHE_KEY = "cache_key"

        // These are fixed message texts; nothing in this class picks between them.
        const val ERROR_RESULT_IS_NULL = "error result is null"

        const val ERROR_RESULT_429 = "Too many attempts, try again later."

        const val ERROR_SUBTITLE = "no match."

        const val ERROR_INIT = "init azure failed key is null || region is null"

        const val ERROR_FILE_NOT_FOUND = "error file not found"

        const val ERROR_FILE_NOT_FOUND_FOR_MERGE = "error file not merge"

        const val GET_VERSION = "get_version"

        // Built at compile time from the private LUA_SDK, so TAG reads "LuaBridge-" with a
        // trailing hyphen.
        const val TAG = "$LUA_SDK-"

        const val MODULE_HASH = "htmodule_hash"

        // The only mutable member of the companion; it starts false, and @JvmStatic exposes its
        // getter and setter to Java as statics on TransLuaConst.
        @JvmStatic
        var DEBUG = false

        const val MODULE_BASE64_DECODE = "htmodule_base64_decode"

        const val MODULE_BASE64_ENCODE = "htmodule_base64_encode"

        const val MODULE_DATA_REPORT = "htmodule_data_report"

        const val MODULE_DATA_DECRYPT = "htmodule_data_decrypt"

        const val MODULE_DATA_ENCRYPT = "htmodule_data_encrypt"

        const val MODULE_URL_ENCODER = "htmodule_urlencoder"

        const val MODULE_REPORT = "htmodule_report"

        const val MODULE_LOG = "htmodule_log"

        const val MODULE_CACHE_EXISTS = "htmodule_cache_exists"

        const val MODULE_CACHE_REMOVE = "htmodule_cache_del"

        const val MODULE_CACHE_WRITE = "htmodule_cache_set"

        const val MODULE_CACHE_READ = "htmodule_cache_get"

        const val MODULE_CONFIG = "htmodule_config"

        const val MODULE_UUID = "htmodule_uuid"

        const val MODULE_ENDPOINT = "htmodule_endpoint"

        const val MODULE_USER_INFO = "htmodule_user_info"

        const val MODULE_HTTP = "htmodule_http"

        const val MODULE_HTTP_HEADERS = "htmodule_http_headers"

        // A plain val rather than const, so uses read it through the companion's getter instead of
        // inlining the value.
        val DEFAULT_TRANS_ROOT_DIR = "translation"
    }

    /**
     * Runs on each construction, so every instance refills its own map; ArrayMap's set replaces
     * any value already under the key.
     */
    init {
        AZURE_MAP[ZH_CN_MALE] = "zh-CN-YunyangNeural"
        AZURE_MAP[ZH_CN_FEMALE] = "zh-CN-XiaoxiaoNeural"
    }
}
