/*
 * Builds a MicroPronAssessment for the given language from a still-valid voice_evaluation key, and
 * requests a fresh azure access_token key only when none is valid.
 */
package com.draretra.lib.lua.azure.assessment

import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSTSHelper

object AssessmentHelper {
    fun createAssessment(language: String): MicroPronAssessment? =
        (EngineSTSHelper.obtainValidApiKey("voice_evaluation")
            ?: EngineConfigHelper.requestSTSKey("voice_evaluation", "azure", "access_token"))?.let {
            MicroPronAssessment(it.token, it.region, language)
        }
}
