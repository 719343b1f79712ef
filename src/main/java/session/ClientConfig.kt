package session

/** The attribution client's network settings; accessToken is set by the SDK's initialize. */
object ClientConfig {
    @Volatile
    var connectTimeoutMs: Int = 10_000
    @Volatile
    var readTimeoutMs: Int = 15_000
    @Volatile
    var accessToken: String = ""
    @Volatile
    var maxRetries: Int = 3
    @Volatile
    var retryDelayMs: Long = 1_000L
}
