package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler

/**
 * Obtain language type
 */
suspend fun detectLanguageType(
    content: String,
    translateHandler: TranslateHandler?
): String {
    // The handler may be null; LuaCoreUtils decides how that case is handled.
    return LuaCoreUtils.obtainLanguageType(content, translateHandler)
}
