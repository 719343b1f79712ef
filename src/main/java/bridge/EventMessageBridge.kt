/*
 * Turns a JSON event message posted by web page script into ListenerEventProperties and hands
 * them, with the context given at construction, to the SDK's event listener registrar. The SDK's
 * event-pending flag is set first, whether or not parsing succeeded or a registrar exists.
 */
package bridge

import android.content.Context
import android.webkit.JavascriptInterface
import model.ListenerEventProperties
import util.DebugLog
import org.json.JSONException
import org.json.JSONObject
import ai.velvatro.sdk.VelvatroSdk

internal class EventMessageBridge internal constructor(context: Context) {
    private var context: Context?

    init {
        this.context = context
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        // Every field defaults to an empty string so a malformed message still dispatches.
        // getString throws on a missing key, so every field after the first missing one stays
        // empty. For example, a message without campaign_lang keeps its title but leaves user,
        // arguments, scheme, url and additionalParam empty.
        var campaignId = ""
        var title = ""
        var campaignLanguage = ""
        var user = ""
        var arguments = ""
        var scheme = ""
        var url = ""
        var additionalParam = ""

        try {
            val obj = JSONObject(message)
            campaignId = if (obj.has("campaign_id")) obj.getString("campaign_id") else ""
            title = obj.getString("campaign_title")
            campaignLanguage = obj.getString("campaign_lang")
            user = obj.getString("user")
            arguments = obj.getString("arguments")
            scheme = obj.getString("scheme")
            url = obj.getString("campaignUrl")
            additionalParam = obj.getString("additionalParam")
        } catch (e: JSONException) {
            DebugLog.logError("Parsing event listener content is occurs exception.${e.message}")
        }

        val sdk = VelvatroSdk.instance
        sdk.setEventPending(true)
        val properties = ListenerEventProperties()
                .arguments(arguments)
                .campaignId(campaignId)
                .title(title)
                .lang(campaignLanguage)
                .user(user)
                .scheme(scheme)
                .campaignUrl(url)
                .additionalParam(additionalParam)

        sdk.listenerEventRegistrar()?.onEvent(context, properties)
    }
}
