/*
 * Receives token callbacks from the HMS push service and passes each new token to
 * PushManager.onTokenResult as a PushResult tagged with HWPush.TYPE. Both onNewToken overloads do
 * the same work; the second one also receives a Bundle, which is handed only to the base class.
 * The delivery and message callbacks only call the base class.
 */
package com.draretra.lib.push.hw

import android.os.Bundle

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HTHmsMessageService : HmsMessageService() {

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        LogUtils.i("HTHmsMessageService", "onNewToken:$token")
        // No code is passed, so PushResult uses its default code. The token may be null because
        // the callback declares it as String?.
        PushManager.instance.onTokenResult(PushResult(token = token, type = HWPush.TYPE))
    }

    override fun onNewToken(token: String?, bundle: Bundle?) {
        super.onNewToken(token, bundle)
        LogUtils.i("HTHmsMessageService", "onNewToken 1:$token")
        PushManager.instance.onTokenResult(PushResult(token = token,type = HWPush.TYPE))
    }

    override fun onMessageDelivered(messageId: String?, exception: Exception?) {
        super.onMessageDelivered(messageId, exception)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
    }
}
