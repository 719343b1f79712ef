/*
 * Collects a deep link's settings into one JSONObject through chained setters that each return the
 * builder, then createDeepLink hands that object and the callback to the sender function given at
 * construction. The builder sends nothing itself; it only forwards to sender.
 */
package deeplink

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects a deep link's settings; createDeepLink hands them to the SDK, which posts them to the
 * link service.
 */
class DeepLinkBuilder(private val sender: (JSONObject, DeepLinkCallback) -> Unit) {
    interface DeepLinkCallback {
        fun onSuccess(response: DeepLinkResponse)
        fun onFailure(code: Int, msg: String)
    }

    /**
     * Every setter writes into this single object, so calling a setter twice keeps only the last
     * value for that key.
     */
    private val link = JSONObject()

    fun setTemplateId(templateId: String) = apply { link.put("templateId", templateId) }
    fun setTitle(title: String) = apply { link.put("title", title) }
    fun setTags(tags: Array<String>) = apply { link.put("tags", JSONArray(tags.toList())) }
    fun setUserId(userId: String) = apply { link.put("userId", userId) }
    /**
     * Stores the object that LinkDataBuilder.toJson returns, which is the builder's own map, so
     * later puts on that builder also show up in this link.
     */
    fun setLinkData(linkData: LinkDataBuilder) = apply { link.put("linkData", linkData.toJson()) }

    fun setAndroidRedirect(useLand: Boolean, redirectUrl: String) =
        apply { link.put("android", JSONObject().put("useLand", useLand).put("redirectUrl", redirectUrl)) }

    fun setIosRedirect(useLand: Boolean, redirectUrl: String) =
        apply { link.put("ios", JSONObject().put("useLand", useLand).put("redirectUrl", redirectUrl)) }

    fun setWebRedirect(webFirst: Boolean, pcCustomUrl: String, h5CustomUrl: String) = apply {
        link.put("web", JSONObject().put("webFirst", webFirst).put("pcCustomUrl", pcCustomUrl)
            .put("h5CustomUrl", h5CustomUrl))
    }

    fun setDefaultRedirectUrl(url: String) = apply { link.put("defaultRedirectUrl", url) }
    fun setShare(share: ShareBuilder) = apply { link.put("share", share.toJson()) }

    fun createDeepLink(callback: DeepLinkCallback) {
        // Passes the builder's own object rather than a snapshot, so setters called after this
        // also change what the sender holds if it keeps it.
        sender(link, callback)
    }
}
