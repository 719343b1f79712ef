package com.draretra.lib.push

import android.os.Bundle

/**
 * What PushKit tells its caller: modules configured, the token lists updated (every answer, then
 * the answers with a token), and a GeTui watch bundle.
 */
interface IPushCallback {
    fun onModuleConfig()

    fun onUpdated(cacheResult: List<PushResult>?, successResult: List<PushResult>?)

    fun onGeTuiWatchCallBack(bundle: Bundle?)
}
