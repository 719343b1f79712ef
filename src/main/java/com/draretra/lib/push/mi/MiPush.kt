package com.draretra.lib.push.mi

import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RomUtil
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The token arrives later through onTokenResult, so request may have to wait for it.
 */
class MiPush : IPush(MiPush.TYPE.toByte()) {

    companion object {
        const val TAG = "MiPush"
        const val TYPE = 5
    }

    /**
     * The latest token result. It stays until unRegister clears it; a token in it is reused by
     * later requests, while a failure makes them wait for the new registration result.
     */
    var pushResult: PushResult? = null

    var waitTask:Job? = null

    override suspend fun request(context: Context): PushResult {
        return suspendCancellableCoroutine { continuation ->
            val pushConfig = PushManager.instance.getPushConfig("xiaomi")
            MiPushClient.registerPush(
                context,
                pushConfig?.optString("APP_ID"),
                pushConfig?.optString("APP_KEY")
            )
            // If a token is already cached, request resumes at once. Otherwise a lazy job holds
            // the continuation until a result comes in. The lock keeps onTokenResult from running
            // between the check and the job's creation.
            synchronized(this) {
                if(!TextUtils.isEmpty(pushResult?.token)){
                    LogUtils.i(TAG,"request resume result direct")
                    continuation.resume(pushResult!!)
                }else{
                    // Started from onTokenResult once the registration result arrives
                    waitTask = GlobalScope.launch (Dispatchers.Unconfined, start = CoroutineStart.LAZY){
                        LogUtils.i(TAG,"request task start:${pushResult?.token}")
                        if(pushResult != null){
                            continuation.resume(pushResult!!)
                        }
                        waitTask = null
                    }
                }
            }
        }
    }

    @Synchronized
    override fun onTokenResult(result: PushResult) {
        LogUtils.i(TAG, "onTokenResult result:${result.token}")
        // A repeat of the same token is ignored. Any result after a failure (no token), or a
        // changed token, replaces the stored result.
        if(TextUtils.isEmpty(pushResult?.token) || !TextUtils.equals(pushResult?.token,result.token)){
            pushResult = result
            // A waiting request gets the result. If nothing is waiting, it is reported as a new
            // token through pluginCallback.
            if(waitTask != null){
                waitTask?.start()
            }else{
                pluginCallback?.onNewToken(result)
            }
        }
    }

    override fun unRegister(context: Context) {
        // Clearing the cache makes the next request wait for a fresh registration result.
        pushResult = null
        MiPushClient.unregisterPush(context)
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        var extra:Map<String, String>? = null
        bundle?.let {
            // The SDK message is read from the "key_message" extra. A missing bundle or message
            // gives an empty map.
            val message = it.getSerializable("key_message") as MiPushMessage?
            extra = message?.extra
        }

        return extra?: mutableMapOf()
    }

    /**
     * This plugin is picked only on MIUI ROMs. areaCode is ignored.
     */
    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        return RomUtil.isMiui()
    }
}
