// Stand-in for vivo push's PushClient: turning push on makes the regId from the app id in the
// manifest (com.vivo.push.app_id) and the package, and reports state 0 once on the main thread
// (without an app id, state -1 and no regId); turning it off forgets the regId.
package com.vivo.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String appId;
    private volatile String regId;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    /** Reads the app id from the manifest meta-data, as the SDK does. */
    public void initialize() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object id = info.metaData == null ? null : info.metaData.get("com.vivo.push.app_id");
            appId = id == null ? null : String.valueOf(id);
        } catch (PackageManager.NameNotFoundException e) {
            appId = null;
        }
    }

    public void turnOnPush(IPushActionListener listener) {
        if (TextUtils.isEmpty(appId)) {
            main.post(() -> listener.onStateChanged(-1));
            return;
        }
        String seed = appId + "/" + context.getPackageName();
        regId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        main.post(() -> listener.onStateChanged(0));
    }

    public void turnOffPush(IPushActionListener listener) {
        regId = null;
        main.post(() -> listener.onStateChanged(0));
    }

    public String getRegId() {
        return regId;
    }
}
