/*
 * Turns a campaign page's share request into ListenerShareProperties and passes them, with the
 * page as context, to the share listener set on the SDK, on the WebView's background thread.
 */
package bridge

import android.content.Context
import android.webkit.JavascriptInterface
import model.ListenerShareProperties
import util.DebugLog
import org.json.JSONException
import org.json.JSONObject
import ai.velvatro.sdk.VelvatroSdk

/**
 * JavaScript interface that receives a campaign's share request: campaign_id?, target_scheme,
 * no_install_prompt, share_link, share_text, sharing_text.
 */
internal class ShareBridge internal constructor(context: Context) {
    private var context: Context?

    init {
        this.context = context
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        var campaignId = ""
        var targetScheme = ""
        var noInstallPrompt = false
        var shareLink = ""
        var shareText = ""
        var sharingText = ""

        // On a parse error, the fields read before the failing key keep their values and the rest
        // keep their defaults ("" and false); the listener is still called with them. Only
        // campaign_id may be absent without an error.
        try {
            val obj = JSONObject(message)
            campaignId = if (obj.has("campaign_id")) obj.getString("campaign_id") else ""
            targetScheme = obj.getString("target_scheme")
            noInstallPrompt = obj.getBoolean("no_install_prompt")
            shareLink = obj.getString("share_link")
            shareText = obj.getString("share_text")
            sharingText = obj.getString("sharing_text")
        } catch (e: JSONException) {
            DebugLog.logError("Parsing share listener content is occurs exception.${e.message}")
        }

        val properties = ListenerShareProperties(campaignId, targetScheme, noInstallPrompt, shareLink, shareText,
            sharingText)
        VelvatroSdk.instance.shareListener()?.onShare(context, properties)
    }
}
