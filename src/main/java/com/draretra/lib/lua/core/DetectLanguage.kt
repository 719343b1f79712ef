/*
 * Returns the handler's language-detection string for the given text and service scenario.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler

suspend fun obtainLanguageResult(translateHandler: TranslateHandler, text: String, serviceScenario: String): String {
    return translateHandler.doDetectLanguage(text, serviceScenario)
}
