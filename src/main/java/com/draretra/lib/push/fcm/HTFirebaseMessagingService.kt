/*
 * Firebase messaging service that logs incoming message data and forwards each refreshed token to
 * PushManager as an FCM PushResult.
 */
package com.draretra.lib.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils

class HTFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        LogUtils.v("HTFirebaseMessagingService", "onMessageReceived p0:${remoteMessage.data}")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only type and token are set here, and the other PushResult fields keep their defaults.
        PushManager.instance.onTokenResult(
            PushResult(
                type = FcmPush.TYPE, token = token
            )
        )
    }
}
