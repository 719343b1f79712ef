package network

import org.json.JSONObject

/** Posts a JSON body and returns the server's reply. */
abstract class PostClient {
    abstract fun post(inputUrl: String, data: JSONObject): HttpResponse
}
