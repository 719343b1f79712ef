/*
 * Exposes the handler's transliteration call as a suspend function; the call blocks the current
 * thread, since the block runs before any suspension.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TranslateResponse
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun doTransliterationResponse(handler: TranslateHandler, text: String, language: String)
        = suspendCoroutine<TranslateResponse?> { continuation ->
    val response = handler.doTransliterate(text, language)
    continuation.resume(response)
}
