/*
 * Immutable status code and body of one HTTP reply, plus a settable request id.
 */
package network

class HttpResponse(responseCode: Int, responseData: String) {

    var requestId: String = ""

    val responseData: String

    val responseCode: Int

    init {
        this.responseData = responseData
        this.responseCode = responseCode
    }

}
