// Stand-in for vivo push's (unified push alliance) VUpsManager: turning on answers code 0; the
// token is derived from the app id, key, secret and package (a missing one fails the register);
// each callback is answered once on the main thread.
package com.vivo.push.ups;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class VUpsManager {
    private static final VUpsManager INSTANCE = new VUpsManager();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static VUpsManager getInstance() {
        return INSTANCE;
    }

    public void turnOnPush(Context context, UPSTurnCallback callback) {
        main.post(() -> callback.onResult(new CodeResult(0)));
    }

    public void registerToken(Context context, String appId, String appKey, String appSecret,
                              UPSRegisterCallback callback) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            main.post(() -> callback.onResult(new TokenResult(-1, null)));
            return;
        }
        String seed = appId + "/" + appKey + "/" + appSecret + "/" + context.getPackageName();
        String token = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        main.post(() -> callback.onResult(new TokenResult(0, token)));
    }

    public void unRegisterToken(Context context, UPSRegisterCallback callback) {
        main.post(() -> callback.onResult(new TokenResult(0, null)));
    }
}
