/*
 * Parses a point message posted from web page script into ListenerPointProperties and hands it,
 * with the context, to the SDK's point listener if one is set. Position 999 also records campaign
 * load timing read from the campaign webview activity.
 */
package bridge

import ai.velvatro.sdk.VelvatroSdk
import ai.velvatro.sdk.campaign.CampaignWebviewActivity
import android.content.Context
import android.webkit.JavascriptInterface
import model.ListenerPointProperties
import metrics.TimingTracker
import util.DebugLog
import org.json.JSONException
import org.json.JSONObject

internal class PointBridge internal constructor(context: Context) {
    private var context:Context?

    init {
        this.context = context
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun postMessage(message: String) {
        var campaignId = ""
        var title = ""
        var campaignLanguage = ""
        var url = ""
        var user = ""
        // These defaults survive a parse failure. Position is read last, so any missing earlier
        // key leaves it at 0, and the timing branch is skipped.
        var position = 0

        try {
            val obj = JSONObject(message)
            campaignId = if (obj.has("campaign_id")) obj.getString("campaign_id") else ""
            title = obj.getString("campaign_title")
            campaignLanguage = obj.getString("campaign_lang")
            url = obj.getString("campaign_url")
            user = obj.getString("user")
            position = obj.getInt("position")
        } catch (e: JSONException) {
            DebugLog.logError("Parsing point listener content is occurs exception.${e.message}")
        }

        // 포지션 999 인 경우 캠페인 로드 시간 기록
        if(position == 999) {
            // This branch expects the context to be the campaign webview activity. Timing is
            // recorded only when both timestamps are set. With a start of 1000, an end of 1600 and
            // a current time of 2500, it records 600 as the load time and 1500 as the time since
            // loading started.
            val ctx = context as CampaignWebviewActivity
            if(ctx.loadStartTime() != 0L && ctx.loadEndTime() != 0L) {
                TimingTracker.record(ctx.campaignKey(), ctx.loadEndTime() - ctx.loadStartTime(), System.currentTimeMillis() - ctx.loadStartTime())
            }
        }

        val properties = ListenerPointProperties()
                .campaignId(campaignId)
                .title(title)
                .lang(campaignLanguage)
                .url(url)
                .user(user)
                .position(position)

        VelvatroSdk.instance.pointListener()?.let {
            //포인트 리스너 브릿지 이벤트 호출
            it.onPoint(context, properties)
        }
    }
}
