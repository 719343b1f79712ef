// Stand-in for Huawei HMS Core's HmsInstanceId: the push token is derived from the app id, the
// package, the scope and a generation that a token refresh moves on (kept in the app's preferences).
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
    /** HMS's code for invalid arguments. */
    public static final int ARGUMENTS_INVALID = 907135000;
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** Blocking, as the SDK's; an app id is needed. */
    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(scope)) {
            throw new ApiException(ARGUMENTS_INVALID, "arguments invalid");
        }
        prefs().edit().putString("appId", appId).putString("scope", scope).commit();
        return token(0);
    }

    /** The token moved on (step 1) or as it is (step 0); null before any getToken. */
    public synchronized String token(int step) {
        SharedPreferences prefs = prefs();
        String appId = prefs.getString("appId", null);
        if (appId == null) {
            return null;
        }
        int generation = prefs.getInt("generation", 0) + step;
        prefs.edit().putInt("generation", generation).commit();
        String seed = appId + "/" + context.getPackageName() + "/" + prefs.getString("scope", "") + "/" + generation;
        return "IQAAAAC" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.huawei.hms.aaid", Context.MODE_PRIVATE);
    }
}
