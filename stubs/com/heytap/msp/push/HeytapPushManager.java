// Stand-in for OPPO HeyTap push's HeytapPushManager: push is supported when the device has the
// HeyTap/ColorOS push service installed; the register id is derived from the app key, secret and
// package and reported once, on the main thread.
package com.heytap.msp.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HeytapPushManager {
    private static final String[] SERVICE_PACKAGES = {"com.heytap.mcs", "com.coloros.mcs"};
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context context;
    private static ICallBackResultService callback;

    public static void init(Context context, boolean debug) {
        HeytapPushManager.context = context.getApplicationContext();
    }

    public static boolean isSupportPush(Context context) {
        for (String name : SERVICE_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return false;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        HeytapPushManager.callback = callback;
        if (HeytapPushManager.context == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            MAIN.post(() -> callback.onRegister(-1, null));
            return;
        }
        String seed = appKey + "/" + appSecret + "/" + context.getPackageName();
        String id = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        MAIN.post(() -> callback.onRegister(0, id));
    }

    public static void unRegister() {
        ICallBackResultService last = callback;
        callback = null;
        if (last != null) {
            MAIN.post(() -> last.onUnRegister(0));
        }
    }
}
