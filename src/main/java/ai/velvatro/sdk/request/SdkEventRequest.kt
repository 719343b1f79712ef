package ai.velvatro.sdk.request

import android.content.Context
import android.os.Handler
import android.os.Looper
import bridge.CampaignLauncher
import model.EventResponse
import org.json.JSONObject
import util.DebugLog

/**
 * An event posted to GET_EVENT: the start event, a user's login/register/logout, a code search or a
 * custom event. [params] go under "params"; a campaign page named in the reply is launched.
 */
class SdkEventRequest(
    context: Context,
    private val event: String,
    private val params: JSONObject = JSONObject()
) : EventRequest(context, event, true) {

    override fun setPost(post: JSONObject) {
        super.setPost(post)
        createBody().put("params", params)
    }

    override fun onSuccess(response: ServerResponse) {
        DebugLog.log("Event $event answered: ${response.responseData}")
        val json = try {
            JSONObject(response.responseData)
        } catch (e: Exception) {
            JSONObject()
        }
        getCallback()?.onSuccess(EventResponse(json))
        val campaign = CampaignResponse(json)
        Handler(Looper.getMainLooper()).post { CampaignLauncher.launchFromResponse(campaign) }
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        DebugLog.logError("Event $event failed: $errorCode $errorMessage")
        getCallback()?.onFailure(errorCode, errorMessage)
    }
}
