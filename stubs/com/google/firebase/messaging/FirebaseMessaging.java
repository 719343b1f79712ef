// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the token is derived from the app's
// package and a generation that a token refresh moves on (kept in the app's preferences).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private volatile boolean autoInitEnabled = true;

    /**
     * Never throws here when the default FirebaseApp is not initialized, unlike the library;
     * getToken returns a failed task instead.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The token is computed on the device and the task is already finished, whereas the library
     * fetches the token from the server.
     */
    public Task<String> getToken() {
        try {
            return Task.forResult(token(FirebaseApp.getInstance().getApplicationContext(), 0));
        } catch (IllegalStateException e) {
            return Task.forException(e);
        }
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    /** Moves the token on (step 1) or reads it (step 0). */
    static synchronized String token(Context context, int step) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        int generation = prefs.getInt("generation", 0) + step;
        prefs.edit().putInt("generation", generation).commit();
        String pkg = context.getPackageName();
        return digest(pkg, 22) + ":APA91b" + digest(pkg + "#" + generation, 40);
    }

    private static String digest(String input, int length) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
