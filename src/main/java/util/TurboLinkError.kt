package util

/** Error codes the attribution SDK reports besides HTTP status codes. */
enum class TurboLinkError(val code: Int) {
    ERROR_NO_CONNECTIVITY(-113)
}
