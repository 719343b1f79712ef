/*
 * Contract through which an assessment reports readiness, a success with audio and result JSON, or
 * an error code with any audio captured.
 */
package com.draretra.lib.lua.azure.assessment

import org.json.JSONObject

interface OnAssessmentCallback {
    fun onAssessmentReady()

    fun onSuccess(
        voiceData: ByteArray,
        voicePath: String?,
        duration: Long,
        assessmentRes: JSONObject,
        serviceDuration: Int
    )

    fun onError(code: Int, message: String?, voiceData: ByteArray?, voicePath: String?, duration: Long)
}
