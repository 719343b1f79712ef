/*
 * A receiver for the vivo push SDK's client callbacks. It forwards each reported registration ID
 * to PushManager as a type 3 PushResult and ignores notification clicks.
 */
package com.draretra.lib.push.vivo

import android.content.Context

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class HTPushMessageReceiver : OpenClientPushMessageReceiver() {

    override fun onNotificationMessageClicked(context: Context?, message: UPSNotificationMessage?) {
    }

    override fun onReceiveRegId(context: Context?, regId: String?) {
        // Only type and token are named, so the other PushResult fields keep their defaults; a
        // null regId is passed on as a null token.
        PushManager.instance.onTokenResult(
            PushResult(
                type = VivoPush.TYPE,
                token = regId
            )
        )
    }

}
