package tracking

import org.json.JSONObject

/** The parameters of a custom event. */
class EventParams {
    private val params = LinkedHashMap<String, String>()

    fun put(key: String, value: String): EventParams {
        params[key] = value
        return this
    }

    fun toJson(): JSONObject = JSONObject(params)
}
