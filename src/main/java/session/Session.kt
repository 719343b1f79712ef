package session

import android.content.Context

/**
 * The SDK's session: the server environment, the app id and the signed-in user.
 *
 * The two server environments come from the settings `attribution.baseUrl.live` and
 * `attribution.baseUrl.sandbox` (system properties); switchEnv toggles between them.
 */
class Session private constructor(private val context: Context) {
    companion object {
        const val BASE_URL_LIVE = "attribution.baseUrl.live"
        private const val BASE_URL_SANDBOX = "attribution.baseUrl.sandbox"

        @Volatile
        private var instance: Session? = null
        private var sandbox = false
        private var appId = ""
        private val user = UserSession("")
        private var userLevel = ""
        private var nickName = ""
        private var avatar = ""
        private var tags: Array<String> = arrayOf()
        private var inviteCode = ""

        @Synchronized
        fun getInstance(context: Context): Session =
            instance ?: Session(context.applicationContext ?: context).also { instance = it }

        fun getBaseUrl(): String =
            System.getProperty(if (sandbox) BASE_URL_SANDBOX else BASE_URL_LIVE) ?: ""

        @Synchronized
        fun switchEnv(): Boolean {
            sandbox = !sandbox
            return sandbox
        }

        fun getAppId(): String = appId

        fun setAppId(id: String) {
            appId = id
        }

        fun getUserId(): String = user.userId

        @Synchronized
        fun setUser(userId: String, level: String) {
            user.userId = userId
            userLevel = level
        }

        @Synchronized
        fun setUserInfo(userId: String, nickName: String, avatar: String, tags: Array<String>, inviteCode: String) {
            user.userId = userId
            this.nickName = nickName
            this.avatar = avatar
            this.tags = tags
            this.inviteCode = inviteCode
        }

        /** The user fields the server and the campaign page see. */
        @Synchronized
        fun userInfo(): Map<String, Any> = linkedMapOf(
            "userId" to user.userId,
            "userLevel" to userLevel,
            "nickName" to nickName,
            "avatar" to avatar,
            "tags" to tags.toList(),
            "inviteCode" to inviteCode
        )

        @Synchronized
        fun clearUser() {
            user.reset()
            userLevel = ""
            nickName = ""
            avatar = ""
            tags = arrayOf()
            inviteCode = ""
        }
    }
}
