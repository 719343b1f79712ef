/*
 * Keeps the SDK's environment, app id and user fields in the companion object, so they are shared
 * process-wide and readable without an instance. getInstance only creates the single Session
 * object. getBaseUrl reads the system property for whichever environment switchEnv last selected.
 */
package session

import android.content.Context

/**
 * The SDK's session: the server environment, the app id and the signed-in user.
 *
 * The two server environments come from the settings `attribution.baseUrl.live` and
 * `attribution.baseUrl.sandbox` (system properties); switchEnv toggles between them.
 */
class Session private constructor() {
    companion object {
        const val BASE_URL_LIVE = "attribution.baseUrl.live"
        private const val BASE_URL_SANDBOX = "attribution.baseUrl.sandbox"

        @Volatile
        private var instance: Session? = null
        private var sandbox = false
        private var appId = ""
        /**
         * A single UserSession object is kept and changed in place by setUser, setUserInfo and
         * clearUser.
         */
        private val user = UserSession("")
        private var nickName = ""
        private var avatar = ""
        private var inviteCode = ""

        /**
         * The context argument is not used; the first call creates the only instance.
         */
        @Synchronized
        fun getInstance(context: Context): Session =
            instance ?: Session().also { instance = it }

        /**
         * Looks the property up on every call, so an unset property gives an empty string.
         */
        fun getBaseUrl(): String =
            System.getProperty(if (sandbox) BASE_URL_SANDBOX else BASE_URL_LIVE) ?: ""

        @Synchronized
        fun switchEnv(): Boolean {
            // Returns the new state: true means sandbox is now selected, false means live.
            sandbox = !sandbox
            return sandbox
        }

        fun getAppId(): String = appId

        fun setAppId(id: String) {
            appId = id
        }

        fun getUserId(): String = user.userId

        @Synchronized
        fun setUser(userId: String) {
            user.userId = userId
        }

        @Synchronized
        fun setUserInfo(userId: String, nickName: String, avatar: String, inviteCode: String) {
            user.userId = userId
            this.nickName = nickName
            this.avatar = avatar
            this.inviteCode = inviteCode
        }

        /** The user fields the campaign page sees. */
        @Synchronized
        fun userInfo(): Map<String, Any> = linkedMapOf(
            "nickName" to nickName,
            "avatar" to avatar,
            "inviteCode" to inviteCode
        )

        @Synchronized
        fun clearUser() {
            user.reset()
            nickName = ""
            avatar = ""
            inviteCode = ""
        }
    }
}
