/*
 * Builds standard JSON results and detects the language of text. Local detection runs first, and
 * only when it answers "auto" is a truncated sample sent through a translation with source "auto"
 * to learn the source language.
 */
package com.draretra.lib.lua.core

import android.text.TextUtils
import android.util.Log

import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.utils.LanguagesJudge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 语言判断工具
 */
object LuaCoreUtils {

    private const val TAG = "LuaLanguageUtils"

    /**
     * Maximum number of characters sent for remote detection.
     */
    private const val TRANSLITERATE_LENGTH = 60

    /**
     * Produces {"code":0,"data":{...}}. The callback fills the data object before it is attached.
     */
    fun obtainResultJson(onJSONCallback: (JSONObject) -> Unit) = JSONObject().apply {
        put("code", 0)
        val data = JSONObject()
        onJSONCallback.invoke(data)
        put("data", data)
    }

    /**
     * Returns "" for empty input, otherwise a language code; "auto" means neither local nor remote
     * detection succeeded.
     */
    suspend fun obtainLanguageType(content: String, translateHandler: TranslateHandler): String {
        if (TextUtils.isEmpty(content)) {
            return ""
        }
        if(TextUtils.isEmpty(content)){
            return ""
        }
        var parseLanguage = LanguagesJudge.parseLanForTxt(content)
        if(TextUtils.equals(parseLanguage, "auto")) {
            var spStr = content
            // A 100-character text sends only its first 60 characters to the engine.
            if (content.length > TRANSLITERATE_LENGTH) {
                spStr = content.substring(0, TRANSLITERATE_LENGTH)
            }
            parseLanguage = withContext(Dispatchers.IO) {
                // 本地无法判断时，通过翻译引擎识别源语言
                try {
                    val unit = translateHandler.doTranslate(spStr, "auto", "en", -1L)
                    Log.i(TAG, "obtainLanguageType() response:" + unit)
                    // A null result, a missing source language or any exception below all yield
                    // "auto", so translation failures never propagate out of this method.
                    unit?.srcLanguage ?: "auto"
                } catch (e: Exception) {
                    Log.e(TAG, "", e)
                    "auto"
                }
            }
        }
        return parseLanguage
    }

}
