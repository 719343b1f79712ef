package ai.velvatro.sdk.request

import ai.velvatro.sdk.VelvatroSdk
import ai.velvatro.sdk.network.VelvaTroNetworkException
import network.RetryingPostClient
import org.json.JSONObject
import util.DebugLog
import java.util.concurrent.Executors

/**
 * Sends ServerRequests one after another on a worker thread. The body is built when the request
 * is queued, so it holds the session as it was then.
 */
object RequestQueue {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "velvatro-requests").apply { isDaemon = true } }

    fun enqueue(request: ServerRequest) {
        request.setPost(JSONObject())
        val body = request.createBody()
        val url = request.buildUrl()
        worker.execute {
            try {
                val response = RetryingPostClient(VelvatroSdk.instance).post(url, body)
                if (response.responseCode == 200) {
                    request.onSuccess(response)
                } else {
                    request.onError(response.responseCode, response.responseData)
                }
            } catch (e: VelvaTroNetworkException) {
                request.onError(e.getErrCode(), e.getErrMessage())
            } catch (e: Exception) {
                DebugLog.logException("Request to $url failed: $e")
            }
        }
    }
}
