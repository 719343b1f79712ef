/*
 * Sends JSON bodies by HTTPS POST with a bearer token and retries failed attempts by recursion.
 * post starts sendWithRetry at attempt zero, and each retry sleeps ClientConfig.retryDelayMs and
 * calls itself with retryNumber plus one, so up to maxRetries + 1 attempts run. Timeouts, token,
 * retry limit and delay are read from ClientConfig on every attempt. 5xx codes and I/O failures
 * are retried. Other status codes come back as an HttpResponse, while exhausted retries or other
 * errors surface as VelvaTroNetworkException with the no-connectivity code.
 */
package network

import ai.velvatro.sdk.VelvatroSdk
import ai.velvatro.sdk.network.VelvaTroNetworkException
import android.net.TrafficStats
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import util.DebugLog
import util.NetUtils
import util.TurboLinkError
import org.json.JSONObject
import session.ClientConfig

class RetryingPostClient(val velvaTro: VelvatroSdk) : PostClient() {

    override fun post(inputUrl: String, data: JSONObject): HttpResponse {
        return sendWithRetry(inputUrl, data, 0)
    }

    /**
     * Posts the given data as a JSON payload to the url, retrying on server errors and I/O failures.
     */
    fun sendWithRetry(inputUrl: String, data: JSONObject, retryNumber: Int): HttpResponse {
        // Declared outside the try so finally can disconnect it; a nested retry runs inside this
        // try, so each connection stays open until the attempts after it finish.
        var urlConnection: HttpsURLConnection? = null
        val connectTimeout = ClientConfig.connectTimeoutMs
        val readTimeout = ClientConfig.readTimeoutMs
        try {
            // Tags this thread's socket traffic for Android network usage statistics.
            TrafficStats.setThreadStatsTag(102)
            val url = URL(inputUrl)
            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.connectTimeout = connectTimeout
            urlConnection.readTimeout = readTimeout
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Authorization", String.format("Bearer %s", ClientConfig.accessToken))
            urlConnection.requestMethod = "POST"

            // Send the data to the server
            val wr = OutputStreamWriter(urlConnection.outputStream)
            // Serialises the whole JSONObject; closing the writer also closes the connection's
            // output stream before the response is read.
            wr.write(data.toString())
            wr.flush()
            wr.close()

            // Reading the code sends the request and waits for the status line, so connect and
            // read timeouts can surface here.
            val responseCode = urlConnection.responseCode
            // With maxRetries 2, a 503 on attempts 0 and 1 triggers a retry, but a 503 on attempt
            // 2 falls through and is returned as a response.
            if (responseCode >= 500 && retryNumber < ClientConfig.maxRetries) {
                try {
                    Thread.sleep(ClientConfig.retryDelayMs)
                } catch (e: InterruptedException) {
                    DebugLog.warn("Retry request exception ${e.message}")
                    // Restores the interrupt flag that sleep cleared, so callers further up can
                    // still see it.
                    Thread.currentThread().interrupt()
                    throw VelvaTroNetworkException(TurboLinkError.ERROR_NO_CONNECTIVITY.code, e.message ?: "")
                }

                return sendWithRetry(inputUrl, data, retryNumber + 1)
            }
            try {
                val response: HttpResponse
                // Non-200 bodies come from the error stream when there is one, so 4xx replies and
                // exhausted 5xx replies are returned, not thrown.
                if (responseCode != 200) {
                    if (urlConnection.errorStream != null) {
                        response = HttpResponse(responseCode, NetUtils.read(urlConnection.errorStream));
                    } else {
                        response = HttpResponse(responseCode, NetUtils.read(urlConnection.inputStream));
                    }
                } else {
                    response = HttpResponse(responseCode, NetUtils.read(urlConnection.inputStream));

                }

                // Every response from this client carries an empty request id.
                response.requestId = ""
                return response;
            } catch (fe: FileNotFoundException) {
                // this exception might happen for any http requests codes that do not return output text
                DebugLog.error("A exception occurred with this request $inputUrl")
                // Reading the input stream on an error code can throw FileNotFoundException; this
                // inner catch takes it before the outer IOException handler, so an empty body is
                // returned instead of a retry.
                return HttpResponse(responseCode, "");
            }

        } catch (e: SocketTimeoutException) {
            // Handler order matters: SocketTimeoutException extends InterruptedIOException, which
            // extends IOException, so the most specific handler must come first to be reached.
            DebugLog.error("Occurred exception while attempting network request, SocketTimeoutException: ${e.message}")
            if (retryNumber < ClientConfig.maxRetries) {
                try {
                    Thread.sleep(ClientConfig.retryDelayMs)
                } catch (ex: InterruptedException) {
                    DebugLog.warn("Retry request exception ${ex.message}")
                    Thread.currentThread().interrupt()
                    throw VelvaTroNetworkException(TurboLinkError.ERROR_NO_CONNECTIVITY.code, ex.message ?: "")
                }
                return sendWithRetry(inputUrl, data, retryNumber + 1)
            } else {
                throw VelvaTroNetworkException(TurboLinkError.ERROR_NO_CONNECTIVITY.code, e.message ?: "")
            }
        } catch (e: InterruptedIOException) {
            DebugLog.error("Occurred exception while attempting network request, InterruptedIOException: ${e.message}")
            if (retryNumber < ClientConfig.maxRetries) {
                try {
                    Thread.sleep(ClientConfig.retryDelayMs)
                } catch (e1: InterruptedException) {
                    DebugLog.warn("Retry request exception ${e1.message}")
                    Thread.currentThread().interrupt()
                    throw VelvaTroNetworkException(TurboLinkError.ERROR_NO_CONNECTIVITY.code, e1.message ?: "")
                }
                return sendWithRetry(inputUrl, data, retryNumber + 1)
            } else {
                throw VelvaTroNetworkException(TurboLinkError.ERROR_NO_CONNECTIVITY.code, e.message ?: "")
            }
        } catch (e: IOException) {
            DebugLog.error("Occurred exception while attempting network request, IOException: ${e.message}")
            if (retryNumber < ClientConfig.maxRetries) {
                try {
                    Thread.sleep(ClientConfig.retryDelayMs)
                } catch (ex: InterruptedException) {
                    DebugLog.warn("Retry request exception ${ex.message}")
                    Thread.currentThread().interrupt()
                    throw VelvaTroNetworkException(TurboLinkError.ERROR_NO_CONNECTIVITY.code, ex.message ?: "")
                }
                return sendWithRetry(inputUrl, data, retryNumber + 1)
            } else {
                throw VelvaTroNetworkException(TurboLinkError.ERROR_NO_CONNECTIVITY.code, e.message ?: "")
            }
        } catch (e: Exception) {
            // Anything that is not an IOException, such as a ClassCastException when the URL does
            // not open an HTTPS connection, is wrapped at once without a retry.
            DebugLog.error("Occurred exception while attempting network request, Exception: ${e.message}")
            throw VelvaTroNetworkException(TurboLinkError.ERROR_NO_CONNECTIVITY.code, e.message ?: "")
        } finally {
            // Runs after any nested retry returns, releasing this attempt's connection whether it
            // returned or threw.
            urlConnection?.disconnect()
        }
    }
}
