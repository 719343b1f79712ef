/*
 * Extension shortcuts that pass the receiver string into TranslationApi's language lookup and
 * translate calls.
 */
package com.draretra.lib.lua.core

suspend fun String.obtainLanguage(scene: String): String {
    return TranslationApi.obtainLanguage(this, scene)
}

suspend fun String.translateTo(language: String): String {
    return TranslationApi.doTranslate(this, null, language)
}
