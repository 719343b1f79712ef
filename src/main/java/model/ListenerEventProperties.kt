/*
 * Collects a campaign page event's fields through chained setters; arguments, scheme, campaign URL
 * and the extra parameter are kept, while campaignId, title, lang and user return the object
 * unchanged.
 */
package model

/** What a campaign page's event message carries. */
class ListenerEventProperties {
    var arguments: String = ""
        private set
    var scheme: String = ""
        private set
    var campaignUrl: String = ""
        private set
    private var additionalParam: String = ""

    fun arguments(v: String) = apply { arguments = v }
    fun campaignId(v: String) = this
    fun title(v: String) = this
    fun lang(v: String) = this
    fun user(v: String) = this
    fun scheme(v: String) = apply { scheme = v }
    fun campaignUrl(v: String) = apply { campaignUrl = v }
    fun additionalParam(v: String) = apply { additionalParam = v }

    fun getAdditionalParam(): String = additionalParam
}
