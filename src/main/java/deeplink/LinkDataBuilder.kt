package deeplink

import org.json.JSONObject

/** The key/value data a deep link carries to the app that opens it. */
class LinkDataBuilder {
    private val data = JSONObject()

    fun put(key: String, value: String): LinkDataBuilder {
        data.put(key, value)
        return this
    }

    fun toJson(): JSONObject = data
}
