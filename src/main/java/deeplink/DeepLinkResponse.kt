/*
 * Reads the three fields of a created link from the reply; optString gives an empty string for any
 * missing key.
 */
package deeplink

import org.json.JSONObject

/** A created deep link. */
class DeepLinkResponse(json: JSONObject) {
    val linkTemplate: String = json.optString("linkTemplate")
    val linkUrl: String = json.optString("linkUrl")
    val shortHash: String = json.optString("shortHash")
}
