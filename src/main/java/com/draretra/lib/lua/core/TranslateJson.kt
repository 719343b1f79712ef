/*
 * Writes a translation's input, result, language pair and yinyi value into a JSONObject.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class TranslateJson(private val text: String, private val response: TranslateResponse, private val source: String, private val targetLanguage: String) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.run {
            put("text", text)
            // The response's languages take priority; the caller's source and target fill in only
            // when the response leaves them null.
            put("src_lang", response.srcLanguage ?: source)
            put("target", response.result)
            put("target_lang", response.targetLang ?: targetLanguage)
            put("yinyi", response.transLimit)
        }
    }
}
