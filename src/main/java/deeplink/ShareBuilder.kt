/*
 * Gathers the share title, description and display URL into one JSON object; toJson returns that
 * same object, so later calls still change it.
 */
package deeplink

import org.json.JSONObject

/** How a deep link looks when shared. */
class ShareBuilder {
    private val share = JSONObject()

    fun title(title: String) = apply { share.put("title", title) }
    fun description(description: String) = apply { share.put("description", description) }
    fun displayUrl(displayUrl: String) = apply { share.put("displayUrl", displayUrl) }

    fun toJson(): JSONObject = share
}
