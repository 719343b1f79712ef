/*
 * Handles pronunciation assessment events: it supplies fresh credentials when asked and, on
 * completion, turns the response into a JSON string with a tracking entry for the callback. The
 * start time and scenario come from the caller and are used only for that tracking entry.
 */
package com.draretra.lib.lua.core

import android.util.Log
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil

internal class VoiceTestRecognizerCallBack(
        private val start: Long,
        private val serviceScenario: String,
        private val callback: (String) -> Unit
): STTCallBack {

    override fun onRenewToken(): TransAzureConfig {
        val data = EngineConfigHelper.requestSTSKey("voice_evaluation", "azure", "access_token")
        Log.i(
            "TranslationApi",
            "doVoiceTestRecognizer onRenewToken:${data?.region}"
        )
        return TransAzureConfig().apply {
            // A null lookup yields an empty key and region instead of an exception.
            key = data?.token ?: ""
            region = data?.region ?: ""
        }
    }

    override fun onComplete(result: TranslateResponse) {
        // Whole seconds, truncated: 2,500 ms elapsed gives 2.
        val costTime = ((System.currentTimeMillis() - start) / 1000).toInt()
        val json = LuaCoreUtils.obtainResultJson(VoiceTestRecognizerResultJson(result))
        // Success is recorded as code 0, and the engine defaults to bing_app when the response
        // names none.
        json.put("track",TransUtil.createTrackFromResponse(
            result.engine ?: "bing_app",
            TrackConstants.ServiceProviderUsageServiceName.STT,
            TrackConstants.ServiceProviderUsageServiceChargeType.duration,
            serviceScenario,
            "",
            result.code == 0,
            result.code,
            costTime
        ))
        callback(json.toString())
    }
}
