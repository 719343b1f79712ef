/*
 * Carries a numeric error code and message for failed network calls; neither is passed to
 * Exception, so its own message stays null.
 */
package ai.velvatro.sdk.network

/**
 * Class for Network exceptions.
 */

class VelvaTroNetworkException(errCode: Int, errMessage: String) : Exception() {
    private var velvaTroErrCode: Int = errCode
    private var velvaTroErrMessage: String = errMessage

    fun getErrCode(): Int {
        return velvaTroErrCode
    }

    fun getErrMessage(): String {
        return velvaTroErrMessage
    }
}
