/*
 * A JSONObject subclass whose setters put an attribution request's fields under fixed snake_case
 * keys, replacing any earlier value for the same key. putSdkInfo nests the version and platform,
 * and putTimestamp writes the epoch milliseconds at call time.
 */
package model

import org.json.JSONObject

/**
 * The JSON body of an attribution request.
 */
class RequestData : JSONObject() {
    companion object {
        private const val SDK_VERSION = "1.0.0"

        /** Set by the SDK's setPlatform ("android" until then). */
        @Volatile
        var platform: String = "android"
    }

    fun setAppId(appId: String) {
        put("app_id", appId)
    }

    fun putSdkInfo() {
        // Reads platform at call time, so a change to it affects only bodies built afterwards.
        put("sdk", JSONObject().put("version", SDK_VERSION).put("platform", platform))
    }

    fun putTimestamp() {
        put("timestamp", System.currentTimeMillis())
    }

    fun setUserId(userId: String) {
        put("user_id", userId)
    }

    fun setEventName(event: String) {
        put("event", event)
    }

    fun setCustomer(customer: JSONObject) {
        put("customer", customer)
    }

    fun setCustom(custom: JSONObject) {
        put("custom", custom)
    }

    fun setClientData(clientData: JSONObject) {
        put("client_data", clientData)
    }
}
