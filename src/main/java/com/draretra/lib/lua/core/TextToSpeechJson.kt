/*
 * Writes spoken text, its source language and the response's audio URL into a JSONObject.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class TextToSpeechJson(private val text: String, private val response: TranslateResponse, private val language: String?) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("text", text)
        // The caller's language is used only when the response reports none, and it may itself be
        // null.
        data.put("src_lang", response.srcLanguage ?: language)
        data.put("audio", response.url)
    }
}
