package model

/** What a campaign page's event message carries. */
class ListenerEventProperties {
    var arguments: String = ""
        private set
    private var campaignId: String = ""
    private var title: String = ""
    private var lang: String = ""
    private var user: String = ""
    var scheme: String = ""
        private set
    var campaignUrl: String = ""
        private set
    private var additionalParam: String = ""

    fun arguments(v: String) = apply { arguments = v }
    fun campaignId(v: String) = apply { campaignId = v }
    fun title(v: String) = apply { title = v }
    fun lang(v: String) = apply { lang = v }
    fun user(v: String) = apply { user = v }
    fun scheme(v: String) = apply { scheme = v }
    fun campaignUrl(v: String) = apply { campaignUrl = v }
    fun additionalParam(v: String) = apply { additionalParam = v }

    fun getAdditionalParam(): String = additionalParam
}
