/*
 * Keeps the SDK's state (the application, the two most recent activities, the app's listeners and
 * the parameter modes) in one instance that the companion object reaches and changes. initialize
 * must run first: it fills the session and access token, registers the instance for activity
 * lifecycle callbacks and queues the "open" event on RequestQueue. Custom events, account actions
 * and campaign launches first record the calling activity, then hand a request to RequestQueue or
 * a URL to CampaignLauncher. Campaign pages read the listeners and campaignParameters back through
 * the getters.
 */
package ai.velvatro.sdk

import ai.velvatro.sdk.campaign.CampaignWebviewActivity
import ai.velvatro.sdk.request.CreateLinkRequest
import ai.velvatro.sdk.request.RequestQueue
import ai.velvatro.sdk.request.SdkEventRequest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import bridge.CampaignLauncher
import callbacks.EventCallbacks
import deeplink.DeepLinkBuilder
import device.DeviceInfo
import model.RequestData
import org.json.JSONArray
import org.json.JSONObject
import session.ClientConfig
import session.Session
import tracking.EventParams
import util.DebugLog
import kotlin.reflect.KClass

/**
 * The attribution and campaign SDK: started by initialize, it posts the start event, opens campaign
 * pages and hands the pages' messages to the app's listeners.
 */
class VelvatroSdk private constructor() : Application.ActivityLifecycleCallbacks {
    /**
     * Set only by initialize; current() tests it, and showToast and deepLinkBuilder use it as
     * their context before falling back to the current activity.
     */
    private var application: Application? = null
    /**
     * The two most recent distinct activities, kept by recordActivity and onActivityDestroyed;
     * when the current one is destroyed, the last one takes its place.
     */
    private var currentActivity: Activity? = null
    private var lastActivity: Activity? = null
    private var launchUrl: String? = null
    /**
     * Read only inside initialize, when the "open" request is built, so a callback set after
     * initialize never receives that answer.
     */
    private var eventCallback: EventCallbacks.EventCallback? = null
    private var eventListener: EventListener? = null
    private var loginListener: LoginListener? = null
    private var regListener: RegListener? = null
    private var pointListener: PointListener? = null
    private var redirectListener: RedirectListener? = null
    private var shareListener: ShareListener? = null
    private var campaignCreateListener: CampaignListener? = null
    private var campaignDestroyListener: CampaignListener? = null
    /**
     * Both modes start off and nothing in this class turns them off again; campaignParameters
     * tests idSimpleMode first, so it wins when both are set.
     */
    private var simpleParameterMode = false
    private var idSimpleMode = false

    /** This SDK once initialize has run, else null. */
    fun current(): VelvatroSdk? = if (application != null) this else null

    fun currentActivity(): Activity? = currentActivity
    fun lastActivity(): Activity? = lastActivity

    fun setLaunchUrl(url: String?) {
        launchUrl = url
    }

    fun setEventPending(pending: Boolean) {
    }

    fun listenerEventRegistrar(): EventListener? = eventListener
    fun loginListener(): LoginListener? = loginListener
    fun loginActivityClass(): KClass<out Activity>? = null
    fun regListener(): RegListener? = regListener
    fun registerActivityClass(): KClass<out Activity>? = null
    fun pointListener(): PointListener? = pointListener
    fun redirectListener(): RedirectListener? = redirectListener
    fun shareListener(): ShareListener? = shareListener
    fun campaignCreateListener(): CampaignListener? = campaignCreateListener
    fun campaignDestroyListener(): CampaignListener? = campaignDestroyListener

    /**
     * The user parameters a campaign page gets on its URL: all of them, only the user id and
     * language (simple parameter mode) or only the user id (id simple mode).
     */
    fun campaignParameters(): Map<String, String> {
        val user = Session.userInfo()
        // A linked map keeps insertion order, so the page URL gets user_id, lang, app_id,
        // nick_name, avatar, invite_code in that order. In simple parameter mode with user "u1"
        // and language "en" the map is just user_id=u1, lang=en.
        val params = linkedMapOf("user_id" to Session.getUserId())
        if (idSimpleMode) return params
        params["lang"] = CampaignControl.getLanguage()
        if (simpleParameterMode) return params
        params["app_id"] = Session.getAppId()
        params["nick_name"] = user["nickName"].toString()
        params["avatar"] = user["avatar"].toString()
        params["invite_code"] = user["inviteCode"].toString()
        return params
    }

