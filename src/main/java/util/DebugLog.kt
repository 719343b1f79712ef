package util

import android.util.Log

/**
 * The attribution SDK's logger: silent until the SDK's enableLogger() turns it on.
 */
object DebugLog {
    private const val TAG = "VelvatroSdk"

    @Volatile
    var enabled: Boolean = false

    fun log(message: String) {
        if (enabled) Log.d(TAG, message)
    }

    fun warn(message: String) {
        if (enabled) Log.w(TAG, message)
    }

    fun error(message: String) {
        if (enabled) Log.e(TAG, message)
    }

    fun logError(message: String) {
        if (enabled) Log.e(TAG, message)
    }

    fun logException(message: String) {
        if (enabled) Log.e(TAG, message)
    }
}
