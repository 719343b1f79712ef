package ai.velvatro.sdk.request

/** The attribution server's endpoints, relative to Session.getBaseUrl(). */
enum class RequestPath(private val path: String) {
    GET_EVENT("v1/event"),
    CREATE_LINK("v1/link");

    fun getPath(): String = path
}
