package model

/** The campaign page that was opened or closed. */
class CampaignProperties(private val campaignUrl: String, private val title: String) {
    fun toMap(): Map<String, Any?> = mapOf(
        "campaignUrl" to campaignUrl,
        "title" to title
    )
}
