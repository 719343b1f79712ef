package model

/** The campaign page that was opened or closed. */
class CampaignProperties(val campaignUrl: String, val title: String, val launchUrl: String?) {
    fun toMap(): Map<String, Any?> = mapOf(
        "campaignUrl" to campaignUrl,
        "title" to title,
        "launchUrl" to launchUrl
    )
}
