package model

/** What a campaign page's share message carries. */
class ListenerShareProperties(
    val campaignId: String,
    val targetScheme: String,
    val noInstallPrompt: Boolean,
    val shareLink: String,
    val shareText: String,
    val sharingText: String
)
