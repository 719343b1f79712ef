package model

/** What a campaign page's redirect message carries. */
class ListenerRedirectProperties(
    val campaignId: String,
    val campaignTitle: String,
    val campaignLang: String,
    val campaignUrl: String,
    val user: String,
    val type: String,
    val transId: String,
    val appUrl: String,
    private val redirectData: RedirectData?
) {
    /** The reward the redirect grants: its title and key/value data. */
    class RedirectData(private val rewardTitle: String?, private val keyValueData: Map<String, String>?) {
        fun getRewardTitle(): String? = rewardTitle
        fun getKeyValueData(): Map<String, String>? = keyValueData
    }

    fun getRedirectData(): RedirectData? = redirectData
}
