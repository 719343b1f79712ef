/*
 * Supplies device, locale and session facts by adding fields to a JSONObject the caller passes in.
 * One instance is kept per process: create builds it from the application context on first call,
 * and getInstance returns it or null before that. Each put method adds a separate group of keys,
 * so callers pick which groups an event carries.
 */
package device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The device facts sent with every attribution event. Made by the SDK at initialize.
 */
class DeviceInfo private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var instance: DeviceInfo? = null

        /**
         * Returns null until create has been called.
         */
        fun getInstance(): DeviceInfo? = instance

        /**
         * Later calls return the existing instance and ignore their context argument.
         */
        fun create(context: Context): DeviceInfo =
            instance ?: DeviceInfo(context.applicationContext).also { instance = it }
    }

    /**
     * Both are fixed when the instance is built, so every event from this process carries the same
     * session id and the same start time in epoch milliseconds.
     */
    private val sessionId = UUID.randomUUID().toString()
    private val sessionStart = System.currentTimeMillis()

    @SuppressLint("HardwareIds")
    fun putCustomerInfo(json: JSONObject) {
        // A null ANDROID_ID is written as an empty string.
        json.put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
        json.put("locale", Locale.getDefault().toLanguageTag())
        json.put("timezone", TimeZone.getDefault().id)
    }

    fun putAndroidInfo(json: JSONObject) {
        val metrics = context.resources.displayMetrics
        json.put("manufacturer", Build.MANUFACTURER)
        json.put("model", Build.MODEL)
        json.put("os_version", Build.VERSION.RELEASE)
        json.put("sdk_int", Build.VERSION.SDK_INT)
        json.put("screen_width", metrics.widthPixels)
        json.put("screen_height", metrics.heightPixels)
        json.put("screen_density", metrics.densityDpi)
    }

    fun putSessionInfo(json: JSONObject) {
        json.put("session_id", sessionId)
        json.put("session_start", sessionStart)
        json.put("package", context.packageName)
        // A failed package lookup or a null versionName both give an empty app_version instead of
        // an exception.
        json.put("app_version", try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        })
    }
}
