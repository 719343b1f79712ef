/*
 * Huawei push plugin. request reads APP_ID from PushManager's "huawei" config and asks
 * HmsInstanceId for a token. It resumes the coroutine exactly once, with a code-0 result on
 * success or with the ApiException's status code and message on failure. inflatePushDataFromBundle
 * turns every bundle entry into a string pair. guessConditional makes this plugin eligible only on
 * EMUI ROMs.
 */
package com.draretra.lib.push.hw

import android.content.Context
import android.os.Bundle

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RomUtil
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The plugin id given to IPush is TYPE as a byte, that is 6.
 */
class HWPush : IPush(HWPush.TYPE.toByte()) {

    companion object {
        const val TAG = "HWPush"
        const val TYPE = 6
    }

    override suspend fun request(context: Context): PushResult {
        return suspendCancellableCoroutine { continuation ->
            try {
                val pushConfig = PushManager.instance.getPushConfig("huawei")

                LogUtils.i(TAG, "get token config:$pushConfig")
                // If the "huawei" config is missing, null is passed as the app id. Exceptions
                // other than ApiException are not caught here and propagate out of request.
                val token = HmsInstanceId.getInstance(context).getToken(pushConfig?.optString("APP_ID"), "HCM")
                LogUtils.i(TAG, "get token:$token")
                continuation.resume(
                    PushResult(
                        code = 0,
                        type = TYPE,
                        token = token
                    )
                )

            } catch (e: ApiException) {
                LogUtils.e(TAG, "get token failed", e)
                continuation.resume(
                    PushResult(
                        code = e.statusCode, reason = e.message, type = TYPE
                    )
                )
            }
        }
    }

    override fun unRegister(context: Context) {

    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val extra = mutableMapOf<String, String>()
        bundle?.let {
            // Each value is turned into text with a string template, so an Int 3 becomes "3" and a
            // null value becomes "null". A null bundle gives an empty map.
            it.keySet().forEach { key ->
                extra[key] = "${it.get(key)}"
            }
        }
        return extra
    }

    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        return RomUtil.isEmui()
    }
}
