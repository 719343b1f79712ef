/*
 * Extension helpers that turn a JSONObject or a map into a JSON request body, and that set a JSON
 * content type on a header map.
 */
package com.draretra.lib.lua.core

import util.JsonMapUtils

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

fun JSONObject.toBody(): RequestBody {
    return this.toString().toRequestBody("application/json".toMediaTypeOrNull())
}

fun Map<String, Any?>.toBody(): RequestBody {
    return JsonMapUtils.toJson(this).toRequestBody(
        "application/json".toMediaTypeOrNull()
    )
}

fun MutableMap<String, String>.appendCommonHeader(): MutableMap<String, String> {
    // Changes the map in place and returns it, overwriting any Content-Type already present.
    this["Content-Type"] = "application/json"
    return this
}
