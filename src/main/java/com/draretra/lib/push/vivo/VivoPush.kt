/*
 * A push plugin of type 3 that is chosen when RomUtil reports a vivo ROM. request initializes
 * PushClient and turns push on, then resumes the coroutine from that listener with the client's
 * regId on state 0, or with the state code and a null token otherwise. Inside the same block it
 * also turns on VUpsManager and registers a token there, using the app ID, key and secret from the
 * "vivo" push config; those callbacks only log. unRegister turns off both channels.
 */
package com.draretra.lib.push.vivo

import android.content.Context
import android.os.Bundle

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RomUtil
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.ups.CodeResult
import com.vivo.push.ups.TokenResult
import com.vivo.push.ups.UPSRegisterCallback
import com.vivo.push.ups.UPSTurnCallback
import com.vivo.push.ups.VUpsManager

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

/**
 * Type 3, passed to IPush as a byte and reused in every PushResult.
 */
class VivoPush : IPush(Companion.TYPE.toByte()) {
    companion object {
        const val TAG = "VivoPush"
        const val TYPE = 3
    }

    /**
     * The area code is ignored; only the ROM check decides.
     */
    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        return RomUtil.isVivo()
    }

    override suspend fun request(context: Context): PushResult =
        suspendCancellableCoroutine { cont ->

            PushClient.getInstance(context).initialize()
            // Only this listener resumes the coroutine, so the VUpsManager calls below do not
            // change the returned result.
            PushClient.getInstance(context).turnOnPush(object : IPushActionListener {
                override fun onStateChanged(state: Int) {
                    // On state 0 the token is read back from PushClient's regId at that moment;
                    // any other state, for example 5, gives PushResult(5, null, 3, null).
                    if (state == 0) {
                        val regId = PushClient.getInstance(context).regId
                        LogUtils.i(TAG, "request turnOnPushSuccess token:$regId")
                        cont.resume(PushResult(0, null, TYPE, regId))
                    } else {
                        LogUtils.i(TAG, "request turnOnPushFailure")
                        cont.resume(PushResult(state, null, TYPE, null))
                    }
                }
            })

            // The log lines record in Chinese whether the unified push alliance turn-on succeeded
            // or failed.
            VUpsManager.getInstance().turnOnPush(context, object : UPSTurnCallback {
                override fun onResult(result: CodeResult) {
                    if (result.returnCode == 0) {
                        LogUtils.i(TAG, "统一推送联盟 初始化成功")
                    } else {
                        LogUtils.i(TAG, "统一推送联盟 初始化失败")
                    }
                }

            })

            val config = PushManager.instance.getPushConfig("vivo")
            // The token from this registration is only logged, and the PushResult uses
            // PushClient's regId instead; if there is no "vivo" config, null is passed for the ID,
            // key and secret.
            VUpsManager.getInstance().registerToken(context,
                config?.optString("APP_ID"),
                config?.optString("APP_KEY"),
                config?.optString("APP_SECRET"),
                object : UPSRegisterCallback {
                override fun onResult(result: TokenResult) {
                    if (result.returnCode == 0) {
                        LogUtils.i(
                            TAG,
                            "统一推送联盟 注册成功 regID = ${result.token}"
                        ) //result.getToken() 为注册返回的 regId。
                    } else {
                        LogUtils.i(TAG, "统一推送联盟 注册失败")
                    }
                }

            })

        }

    /**
     * Both the PushClient and VUpsManager channels are turned off with empty callbacks, so their
     * outcomes are not observed.
     */
    override fun unRegister(context: Context) {
        PushClient.getInstance(context).turnOffPush { }
        VUpsManager.getInstance().unRegisterToken(context) {}
    }
    /**
     * Copies each extra as its toString() text, the same way as OppoPush; a null bundle gives an
     * empty map.
     */
    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val params = mutableMapOf<String, String>()
        bundle?.keySet()?.forEach {
            params[it] = bundle.get(it).toString()
        }
        return params
    }
}
