package ai.velvatro.sdk.request

import android.content.Context
import callbacks.EventCallbacks
import model.RequestData
import org.json.JSONException
import org.json.JSONObject
import session.Session
import util.TimeUtils

/**
 * The abstract base class to create SDK request to the server.
 */

abstract class ServerRequest(
    val context: Context,
    private val serverRequestPath: RequestPath
) {
    companion object{
        const val POST_KEY = "REQUEST_POST"
        const val POST_PATH_KEY = "REQUEST_POST_PATH"
    }

    private var callback: EventCallbacks.EventCallback? = null
    private var post: JSONObject = JSONObject()
    var storage: Session = Session.getInstance(context)
    /**
     * Counts the first send, so it starts at 1 rather than 0.
     */
    var attempts: Int = 1
    /**
     * Creation time in whole seconds as an Int; the division drops the milliseconds.
     */
    var startTime: Int = (TimeUtils.currentTimeMillis() / 1000).toInt()

    /**
     * Build request body to be sent over network
     *
     * @return [RequestData] is an object containing the body to be passed along with the request
     */
    abstract fun createBody() : RequestData

    /**
     * The callback when the server responds un-successfully to the request
     */
    abstract fun onError(errorCode: Int, errorMessage: String)

    /**
     * The callback when the server responds successfully to the request
     */
    abstract fun onSuccess(response: ServerResponse)

    /**
     * Check if the request is ready to be submitted
     */
    fun isReady() : Boolean {
        return true
    }

    /**
     * Retrieve the full server url
     */
    fun buildUrl() : String {
        // Plain concatenation, so exactly one side must supply the slash between base URL and
        // path.
        return Session.getBaseUrl() + serverRequestPath.getPath()
    }

    /**
     * Retrieve the set callback
     */
    fun getCallback(): EventCallbacks.EventCallback? {
        return callback
    }

    /**
     * Set the callback
     */
    fun setCallback(callback: EventCallbacks.EventCallback?) {
        this.callback = callback
    }

    /**
     * Set post to be at this.post
     */
    open fun setPost(post: JSONObject) {
        this.post = post
    }

    /**
     * Convert the request data to JSON object
     */
    fun toJson(): JSONObject? {
        val obj = JSONObject()
        // put returns obj itself, so success yields the wrapper holding the post and its path; a
        // JSONException yields null instead of throwing.
        return try {
            obj.put(POST_KEY, post)
            obj.put(POST_PATH_KEY, serverRequestPath.getPath())
        } catch (ignore: JSONException) {
            null
        }
    }
}
