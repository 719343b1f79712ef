/*
 * Delegates to LuaCoreUtils to get the language type of content using the given handler.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler

/**
 * Obtain language type
 */
suspend fun obtainLanguageTypeResult(
    content: String,
    translateHandler: TranslateHandler
): String {
    return LuaCoreUtils.obtainLanguageType(content, translateHandler)
}
