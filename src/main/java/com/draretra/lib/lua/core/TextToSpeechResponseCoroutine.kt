/*
 * Picks a language for the text, detecting one or normalizing the caller's code, then asks the
 * handler for speech with a long-text flag.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TranslateResponse

internal suspend fun doTextToSpeechResponse(
    language: String?,
    text: String,
    handler: TranslateHandler,
    voiceName: String?,
    rate: Double,
    engine: String
): TranslateResponse? {
    // Detect the language when none is given, otherwise map legacy codes
    val correctedLanguage = if (language.isNullOrEmpty()) LuaCoreUtils.obtainLanguageType(
        text,
        handler
    ) else {
        // Matching differs per code: "jp" or "Kr" map case-insensitively, but only lowercase "zh"
        // and "zh-cn" become "zh-CN"; "ZH" passes through unchanged.
        when {
            language.equals("JP", true) -> "ja"
            language.equals("KR", true) -> "ko"
            language == "zh" ||
                    language == "zh-cn" -> "zh-CN"
            else -> language
        }
    }
    // Counts UTF-16 units: 99 characters is short, 100 is long.
    val isLongText = text.length >= 100
    return handler.doTextToSpeech(text, correctedLanguage, isLongText, voiceName, rate, engine)
}
