package util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * JSON text to objects and maps and back, over Gson.
 */
object JsonMapUtils {
    private val gson = Gson()

    fun <T> fromJson(json: String, cls: Class<T>): T? = try {
        gson.fromJson(json, cls)
    } catch (e: Exception) {
        null
    }

    fun toJson(map: Map<String, Any?>): String = gson.toJson(map)

    fun jsonToMap(json: String): Map<String, Any> =
        gson.fromJson(json, object : TypeToken<Map<String, Any>>() {}.type) ?: emptyMap()
}
