/*
 * Copies a response's assessmentStr into a JSONObject under text;
 * VoiceTestRecognizerCallBack.onComplete builds its result JSON with it.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.entity.TranslateResponse
import org.json.JSONObject

internal class VoiceTestRecognizerResultJson(private val result: TranslateResponse): (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        data.put("text", result.assessmentStr)
    }

}
