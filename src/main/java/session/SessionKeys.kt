/*
 * Supplies the fixed key string naming the campaign URL extra.
 */
package session

object SessionKeys {
    object Extras {
        fun campaignUrlKey(): String = "ai.velvatro.sdk.extra.CAMPAIGN_URL"
    }
}
