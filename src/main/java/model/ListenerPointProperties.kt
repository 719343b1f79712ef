package model

/** What a campaign page's point message carries; position 999 marks the page as loaded. */
class ListenerPointProperties {
    var campaignTitle: String = ""
        private set
    var campaignLang: String = ""
        private set
    var campaignUrl: String = ""
        private set
    var user: String = ""
        private set
    private var position: Int = 0

    fun campaignId(v: String) = this
    fun title(v: String) = apply { campaignTitle = v }
    fun lang(v: String) = apply { campaignLang = v }
    fun url(v: String) = apply { campaignUrl = v }
    fun user(v: String) = apply { user = v }
    fun position(v: Int) = apply { position = v }

    fun getPosition(): Int = position
}
