/*
 * Writes transliteration output into a JSONObject, storing the result under yinyi.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class TransliterationJson(private val text: String, private val language: String, private val response: TranslateResponse) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("text", text)
        // Unlike the speech and translation writers, this always uses the caller's language.
        data.put("src_lang", language)
        data.put("yinyi", response.result)
    }
}
