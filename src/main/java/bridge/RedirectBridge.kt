/*
 * Turns a campaign page's redirect message into ListenerRedirectProperties and passes them, with
 * the page as context, to the redirect listener set on the SDK; nothing happens when no listener
 * is set.
 */
package bridge

import android.content.Context
import android.webkit.JavascriptInterface
import model.ListenerRedirectProperties
import util.DebugLog
import org.json.JSONException
import org.json.JSONObject
import ai.velvatro.sdk.VelvatroSdk

/**
 * JavaScript interface that receives a campaign's redirect into the app: campaign_id?,
 * campaign_title, campaign_lang, campaign_url, user, type, trans_id, app_url and
 * redirect_data {reward_title, kv_data {…}}.
 */
internal class RedirectBridge internal constructor(context: Context) {
    private var context: Context?

    init {
        this.context = context
    }

    /**
     * JavaScript interface methods run on a WebView background thread, not the main thread, so the
     * listener is called there too.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        var campaignId = ""
        var title = ""
        var campaignLanguage = ""
        var url = ""
        var user = ""
        var type = ""
        var transId = ""
        var appUrl = ""
        var redirectData: ListenerRedirectProperties.RedirectData? = null

        // Keys are read in order and getString throws at the first one that is missing, so fields
        // read before it stay filled, the rest stay "" and redirectData stays null. Example:
        // without "type", the id, title, language, URL and user are set while type, trans id and
        // app URL are empty, and the listener is still called.
        try {
            val obj = JSONObject(message)
            campaignId = if (obj.has("campaign_id")) obj.getString("campaign_id") else ""
            title = obj.getString("campaign_title")
            campaignLanguage = obj.getString("campaign_lang")
            url = obj.getString("campaign_url")
            user = obj.getString("user")
            type = obj.getString("type")
            transId = obj.getString("trans_id")
            appUrl = obj.getString("app_url")
            val data = obj.getJSONObject("redirect_data")
            val kv = data.getJSONObject("kv_data")
            val kvData = LinkedHashMap<String, String>()
            for (key in kv.keys()) {
                kvData[key] = kv.getString(key)
            }
            // reward_title is optional and becomes "" when absent.
            redirectData = ListenerRedirectProperties.RedirectData(data.optString("reward_title"), kvData)
        } catch (e: JSONException) {
            DebugLog.logError("Parsing redirect listener content is occurs exception.${e.message}")
        }

        val properties = ListenerRedirectProperties(campaignId, title, campaignLanguage, url, user, type, transId,
            appUrl, redirectData)
        VelvatroSdk.instance.redirectListener()?.onRedirect(context, properties)
    }
}
