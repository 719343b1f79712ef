package com.draretra.lib.lua.azure.assessment

/**
 * Failure codes of a pronunciation assessment (0 is success).
 */
enum class AssessmentErrorCode(val code: Int) {
    NO_MATCH(1001),
    NO_VOICE(1002),
    CANCEL(1003),
    FAILED(1004)
}
