/*
 * Maps short language codes to BCP-47 tags from a fixed table, and loads a full language list from
 * the asset bcp_47.json with Gson. getBCPMap returns null while TranslateControl has no app, and
 * otherwise returns the parsed list. getBcpSparse indexes that list by langCode. The asset is read
 * on the first access after an app is present, and the result is reused.
 */
package com.draretra.lib.lua.azure

import android.util.SparseArray
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.utils.Logger
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 语言码到 BCP-47 码的映射，并从 assets 加载全量语言列表
 */
object BCPMappingV1 {
    /**
     * Several codes share one tag: "tl" and "fil" both give "fil-PH", and "iw" and "he" both give
     * "he-IL".
     */
    private val bcpFullMap = mapOf(
        "ar" to "ar-EG",
        "bg" to "bg-BG",
        "ca" to "ca-ES",
        "zh-CN" to "zh-CN",
        "zh-HK" to "zh-HK",
        "zh-TW" to "zh-TW",
        "hr" to "hr-HR",
        "cs" to "cs-CZ",
        "da" to "da-DK",
        "en" to "en-US",
        "et" to "et-EE",
        "tl" to "fil-PH",
        "fil" to "fil-PH",
        "fi" to "fi-FI",
        "fr" to "fr-FR",
        "de" to "de-DE",
        "el" to "el-GR",
        "gu" to "gu-IN",
        "he" to "he-IL",
        "iw" to "he-IL",
        "hi" to "hi-IN",
        "nl" to "nl-NL",
        "hu" to "hu-HU",
        "id" to "id-ID",
        "ga" to "ga-IE",
        "it" to "it-IT",
        "ja" to "ja-JP",
        "ko" to "ko-KR",
        "lv" to "lv-LV",
        "ms" to "ms-MY",
        "mt" to "mt-MT",
        "mr" to "mr-IN",
        "no" to "nb-NO",
        "fa" to "fa-IR",
        "pl" to "pl-PL",
        "pt" to "pt-BR",
        "ro" to "ro-RO",
        "ru" to "ru-RU",
        "sk" to "sk-SK",
        "sl" to "sl-SI", // 斯洛文尼亚语
        "es" to "es-ES",
        "lt" to "lt-LT",
        "sv" to "sv-SE",
        "ta" to "ta-IN",
        "th" to "th-TH",
        "tr" to "tr-TR",
        "sw" to "sw-KE",
        "vi" to "vi-VN",
        "te" to "te-IN",
        "kn" to "kn-IN",
        "af" to "af-ZA",
        "am" to "am-ET",
        "my" to "my-MM",
        "is" to "is-IS",
        "jv" to "jv-ID",
        "km" to "km-KH",
        "lo" to "lo-LA",
        "mk" to "mk-MK",
        "sr" to "sr-RS",
        "si" to "si-LK",
        "uk" to "uk-UA",
        "uz" to "uz-UZ",
        "zu" to "zu-ZA",
    )

    /**
     * Lookup is exact and case-sensitive, so "en" gives "en-US" while "en-GB" or "EN" gives null.
     */
    fun getBCPCode(languageCode: String) = bcpFullMap[languageCode]

    /**
     * Duplicate tags are kept, so "fil-PH" and "he-IL" each appear twice, in table order.
     */
    fun getBCPList() = bcpFullMap.values.toList()

    /**
     * If reading or parsing throws, lazy caches nothing and runs again on the next access.
     */
    private val languageList: List<BcpLanguageBean> by lazy {
        // The !! throws when no app is set, so callers go through getBCPMap, which checks first.
        val inputStream = TranslateControl.getApp()!!.resources.assets.open("bcp_47.json")
        val isr = InputStreamReader(inputStream)
        val bufferedReader = BufferedReader(isr)
        val sb = StringBuilder()
        bufferedReader.lineSequence().forEach {
            sb.append(it)
        }
        bufferedReader.close()
        Gson().fromJson<List<BcpLanguageBean>>(sb.toString(), object : TypeToken<List<BcpLanguageBean?>?>() {}.type)
    }

    /**
     * 返回全量的数据
     */
    fun getBCPMap(): List<BcpLanguageBean>? {
        Logger.i("BCPMappingV1", "getBCPMap: TranslateControl.app = ${TranslateControl.getApp()}")
        // This guard keeps the lazy loader from running before an app exists.
        return if (TranslateControl.getApp() == null) null else languageList
    }

    fun getBcpSparse(): SparseArray<BcpLanguageBean> {
        val sparseArray = SparseArray<BcpLanguageBean>()
        // A null list gives an empty array, and a repeated langCode keeps the later entry.
        getBCPMap()?.forEach { bcp ->
            sparseArray.put(bcp.langCode, bcp)
        }
        return sparseArray
    }
}
