/*
 * Holds a fixed table of per-language speech defaults: locale, voice name, speaking style, speed
 * factor and pitch factor, where 1.0 leaves speed or pitch unchanged. In the SSML that
 * AzureHandler builds from a style with these fields, speakSpeed 0.75 becomes rate "-25.0%" and
 * pitch 1.0 becomes "0.0%".
 */
package com.draretra.lib.lua.azure

/**
 * Every entry uses the "general" style, and every speakSpeed is at most 0.9, so each entry slows
 * speech below the default rate.
 */
enum class AzureVoiceStyle(
    val country: String,
    val voice: String,
    val style: String,
    val speakSpeed: Double,
    val pitch: Double,
) {

    /**
     * 阿拉伯语
     */
    AR("ar-EG", "ar-EG-ShakirNeural", "general", 0.85, 0.88),

    /**
     * Mandarin Chinese（Mandarin, Simplified）
     */
    ZH("zh-CN", "zh-CN-XiaoxiaoNeural", "general", 0.9, 1.0),

    /**
     * English（American）
     */
    EN("en-US", "en-US-GuyNeural", "general", 0.9, 1.08),

    /**
     * French（French）
     */
    FR("fr-FR", "fr-FR-DeniseNeural", "general", 0.80, 1.0),

    /**
     * German（Germany）
     */
    DE("de-DE", "de-DE-ConradNeural", "general", 0.80, 1.0),

    /**
     * Italian（Italy）
     */
    IT("it-IT", "it-IT-IsabellaNeural", "general", 0.82, 1.0),

    /**
     * 日语
     */
    JA("ja-JP", "ja-JP-NanamiNeural", "general", 0.85, 1.0),

    /**
     * 韩语
     */
    KO("ko-KR", "ko-KR-SunHiNeural", "general", 0.75, 1.0),

    /**
     * Portuguese（Brazil）
     */
    PT("pt-BR", "pt-BR-FranciscaNeural", "general", 0.75, 0.94),

    /**
     * 俄语
     */
    RU("ru-RU", "ru-RU-SvetlanaNeural", "general", 0.82, 1.0),

    /**
     * Spanish（Spain）
     */
    ES("es-ES", "es-ES-AlvaroNeural", "general", 0.65, 1.0),

    /**
     * Turkish（Türkçe）
     */
    TR("tr-TR", "tr-TR-EmelNeural", "general", 0.70, 1.14)
}
