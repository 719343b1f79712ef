/*
 * Copies a response's assessmentStr into a JSONObject under the text key.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class VoiceTestRecognizerByStreamResultJson(private val result: TranslateResponse): (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("text", result.assessmentStr)
    }

}
