package com.draretra.lib.lua.utils

import android.text.TextUtils
import android.util.Log

import com.draretra.lib.lua.entity.Languages

class LanguagesJudge {

    interface FullNameStyle {
        companion object {
            const val UNDEFINED: Int = 0

            /** Western full name: name come first, last name comes last. ex George Bush  */
            const val WESTERN: Int = 1

            /** CJK full name: last name come first, name come last, ex. 小李飞刀  */
            const val CJK: Int = 2

            /** Chinese exclusive language  */
            const val CHINESE: Int = 3

            /** Japanese exclusive language  */
            const val JAPANESE: Int = 4

            /** Korean exclusive language  */
            const val KOREAN: Int = 5
        }
    }

    companion object {
        private const val TAG = "LanguagesJudge"

        /**
         * Guesses the style of a CJK text from the letters starting at [startPos].
         * The first Hiragana or Katakana letter makes it Japanese, Hangul makes it
         * Korean, a Chinese ideograph makes it Chinese; with none of them it stays
         * generic CJK.
         *
         * @param txt [String] to guess.
         * @param startPos [Int] where the search begins.
         */
        private fun guessCJKNameStyle(txt: String, startPos: Int): Int {
            val size = txt.length
            var index = startPos
            while (index < size) {
                // Reads whole code points so supplementary ideographs such as Extension B count as
                // one letter, not two surrogate halves; the index then advances by charCount to
                // match.
                val cp = txt.codePointAt(index)
                if (Character.isLetter(cp)) {
                    val ub = Character.UnicodeBlock.of(cp)
                    // Japanese is tested before Chinese because both sets include
                    // HALFWIDTH_AND_FULLWIDTH_FORMS, so swapping the order would turn half-width
                    // kana into Chinese.
                    if (isJapanesePhoneticUnicodeBlock(ub)) return FullNameStyle.JAPANESE
                    if (isKoreanUnicodeBlock(ub)) return FullNameStyle.KOREAN
                    if (isChineseUnicodeBlock(ub)) return FullNameStyle.CHINESE
                }
                index += Character.charCount(cp)
            }
            // OK, we cannot make a good guess, return a generic type.
            return FullNameStyle.CJK
        }
        /**
         * Only letters reach this check, since callers test isLetter first, so the symbol and
         * compatibility blocks matter only for the letters they contain.
         */
        private fun isCJKUnicodeBlock(block: Character.UnicodeBlock): Boolean {
            return (block === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    ) || (block === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    ) || (block === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    ) || (block === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    ) || (block === Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT
                    ) || (block === Character.UnicodeBlock.CJK_COMPATIBILITY
                    ) || (block === Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                    ) || (block === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    ) || (block === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT)
        }

        private fun isChineseUnicodeBlock(ub: Character.UnicodeBlock): Boolean {
            return (ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    ) || (ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    ) || (ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    ) || (ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    ) || (ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    ) || (ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    ) || (ub === Character.UnicodeBlock.GENERAL_PUNCTUATION)
        }

        private fun isJapanesePhoneticUnicodeBlock(unicodeBlock: Character.UnicodeBlock): Boolean {
            return ((unicodeBlock === Character.UnicodeBlock.KATAKANA
                    ) || (unicodeBlock === Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
                    ) || (unicodeBlock === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    ) || (unicodeBlock === Character.UnicodeBlock.HIRAGANA))
        }

        private fun isKoreanUnicodeBlock(unicodeBlock: Character.UnicodeBlock): Boolean {
            return ((unicodeBlock === Character.UnicodeBlock.HANGUL_SYLLABLES
                    ) || (unicodeBlock === Character.UnicodeBlock.HANGUL_JAMO
                    ) || (unicodeBlock === Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO))
        }

        private fun isLatinUnicodeBlock(unicodeBlock: Character.UnicodeBlock): Boolean {
            return ((unicodeBlock === Character.UnicodeBlock.BASIC_LATIN
                    ) || (unicodeBlock === Character.UnicodeBlock.LATIN_1_SUPPLEMENT
                    ) || (unicodeBlock === Character.UnicodeBlock.LATIN_EXTENDED_A
                    ) || (unicodeBlock === Character.UnicodeBlock.LATIN_EXTENDED_B
                    ) || (unicodeBlock === Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL))
        }

        /**
         * Figures out the likely style of a full name. [FullNameStyle]
         */
        fun getLanguageStyle(str: String?): Int {
            if (str == null) {
                return FullNameStyle.UNDEFINED
            }
            var westernCount = 0
            var chineseCount = 0
            var jpCount = 0
            var koreaCount = 0
            val size = str.length
            var index = 0
            while (index < size) {
                val cp = str.codePointAt(index)
                if (Character.isLetter(cp)) {
                    val ub = Character.UnicodeBlock.of(cp)
                    if (isLatinUnicodeBlock(ub)) {
                        westernCount++
                    } else if (isCJKUnicodeBlock(ub)) {
                        // A CJK letter is classed by the letters after it, not by itself, so an
                        // ideograph followed by kana counts as Japanese. The last CJK letter has
                        // nothing after it and gets CJK; it then counts as Chinese if it is an
                        // ideograph, else as western: "中文" gives chinese 2, and a lone "中"
                        // chinese 1, so CHINESE. Each such letter rescans the rest of the
                        // string, so the cost grows with the square of the length when no deciding
                        // letter follows.
                        val nameStyle = guessCJKNameStyle(
                            str,
                            index + Character.charCount(cp)
                        )
                        if (nameStyle == FullNameStyle.CHINESE) chineseCount++
                        else if (nameStyle == FullNameStyle.JAPANESE) jpCount++
                        else if (nameStyle == FullNameStyle.KOREAN) koreaCount++
                        else if (isChineseUnicodeBlock(ub)) chineseCount++
                        else {
                            westernCount++
                        }
                    } else {
                        // Hangul and kana are outside the CJK set, so they are counted here
                        // directly with no look-ahead.
                        if (isKoreanUnicodeBlock(ub)) {
                            koreaCount++
                        } else if (isJapanesePhoneticUnicodeBlock(ub)) {
                            jpCount++
                        } else if (isChineseUnicodeBlock(ub)) {
                            chineseCount++
                        } else {
                            westernCount++
                        }
                    }
                }
                index += Character.charCount(cp)
            }

            // Korean wins ties with Japanese, both win ties with Chinese
            var type = FullNameStyle.KOREAN
            var value: Int = koreaCount

            if (jpCount > value) {
                type = FullNameStyle.JAPANESE
                value = jpCount
            }
            if (chineseCount > value) {
                type = FullNameStyle.CHINESE
                value = chineseCount
            }

            // Mostly western letters, or no letters at all: no exclusive language
            return if (value > 0 && value >= westernCount) type else FullNameStyle.UNDEFINED
        }

        /**
         * Returns AUTO_DETECT for null or empty text, for any style other than the three exclusive
         * languages, and when detection throws. Chinese always maps to the simplified variant.
         */
        fun parseLanForTxt(text: String?): String {
            var language: String =Languages.AUTO_DETECT.toString()
            if (TextUtils.isEmpty(text)) {
                Log.w(TAG, "parseLanForTxt text null")
                return language
            }
            try {
                val style: Int = getLanguageStyle(text)
                if (style == FullNameStyle.CHINESE) language =Languages.CHINESE_SIMPLIFIED.toString()
                else if (style == FullNameStyle.JAPANESE) language =Languages.JAPANESE.toString()
                else if (style == FullNameStyle.KOREAN) language =Languages.KOREAN.toString()
            } catch (e: Exception) {
                // Any exception leaves the AUTO_DETECT default in place instead of failing the
                // caller.
                Log.e(TAG, "", e)
            }
            Log.i(TAG, "parseLanForTxt language=$language")
            return language
        }
    }
}
