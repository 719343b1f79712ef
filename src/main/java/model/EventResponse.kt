/*
 * Parses the attribution server's reply into typed fields, using empty defaults so that no field
 * is null when a key is missing. Nested campaign and fromUser objects become small classes, and
 * linkData is copied into an ordered string map.
 */
package model

import org.json.JSONObject

/**
 * The attribution server's answer to an event: the link the user came from, its campaign and the
 * user who shared it.
 */
class EventResponse(json: JSONObject) {
    class Campaign(json: JSONObject) {
        val campaignId: String = json.optString("campaignId")
        val title: String = json.optString("title")
        /**
         * opt keeps the value in whatever JSON type it has; only a missing key becomes an empty
         * string.
         */
        val start: Any = json.opt("start") ?: ""
        val end: Any = json.opt("end") ?: ""
        val status: Any = json.opt("status") ?: ""
    }

    class FromUser(json: JSONObject) {
        val userId: String = json.optString("userId")
        val inviteCode: String = json.optString("inviteCode")
    }

    val linkHashId: String = json.optString("linkHashId")
    val blackBox: String = json.optString("blackBox")
    val deviceStatus: String = json.optString("deviceStatus")
    val linkData: Map<String?, String?>
    /**
     * A missing or non-object campaign is read from an empty object, so its fields are empty
     * strings rather than campaign being null.
     */
    val campaign = Campaign(json.optJSONObject("campaign") ?: JSONObject())
    val fromUser = FromUser(json.optJSONObject("fromUser") ?: JSONObject())

    init {
        val data = LinkedHashMap<String?, String?>()
        val obj = json.optJSONObject("linkData") ?: JSONObject()
        // Values are copied with optString, so a number such as 5 is stored as the text "5", in
        // the parsed object's key order.
        for (key in obj.keys()) {
            data[key] = obj.optString(key)
        }
        linkData = data
    }
}
