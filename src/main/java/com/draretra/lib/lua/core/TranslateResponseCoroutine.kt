/*
 * Exposes the handler's translate call as a suspend function that returns its possibly null
 * response.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TranslateResponse
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun doTranslateResponse(handler: TranslateHandler, text: String, source: String, targetLanguage: String, transTs: Long, needTryTransliteration: Boolean)
    = suspendCoroutine<TranslateResponse?> { continuation ->
    val response = handler.doTranslate(text, source, targetLanguage, transTs, needTryTransliteration)
    continuation.resume(response)
}
