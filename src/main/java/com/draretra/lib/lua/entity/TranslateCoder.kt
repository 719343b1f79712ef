/*
 * Integer result codes: 0 for success, 10000 for general failure, 10001 when transliteration isn't
 * supported.
 */
package com.draretra.lib.lua.entity

object TranslateCoder {
    const val SUCCESS = 0
    const val ERROR_FAILURE = 10000
    const val ERROR_TRANSLITERATION_NOT_SUPPORT = 10001
}
