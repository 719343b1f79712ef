/*
 * Builds the body of an event request sent to the GET_EVENT path. setPost ignores its argument and
 * fills one RequestData with app, SDK, time, user, event name, customer, custom and Android client
 * data. It then hands that data to ServerRequest.setPost, and createBody returns the same object.
 * The withSession flag is only stored, inverted, for readers of getSkipSession.
 */
package ai.velvatro.sdk.request

import ai.velvatro.sdk.VelvatroSdk
import android.content.Context
import device.DeviceInfo
import model.RequestData
import org.json.JSONException
import org.json.JSONObject
import session.Session
import util.DebugLog

/**
 * Base ServerRequest class for event requests
 */
abstract class EventRequest(
    context: Context,
    private val event: String,
    withSession: Boolean
) : ServerRequest(context, RequestPath.GET_EVENT) {
    private val appContext : Context = context
    private val skipSession: Boolean = !withSession
    private var requestData: RequestData = RequestData()

    override fun createBody(): RequestData {
        return requestData
    }

    /**
     * Build the event request data and set it as the post
     */
    override fun setPost(post: JSONObject) {
        try {
            requestData.setAppId(Session.getAppId())
            requestData.putSdkInfo()
            requestData.putTimestamp()
            requestData.setUserId(Session.getUserId())

            requestData.setEventName(event)

            val customer = JSONObject();
            // When DeviceInfo.getInstance() returns null, the customer, android and session
            // objects are sent empty instead of failing.
            DeviceInfo.getInstance()?.putCustomerInfo(customer)
            requestData.setCustomer(customer)

            val custom = JSONObject()
            custom.put("click_link_id", "")
            custom.put("language", VelvatroSdk.CampaignControl.getLanguage())
            requestData.setCustom(custom)

            val clientData = JSONObject()
            val android = JSONObject()
            DeviceInfo.getInstance()?.putAndroidInfo(android)
            clientData.put("android", android)

            val session = JSONObject()
            DeviceInfo.getInstance()?.putSessionInfo(session)
            clientData.put("session", session)
            requestData.setClientData(clientData)
        } catch (ex: JSONException) {
            // On a JSON error the remaining fields are skipped, but the partly filled data is
            // still set as the post below.
            DebugLog.log("Initialize request data raise exception on session " + ex.message)
        }
        super.setPost(requestData)
    }

    fun getSkipSession() : Boolean {
        return skipSession;
    }
}
