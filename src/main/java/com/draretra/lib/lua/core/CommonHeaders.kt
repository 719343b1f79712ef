/*
 * Builds the tracing and client-identity headers that ApiInterceptor adds to each translation
 * request, reading user and app details from EngineSDK's AppInfoHandler on every call.
 */
package com.draretra.lib.lua.core

import java.util.UUID

/**
 * 公共Api的头
 */
object CommonHeaders {

    fun obtainHeaders(): Map<String, String> {
        // A fresh 32-character trace id on each call: the UUID with its four hyphens removed.
        val traceId = UUID.randomUUID().toString().replace("-", "")
        val pairs = arrayOf(
            "X-B3-Traceid" to traceId,
            "X-B3-Spanid" to "0000000000000001",
            "X-B3-Sampled" to "1",
            "X-Translate-Uid" to EngineSDK.obtainAppInfoHandler().obtainUserId().toString(),
            "X-Translate-Version" to EngineSDK.obtainAppInfoHandler().obtainAppVersion(),
            "X-Translate-Os" to "android",
            "X-Translate-Build" to EngineSDK.obtainAppInfoHandler().obtainBuild(),
            "X-Translate-Channel" to (EngineSDK.obtainAppInfoHandler().obtainChannel() ?: "")
        )
        return pairs.toMap()
    }
}
