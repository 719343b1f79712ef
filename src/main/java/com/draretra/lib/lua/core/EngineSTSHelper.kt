/*
 * Keeps STS credentials in memory, keyed by business. activeApiKey replaces any earlier entry, and
 * obtainValidApiKey returns it only while it has not expired; expired entries remain in the map.
 */
package com.draretra.lib.lua.core

/**
 * 翻译引擎STS类
 */
object EngineSTSHelper {

    private val apiKeyCache = mutableMapOf<String, StsData>()

    fun activeApiKey(business: String, stsData: StsData) {
        apiKeyCache[business] = stsData
    }

    fun obtainValidApiKey(business: String): StsData? {
        if (!apiKeyCache.containsKey(business)) {
            return null
        }
        val stsData = apiKeyCache[business]
        if (stsData == null || stsData.isExpire()) {
            return null
        }
        return stsData
    }

}
