package ai.velvatro.sdk.request

import org.json.JSONObject

/** The campaign pages a server reply names, by CampaignType key ("" where none). */
class CampaignResponse(json: JSONObject) {
    class Params : HashMap<String, String>() {
        override fun get(key: String): String = super.get(key) ?: ""
    }

    private val params = Params()

    init {
        val obj = json.optJSONObject("campaignParams") ?: JSONObject()
        for (key in obj.keys()) {
            params[key] = obj.optString(key)
        }
    }

    fun params(): Params = params
}
