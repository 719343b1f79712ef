/*
 * Starts a Microsoft pronunciation assessment with an STS token and reports each outcome to the
 * callback as a JSON string. A missing STS gives a code -1 message and a null return. A failure
 * while building or starting the assessment does the same. Otherwise the live MicroPronAssessment
 * is returned. Its callbacks pass readiness to onFirstFrame on the main dispatcher, report errors
 * as code and message, and report success as result JSON with a usage track.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.azure.assessment.OnAssessmentCallback
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Start pronunciation assessment (microsoft)
 */
suspend fun startMicroAssessmentResult(
    sts: StsData?,
    callback: (String) -> Unit,
    language: String,
    text: String?,
    serviceScenario: String,
    onFirstFrame: () -> Unit
): MicroPronAssessment? {
    // Without credentials no assessment is created, so the caller gets an error JSON and null.
    if (sts == null) {
        LogUtils.e("TranslationApi", "startMicroAssessment: sts is null")
        val json = JSONObject().apply {
            put("code", -1)
            put("message", "sts is null")
        }
        callback.invoke(json.toString())
        return null
    }

    // Create new assessment instance per call
    return try {
        // Token and region come from the STS data, and a fresh instance is built on every call, so
        // assessments share nothing.
        val assessment = MicroPronAssessment(sts.token, sts.region, language)
        LogUtils.i("TranslationApi", "startMicroAssessment: assessment created ${assessment.hashCode()}")
        assessment.startRecognizer(text, false, object : OnAssessmentCallback {
            override fun onAssessmentReady() {
                LogUtils.i("TranslationApi", "onAssessmentReady")
                // onFirstFrame runs on the main dispatcher, and any exception it throws is logged
                // instead of propagating.
                MainScope().launch(Dispatchers.Main) {
                    try {
                        onFirstFrame.invoke()
                    } catch (e: Exception) {
                        LogUtils.e(
                            "TranslationApi",
                            "onAssessmentReady: error in callback",
                            e
                        )
                    }
                }
            }

            override fun onError(
                code: Int,
                message: String?,
                voiceData: ByteArray?,
                voicePath: String?,
                duration: Long
            ) {
                LogUtils.e("TranslationApi", "onError code:$code message:$message")
                // Only code and message are reported, so the voice data, path and duration passed
                // with the error are dropped.
                val json = JSONObject().apply {
                    put("code", code)
                    put("message", message ?: "")
                }
                callback.invoke(json.toString())
            }

            override fun onSuccess(
                voiceData: ByteArray,
                voicePath: String?,
                duration: Long,
                assessmentRes: JSONObject,
                serviceDuration: Int
            ) {
                LogUtils.i("TranslationApi", "onSuccess")
                val json =
                    LuaCoreUtils.obtainResultJson { data: JSONObject ->
                        data.put("assessment", assessmentRes)
                        data.put("voicePath", voicePath)
                        data.put("duration", duration)
                    }
                // The track records a successful azure STT call, with code 0, billed by
                // serviceDuration.
                json.put(
                    "track",
                    TransUtil.createTrackFromResponse(
                        "azure",
                        TrackConstants.ServiceProviderUsageServiceName.STT,
                        TrackConstants.ServiceProviderUsageServiceChargeType.duration,
                        serviceScenario,
                        "",
                        true,
                        0,
                        serviceDuration
                    )
                )
                callback.invoke(json.toString())
            }
        })
        assessment
    } catch (e: Exception) {
        // Exceptions from the constructor or from startRecognizer end up here and are reported
        // with code -1 and the exception message.
        LogUtils.e("TranslationApi", "startMicroAssessment: error creating assessment", e)
        val json = JSONObject().apply {
            put("code", -1)
            put("message", "create assessment failed: ${e.message}")
        }
        callback.invoke(json.toString())
        null
    }
}
