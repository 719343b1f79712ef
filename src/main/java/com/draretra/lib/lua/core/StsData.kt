/*
 * STS token mapped by Gson, with a lifetime in seconds. Expiry is measured from requestTime, which
 * the caller must set after fetching the token.
 */
package com.draretra.lib.lua.core

import com.google.gson.annotations.SerializedName

data class StsData(
    @SerializedName("expire_in")
    val expireIn: Int,
    @SerializedName("region")
    val region: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("token_type")
    val token_type: String,
) {
    // 请求STS的时间
    var requestTime = 0L

    /**
     * sts_token是否过期
     */
    fun isExpire(): Boolean {
        // With expireIn 3600, the token expires once more than 3,600,000 ms have passed since
        // requestTime.
        return ((System.currentTimeMillis() - requestTime) > expireIn * 1000)
    }
}