    /** Records the activity the app works in, so that a campaign page can be started from it. */
    internal fun recordActivity(activity: Activity) {
        // The identity check keeps a repeated resume of the same activity from overwriting
        // lastActivity with itself: after A then B resume, current is B and last is A; B resuming
        // again changes nothing.
        if (currentActivity !== activity) {
            lastActivity = currentActivity
            currentActivity = activity
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) = recordActivity(activity)
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    /**
     * With current B and last A, destroying B makes A current and clears last; destroying A only
     * clears last and leaves B current.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (lastActivity === activity) lastActivity = null
        if (currentActivity === activity) {
            currentActivity = lastActivity
            lastActivity = null
        }
    }

    companion object {
        /**
         * Created eagerly with the companion, so every static call shares this one instance.
         */
        val instance = VelvatroSdk()

        fun enableLogger() {
            DebugLog.enabled = true
        }

        fun showToast(message: String) {
            // The application comes first; before initialize, the toast can only show if some
            // activity was recorded, otherwise it is just logged.
            val ctx: Context? = instance.application ?: instance.currentActivity
            if (ctx == null) {
                DebugLog.logError("No context to show the toast: $message")
                return
            }
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }

        fun switchEnv() {
            // Session.switchEnv reports whether the sandbox is now in use.
            val sandbox = Session.switchEnv()
            DebugLog.log("Environment: ${if (sandbox) "sandbox" else "live"} ${Session.getBaseUrl()}")
        }

        fun setCampaignCreateListener(listener: CampaignListener) {
            instance.campaignCreateListener = listener
        }

        fun setCampaignDestroyListener(listener: CampaignListener) {
            instance.campaignDestroyListener = listener
        }

        fun setEventCallback(callback: EventCallbacks.EventCallback) {
            instance.eventCallback = callback
        }

        fun setEventListenerCallback(listener: EventListener) {
            instance.eventListener = listener
        }

        fun setLoginListenerCallback(listener: LoginListener) {
            instance.loginListener = listener
        }

        fun setRegListenerCallback(listener: RegListener) {
            instance.regListener = listener
        }

        fun setPointListenerCallback(listener: PointListener) {
            instance.pointListener = listener
        }

        fun setRedirectListenerCallback(listener: RedirectListener) {
            instance.redirectListener = listener
        }

        fun setShareListenerCallback(listener: ShareListener) {
            instance.shareListener = listener
        }

        fun setSimpleParameterMode() {
            instance.simpleParameterMode = true
        }

        fun setIdSimpleMode() {
            instance.idSimpleMode = true
        }

        fun setPlatform(platform: String) {
            RequestData.platform = platform
        }

        /** Checks that the server settings are there before initialize. */
        fun prepare() {
            // Only logs a warning; initialize still runs with an empty base URL.
            if (Session.getBaseUrl().isEmpty()) {
                DebugLog.warn("No attribution server is set (${Session.BASE_URL_LIVE})")
            }
        }

        fun setUserInfo(userId: String, nickName: String, avatar: String, tags: Array<String>, inviteCode: String) {
            Session.setUserInfo(userId, nickName, avatar, inviteCode)
        }

        fun setUserIdAndLevel(userId: String, userLevel: String) {
            Session.setUser(userId)
        }

        /**
         * Starts the SDK: keeps the application, sets the app id and the access token (Base64 of
         * "appKey:appSecret"), tracks activities and posts the start event, whose answer goes to
         * the event callback.
         */
        fun initialize(app: Application, projectId: String, appKey: String, appSecret: String, userId: String) {
            val sdk = instance
            Session.getInstance(app)
            Session.setAppId(projectId)
            // An empty userId keeps whatever user the session already holds.
            if (userId.isNotEmpty()) Session.setUser(userId)
            // For key "k" and secret "s", the token is the Base64 of "k:s"; NO_WRAP keeps it on
            // one line.
            ClientConfig.accessToken = Base64.encodeToString("$appKey:$appSecret".toByteArray(), Base64.NO_WRAP)
            DeviceInfo.create(app)
            // The identity check keeps a second initialize with the same application from
            // registering the lifecycle callbacks twice, which would record each activity twice.
            if (sdk.application !== app) app.registerActivityLifecycleCallbacks(sdk)
            sdk.application = app
            // The start event is queued last, after the session and token are set, because
            // RequestQueue builds the request body at enqueue time.
            val request = SdkEventRequest(app, "open")
            request.setCallback(sdk.eventCallback)
            RequestQueue.enqueue(request)
        }

        fun event(activity: Activity, eventId: String): CustomEvent = CustomEvent(activity, eventId)

        /**
         * Needs a context for the request; before initialize and with no recorded activity, the
         * callback gets code -1 instead of a queued request.
         */
        fun deepLinkBuilder(): DeepLinkBuilder = DeepLinkBuilder { link, callback ->
            val ctx: Context? = instance.application ?: instance.currentActivity
            if (ctx == null) {
                callback.onFailure(-1, "The SDK is not initialized")
            } else {
                RequestQueue.enqueue(CreateLinkRequest(ctx, link, callback))
            }
        }
    }

    /** A custom event: params() adds its parameters, send() posts it. */
    class CustomEvent internal constructor(private val activity: Activity, private val eventId: String) {
        /**
         * Starts empty, so send() without params() posts the event with an empty parameter object.
         */
        private var params = EventParams()

        fun params(params: EventParams): CustomEvent {
            this.params = params
            return this
        }

        fun send() {
            // Records the activity before queueing, so a campaign page named in the reply has an
            // activity to start from.
            instance.recordActivity(activity)
            RequestQueue.enqueue(SdkEventRequest(activity, eventId, params.toJson()))
        }
    }

