// Stand-in for Xiaomi MiPush's MiPushClient: registering derives the regId from the app id, app key
// and package, and delivers the result the way the SDK does, later, as a broadcast to the app's own
// PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    /** How long the register round trip takes (main looper time). */
    static final long REGISTER_DELAY_MS = 100;

    public static void registerPush(Context context, String appId, String appKey) {
        final Context app = context.getApplicationContext();
        final MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.<String>emptyList(), -1L,
                    "app id or app key missing");
        } else {
            String seed = appId + "/" + appKey + "/" + app.getPackageName();
            String regId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L, null);
        }
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> app.sendBroadcast(PushMessageReceiver.commandIntent(app, result)), REGISTER_DELAY_MS);
    }

    public static void unregisterPush(Context context) {
    }
}
