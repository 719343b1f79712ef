package model

/** The campaign page that was opened or closed. */
class CampaignProperties(private val campaignUrl: String, private val title: String, private val launchUrl: String?) {
    fun toMap(): Map<String, Any?> = mapOf(
        "campaignUrl" to campaignUrl,
        "title" to title,
        "launchUrl" to launchUrl
    )
}