    /** A request made by CampaignControl or UserAccount; execute() carries it out. */
    class Action internal constructor(private val run: () -> Unit) {
        /**
         * Holds the work back: nothing is recorded, stored or sent until execute() is called.
         */
        fun execute() = run()
    }

    /** The campaign page's settings and the calls that open it. */
    object CampaignControl {
        /**
         * CampaignWebviewActivity reads these settings in onCreate, so a change only affects pages
         * opened afterwards.
         */
        private var language = ""
        private var titleSize = 16
        private var initTitle = ""
        private var nightMode = false
        private var fullScreenMode = false
        private var loadingPic: ByteArray? = null
        private var launchDelay = 0
        private var pendingUrl: String? = null
        private var orientationAll = false

        fun setLang(lang: String) {
            language = lang
        }

        fun getLanguage(): String = language

        fun setTitleSize(size: Int) {
            titleSize = size
        }

        fun titleTextSize(): Float = titleSize.toFloat()

        fun setInitTitle(title: String) {
            initTitle = title
        }

        fun initTitle(): String = initTitle

        fun setNightMode(night: Boolean) {
            nightMode = night
        }

        fun nightMode(): Boolean = nightMode

        fun setFullScreenMode(fullScreen: Boolean) {
            fullScreenMode = fullScreen
        }

        fun fullScreenMode(): Boolean = fullScreenMode

        fun setLoadingPic(picture: ByteArray) {
            loadingPic = picture
        }

        fun loadingPic(): ByteArray? = loadingPic

        /** The launch delay in seconds; below 0 a campaign is only kept pending. */
        fun setLaunchCampaignDelay(delay: Int) {
            launchDelay = delay
        }

        fun launchDelay(): Int = launchDelay

        fun setScreenOrientationAll() {
            orientationAll = true
        }

        fun screenOrientationAll(): Boolean = orientationAll

        fun useAltLayout(): Boolean = false

        fun activityNames(): Collection<String> = emptySet()

        fun setPendingUrl(url: String?) {
            pendingUrl = url
        }

        /**
         * Launching goes through CampaignLauncher with the current launch delay, taken when
         * execute() runs rather than when loadUrl is called.
         */
        fun loadUrl(activity: Activity, url: String) = Action {
            instance.recordActivity(activity)
            CampaignLauncher.scheduleLaunch(launchDelay(), url, activity)
        }

        /**
         * Runs at once instead of returning an Action, and starts the URL stored by setPendingUrl
         * with delay 0.
         */
        fun loadDelayRedirectUrl(activity: Activity) {
            instance.recordActivity(activity)
            val url = pendingUrl
            // Null and empty are both treated as no pending campaign.
            if (url.isNullOrEmpty()) {
                DebugLog.log("No pending campaign")
            } else {
                CampaignLauncher.startCampaignActivity(0, url, activity)
            }
        }

        fun openLoading() {
            // shown() is null when no campaign page is open, so these calls then do nothing.
            CampaignWebviewActivity.shown()?.showLoading(true)
        }

        fun closeLoading() {
            CampaignWebviewActivity.shown()?.showLoading(false)
        }
    }

    /** The app user's account events and code search. */
    object UserAccount {
        /**
         * Login and register differ only in the event name; the user id goes into the Session,
         * while nickname, avatar, tags and invite code are also sent as event parameters.
         */
        fun login(activity: Activity, userId: String, nickName: String, avatar: String, tags: Array<String>,
                  inviteCode: String) = userEvent(activity, "login", userId, nickName, avatar, tags, inviteCode)

        fun register(activity: Activity, userId: String, nickName: String, avatar: String, tags: Array<String>,
                     inviteCode: String) = userEvent(activity, "register", userId, nickName, avatar, tags, inviteCode)

        /**
         * The logout event is queued before Session.clearUser, and RequestQueue builds its body at
         * enqueue time, so the body still reflects the session from before logout.
         */
        fun logout(activity: Activity) = Action {
            instance.recordActivity(activity)
            RequestQueue.enqueue(SdkEventRequest(activity, "logout"))
            Session.clearUser()
        }

        fun searchCode(activity: Activity, code: String) = Action {
            instance.recordActivity(activity)
            RequestQueue.enqueue(SdkEventRequest(activity, "code_search", JSONObject().put("code", code)))
        }

        private fun userEvent(activity: Activity, event: String, userId: String, nickName: String, avatar: String,
                              tags: Array<String>, inviteCode: String) = Action {
            instance.recordActivity(activity)
            // The session is updated before the request is built, so the event body already sees
            // the new user.
            Session.setUserInfo(userId, nickName, avatar, inviteCode)
            // The tags array becomes a JSON array in the same order.
            val params = JSONObject().put("nickName", nickName).put("avatar", avatar)
                .put("tags", JSONArray(tags.toList())).put("inviteCode", inviteCode)
            RequestQueue.enqueue(SdkEventRequest(activity, event, params))
        }
    }
}
