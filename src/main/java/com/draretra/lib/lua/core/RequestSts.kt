/*
 * Requests an STS key for Azure voice evaluation via EngineConfigHelper.
 */
package com.draretra.lib.lua.core

internal suspend fun startMicroAssessmentSts(): StsData? {
    return EngineConfigHelper.requestSTSKey(
        "voice_evaluation",
        "azure",
        "access_token"
    )
}
