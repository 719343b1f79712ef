/*
 * Firebase Cloud Messaging implementation of IPush. request fetches the device token,
 * guessConditional decides whether the service can be used, and inflatePushDataFromBundle flattens
 * message extras into strings. request turns Firebase's callback-based token task into a suspend
 * call that resumes with a PushResult: code 0 with the token, or -1 on failure.
 */
package com.draretra.lib.push.fcm

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * TYPE 0 identifies FCM both in the base constructor and in every PushResult this class builds.
 */
class FcmPush : IPush(FcmPush.TYPE.toByte()) {
    companion object {
        const val TAG = "FcmPush"
        const val TYPE = 0
    }

    override suspend fun request(context: Context): PushResult {
        // Firebase must be initialized before FirebaseMessaging.getInstance() is used below.
        FirebaseApp.initializeApp(context)
        return suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                if (!it.isSuccessful) {
                    LogUtils.e(TAG, it.exception)
                    cont.resume(
                        PushResult(
                            -1,
                            it.exception?.message,
                            TYPE,
                            null
                        )
                    )
                    return@addOnCompleteListener
                }
                try {
                    // A null result becomes an empty token rather than a failure.
                    val token = it.result ?: ""
                    cont.resume(PushResult(0, null, TYPE, token))
                } catch (e: Exception) {
                    LogUtils.e(TAG, e)
                    cont.resume(
                        PushResult(
                            -1,
                            null,
                            TYPE,
                            null
                        )
                    )
                }
            }
        }
    }

    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        // A CN area code skips the Play Services check and returns false, while a null or any
        // other code falls through to it.
        return if (TextUtils.equals(areaCode, "CN")) {
            LogUtils.i(TAG, "guessConditional ignore in china")
            false
        } else {
            val availability = GoogleApiAvailabilityLight.getInstance()
            val result = availability.isGooglePlayServicesAvailable(context)
            val available = result == ConnectionResult.SUCCESS
            LogUtils.i(TAG, "guessConditional available:$available")
            available
        }
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val data = mutableMapOf<String, String>()
        if (bundle != null) {
            val keys = bundle.keySet()
            for (key in keys) {
                // Each value is stored as its toString(), so a null extra becomes the string
                // "null" and numbers lose their type.
                data[key] = bundle.get(key).toString()
            }
        }
        return data
    }

    override fun setAutoInitEnable(enable: Boolean) {
        FirebaseMessaging.getInstance().isAutoInitEnabled = enable
    }

    override fun unRegister(context: Context) {

    }
}
