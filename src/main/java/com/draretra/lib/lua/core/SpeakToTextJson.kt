/*
 * Fills a JSONObject with recognized text taken from the response's result field.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class SpeakToTextJson(private val response: TranslateResponse) : (JSONObject) -> Unit{
    override fun invoke(data: JSONObject) {
        data.put("text", response.result)
    }
}
