/*
 * Runs pronunciation assessment on an audio stream and reports each completion as a JSON string
 * through a callback. MicroSoft4PronAssessV3 reads the stream against the reference text and
 * language. Its onComplete result is wrapped into JSON by LuaCoreUtils, and a usage track is added
 * before the callback fires.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssessV3
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil
import java.io.InputStream
import kotlin.math.roundToInt

/**
 * Perform stream-based STT / pronunciation assessment.
 */
internal fun doVoiceTestRecognizerByStreamTask(
    text: String,
    language: String,
    stream: InputStream,
    startTime: Long,
    serviceScenario: String,
    callback: (String) -> Unit
) {
    MicroSoft4PronAssessV3().startPron(
        text,
        language,
        stream,
        object : STTCallBack {
            override fun onComplete(result: TranslateResponse) {
                val runTime = System.currentTimeMillis() - startTime
                val json = LuaCoreUtils.obtainResultJson(VoiceTestRecognizerByStreamResultJson(result))
                // The success flag is true only when the response code is 0, so any other code
                // marks the track as failed.
                val code = if (result.code == 0) "true" else "false"
                // The track uses bing_app as the engine when the response has none, and rounds
                // assessmentTime to the nearest Int.
                json.put(
                    "track",
                    TransUtil.createTrackFromResponse(
                        result.engine ?: "bing_app",
                        TrackConstants.ServiceProviderUsageServiceName.STT,
                        TrackConstants.ServiceProviderUsageServiceChargeType.duration,
                        serviceScenario,
                        "",
                        code.toBoolean(),
                        result.code,
                        result.assessmentTime.roundToInt()
                    )
                )
                // The callback gets the full JSON on failure as well, with the response code in the
                // track.
                callback.invoke(json.toString())
            }

            // No replacement config is returned when a token renewal is requested.
            override fun onRenewToken(): TransAzureConfig? = null
        }
    )
}
