package ai.velvatro.sdk.request

/** The kinds of campaign page a server reply can name, under key() in its campaign params. */
enum class CampaignType(private val key: String) {
    PRECAMPAIGN("pre_campaign"),
    CODECAMPAIGN("code_campaign");

    fun key(): String = key
}
