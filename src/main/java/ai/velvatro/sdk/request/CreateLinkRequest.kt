/*
 * Queues a deep link's settings as a request and reports the server's answer to the
 * DeepLinkCallback. setPost ignores the object it is given and fills its own body, which
 * createBody returns, so setPost must run before createBody, as RequestQueue does.
 */
package ai.velvatro.sdk.request

import android.content.Context
import deeplink.DeepLinkBuilder
import deeplink.DeepLinkResponse
import model.RequestData
import org.json.JSONObject
import session.Session

/** Posts a deep link's settings to CREATE_LINK; the reply is the created link. */
class CreateLinkRequest(
    context: Context,
    private val link: JSONObject,
    private val linkCallback: DeepLinkBuilder.DeepLinkCallback
) : ServerRequest(context, RequestPath.CREATE_LINK) {
    private val body = RequestData()

    override fun createBody(): RequestData = body

    override fun setPost(post: JSONObject) {
        body.setAppId(Session.getAppId())
        body.putSdkInfo()
        body.putTimestamp()
        body.setUserId(Session.getUserId())
        body.put("link", link)
        super.setPost(body)
    }

    override fun onSuccess(response: ServerResponse) {
        // A reply that is not a JSON object makes this constructor throw; RequestQueue then only
        // logs it, and the callback is not called.
        linkCallback.onSuccess(DeepLinkResponse(JSONObject(response.responseData)))
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        linkCallback.onFailure(errorCode, errorMessage)
    }
}
