// Stand-in for Huawei HMS push's HmsMessageService: the intents HMS Core sends it (a token refresh,
// a message) become onNewToken / onMessageReceived.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.huawei.hms.aaid.HmsInstanceId;

public class HmsMessageService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            if ("new_token".equals(extras.getString("message_type"))) {
                onNewToken(HmsInstanceId.getInstance(this).token(1), extras);
            } else {
                // The payload is dropped and the handler gets an empty message, whereas HMS passes
                // the message's data on.
                onMessageReceived(new RemoteMessage());
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    public void onMessageDelivered(String messageId, Exception exception) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
