/*
 * Mutable holder of one optional string per feature: speech-to-text, text-to-speech, translation,
 * transliteration and language detection.
 */
package com.draretra.lib.lua.entity

data class TransTargetTranslate(
    var speech_to_text: String? = null,
    var text_to_speech: String? = null,
    var translate: String? = null,
    var transliterate:String? = null,
    var detect_lang: String? = null
) {
    /**
     * Lists detect_lang before transliterate, unlike the constructor order.
     */
    override fun toString(): String {
        return "TransTargetTranslate(speech_to_text=$speech_to_text, " +
                "text_to_speech=$text_to_speech, translate=$translate, " +
                "detect_lang=$detect_lang, transliterate=$transliterate)"
    }
}
