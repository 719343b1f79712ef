/*
 * A push plugin of type 4 built on the Heytap push SDK. guessConditional asks the SDK whether push
 * is supported. request suspends until the SDK's onRegister callback resumes it with a PushResult,
 * which holds the register ID on response code 0 and a null token otherwise. The app key and
 * secret come from the "oppo" entry of PushManager's push config.
 */
package com.draretra.lib.push.oppo

import android.content.Context
import android.os.Bundle

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

class OppoPush : IPush(Companion.TYPE.toByte()) {
    companion object {
        const val TAG = "OppoPush"
        const val TYPE = 4
    }

    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        return HeytapPushManager.isSupportPush(context)
    }

    /**
     * Only onRegister resumes the coroutine, so the caller stays suspended until that callback
     * fires or the coroutine is cancelled.
     */
    override suspend fun request(context: Context): PushResult =
        suspendCancellableCoroutine { cont ->
            val config = PushManager.instance.getPushConfig("oppo")
            // If there is no "oppo" config, null is passed for both the key and the secret.
            HeytapPushManager.register(
                context,
                config?.optString("APP_KEY"),
                config?.optString("APP_SECRET"),
                object : ICallBackResultService {

                    override fun onRegister(responseCode: Int, registerID: String?) {
                        LogUtils.i(TAG,
                            "request onRegister isActive = ${cont.isActive}")
                        // Returns early once the continuation is cancelled or already completed,
                        // so a repeated callback cannot resume it twice.
                        if (!cont.isActive) return
                        // Any nonzero code keeps that code and gives a null token; for example,
                        // code -1 yields PushResult(-1, null, 4, null).
                        if (responseCode == 0) {
                            cont.resume(PushResult(responseCode, null, TYPE, registerID))
                        } else {
                            cont.resume(PushResult(responseCode, null, TYPE, null))
                        }
                    }

                    // These callbacks are empty, so errors reported through onError never resume
                    // request.
                    override fun onUnRegister(responseCode: Int) {}
                    override fun onSetPushTime(responseCode: Int, pushTime: String?) {}
                    override fun onGetPushStatus(responseCode: Int, status: Int) {}
                    override fun onGetNotificationStatus(responseCode: Int, status: Int) {}
                    override fun onError(errorCode: Int, message: String?) {}
                })
        }

    override fun unRegister(context: Context) {
        HeytapPushManager.unRegister()
    }
    /**
     * Copies each extra as its toString() text; a null bundle gives an empty map, and a null value
     * becomes the string "null".
     */
    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val params = mutableMapOf<String, String>()
        bundle?.keySet()?.forEach {
            params[it] = bundle.get(it).toString()
        }
        return params
    }
}
