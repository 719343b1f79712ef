/*
 * Bridges Dart code in a Flutter app to the Android attribution SDK. onMethodCall dispatches each
 * call by name to a private handler, which reads its map arguments, and then answers success(null)
 * at once. Results the SDK produces later go back to Dart as separate ...CB calls, posted to the
 * main looper. login, register, setAppUser and setAppUserInfo store the user profile that
 * autoInstance passes to the SDK, so profile calls made first seed initialization. Handlers that
 * need an activity use the one from the plugin lifecycle, while listener callbacks keep the
 * campaign's activity for closeCampaignPage.
 */
package attribution

import ai.velvatro.sdk.VelvatroSdk as AttributionSdk
import ai.velvatro.sdk.VelvatroSdk.CampaignControl
import ai.velvatro.sdk.VelvatroSdk.UserAccount
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import callbacks.EventCallbacks
import deeplink.DeepLinkBuilder
import deeplink.DeepLinkResponse
import deeplink.LinkDataBuilder
import deeplink.ShareBuilder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import model.EventResponse
import org.json.JSONObject
import tracking.EventParams
import util.DebugLog

/**
 * Owns both channels, handles every method call, tracks the host activity and acts as the stream
 * handler for the event channel. Its mutable fields are written from method handlers, from
 * lifecycle callbacks or from runnables posted to the main looper.
 */
class AttributionPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, Application.ActivityLifecycleCallbacks, EventChannel.StreamHandler {
    /**
     * Must match the channel name on the Dart side; the event channel name is derived from it as
     * "flutter_velvatro_attribution/event".
     */
    private val channelName = "flutter_velvatro_attribution"
    private val eventChannelName = "$channelName/event"
    /**
     * lateinit, set in onAttachedToEngine. Listeners are only registered through method calls, and
     * those arrive on this channel after it is set, so every ...CB delivery finds it initialized.
     */
    private lateinit var methodChannel : MethodChannel
    /**
     * Nullable because it is created in onAttachedToEngine; the !! there comes right after the
     * assignment.
     */
    private var eventChannel: EventChannel? = null
    /**
     * The engine's application context. autoInstance casts it to Application for the SDK's
     * initialize.
     */
    private lateinit var context: Context
    /**
     * Replaced on reattach after a configuration change, so handlers read the field each time
     * instead of caching the activity.
     */
    private lateinit var activity: Activity

    /**
     * Set only by autoInstance, after initialize returns. It blocks a second initialization and
     * decides whether setAppUser and setAppUserInfo forward to the SDK or only store their values.
     */
    private var initialized: Boolean = false
    /**
     * Read only in onAttachedToEngine, so a change made after the engine attaches does not reach
     * PluginLog in this code.
     */
    var debugMode: Boolean = true

    /**
     * Assigned by onListen when Dart subscribes to the event channel.
     */
    private var eventSink: EventSink? = null

    /**
     * The activity from the most recent event, point, redirect or share listener callback whose
     * context cast succeeded. closeCampaignPage finishes it and resets it to null, so a second
     * close does nothing.
     */
    private var listenerActivity: Activity? = null

    /**
     * Cached profile shared by login, register, setAppUser, setAppUserInfo and autoInstance. A
     * missing or null argument stores an empty string (an empty list for tags) and overwrites the
     * previous value. userLevel is written only by setAppUser.
     */
    private var userId: String = ""
    private var userLevel: String = ""
    private var nickName: String = ""
    private var avatar: String = ""
    private var tags: List<String> = listOf()
    private var inviteCode: String = ""


    /**
     * Creates both channels on the engine's messenger and makes this object their handler, then
     * captures the application context and pushes debugMode to PluginLog.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, channelName)
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, eventChannelName)
        eventChannel!!.setStreamHandler(this)
        this.context = flutterPluginBinding.applicationContext
        PluginLog.setDebugMode(debugMode)
    }
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // enableLogger is called before every dispatch, not only for the enableLogger method.
        AttributionSdk.enableLogger()
        DebugLog.log("call.method:" + call.method)
        // Every recognized name falls through to the single result.success(null) below, so Dart's
        // future completes with null once the handler returns, and data produced later comes
        // through ...CB calls. A handler that throws, such as the IllegalArgumentException for
        // non-map arguments, leaves before result.success runs, and Flutter's channel reports that
        // runtime exception to Dart as an error.
        when (call.method) {
            "withCampaignCreateCallback" -> {
                withCampaignCreateCallback()
            }
            "withCampaignDestroyCallback" -> {
                withCampaignDestroyCallback()
            }
            "switchEnv" -> {
                switchEnv()
            }
            "withEventCallback" -> {
                withEventCallback()
            }
            "withEventListenerCallback" -> {
                withEventListenerCallback()
            }
            "withLoginListenerCallback" -> {
                withLoginListenerCallback()
            }
            "withRegListenerCallback" -> {
                withRegListenerCallback()
            }
            "withRedirectListenerCallback" -> {
                withRedirectListenerCallback()
            }
            "withShareListenerCallback" -> {
                withShareListenerCallback()
            }
            "withPointListenerCallback" -> {
                withPointListenerCallback()
            }
            "setLang" -> {
                setLang(call)
            }
            "setTitleSize" -> {
                setTitleSize(call)
            }
            "setInitTitle" -> {
                setInitTitle(call)
            }
            "setNightMode" -> {
                setNightMode(call)
            }
            "setSimpleParameterMode" -> {
                setSimpleParameterMode()
            }
            "setIdSimpleMode" -> {
                setIdSimpleMode()
            }
            "setLaunchCampaignDelay" -> {
                setLaunchCampaignDelay(call)
            }
            "setFullScreenMode" -> {
                setFullScreenMode(call)
            }
            "setLoadingPic" -> {
                setLoadingPic(call)
            }
            "loadUrl" -> {
                loadUrl(call)
            }
            "autoInstance" -> {
                autoInstance(call)
            }
            "openLoading" -> {
                openLoading()
            }
            "closeLoading" -> {
                closeLoading()
            }
            "loadDelayRedirectUrl" -> {
                loadDelayRedirectUrl()
            }
            "closeCampaignPage" -> {
                closeCampaignPage()
            }
            "setScreenOrientationAll" -> {
                setScreenOrientationAll()
            }
            "login" -> {
                login(call)
            }
            "logout" -> {
                logout()
            }
            "register" -> {
                register(call)
            }
            "setAppUser" -> {
                setAppUser(call)
            }
            "setAppUserInfo" -> {
                setAppUserInfo(call)
            }
            "codeSearch" -> {
                codeSearch(call)
            }
            "customEvent" -> {
                customEvent(call)
            }
            "createDeepLink" -> {
                createDeepLink(call)
            }
            "showToast" -> {
                showToast(call)
            }
            "enableLogger" -> {
                AttributionSdk.enableLogger()
            }
            else -> return result.notImplemented()
        }
        // Reached only for recognized names; unknown names already returned notImplemented.
        result.success(null)
    }

    private fun showToast(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            // The is-check above guarantees a non-null map, so the !! cannot fail here. Every
            // map-reading handler below repeats this pattern.
            val args = call.arguments<Map<*, *>>()
            // A missing or null message becomes an empty string, which is still passed to the SDK.
            val msg = args!!["message"] as String? ?: ""
            AttributionSdk.showToast(msg)
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    /**
     * Takes no arguments; anything Dart sends with the call is ignored.
     */
    private fun switchEnv() {
        AttributionSdk.switchEnv()
    }

    /**
     * Registers the SDK's campaign-create listener. Each time it fires, prop.toMap() is sent to
     * Dart as withCampaignCreateCallbackCB.
     */
    private fun withCampaignCreateCallback() {
        AttributionSdk.setCampaignCreateListener { context, prop ->
            Handler(Looper.getMainLooper()).post {
                // Runs on the main thread through the post above, which Flutter requires for
                // invokeMethod, whatever thread the SDK calls the listener on. An exception from
                // toMap or delivery is logged here and does not propagate to the SDK.
                try {
                    methodChannel.invokeMethod("withCampaignCreateCallbackCB", prop.toMap())
                } catch (e: Exception) {
                    PluginLog.log("Exception:$e")
                }
            }
        }
    }

    /**
     * Same flow as the create callback, for campaign-destroy events, delivered as
     * withCampaignDestroyCallbackCB. The activity parameter is not used.
     */
    private fun withCampaignDestroyCallback() {
        AttributionSdk.setCampaignDestroyListener { activity, prop ->
            Handler(Looper.getMainLooper()).post {
                try {
                    methodChannel.invokeMethod("withCampaignDestroyCallbackCB", prop.toMap())
                } catch (e: Exception) {
                    PluginLog.log("Exception:$e")
                }
            }
        }
    }

    /**
     * Registers an event callback that flattens a success response into nested maps and sends them
     * as withEventCallbackCB. The maps are built on the thread the SDK calls from; only the
     * delivery is posted.
     */
    private fun withEventCallback() {
        AttributionSdk.setEventCallback(object : EventCallbacks.EventCallback {
            override fun onSuccess(response: EventResponse) {
                // LinkedHashMap keeps the SDK's iteration order. Null keys and values become empty
                // strings, so a null key and an empty-string key collide and the later entry wins:
                // entries (null→"a") then (""→"b") leave {""→"b"}.
                val linkData: MutableMap<String, String> = LinkedHashMap()
                val iterator = response.linkData.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    val key = item.key ?: ""
                    val value = item.value ?: ""
                    linkData[key] = value
                }
                // start, end and status are sent as their toString() forms, so Dart receives
                // strings for them whatever their Kotlin types are.
                val campaignData = mapOf(
                        "campaignId" to response.campaign.campaignId,
                        "title" to response.campaign.title,
                        "start" to response.campaign.start.toString(),
                        "end" to response.campaign.end.toString(),
                        "status" to response.campaign.status.toString()
                )
                val fromUser = mapOf(
                        "userId" to response.fromUser.userId,
                        "inviteCode" to response.fromUser.inviteCode
                )
                // Top-level payload. linkData, campaignData and fromUser nest as maps, which the
                // standard message codec delivers as Dart maps.
                val dataMap = mapOf(
                        "linkHashId" to response.linkHashId,
                        "blackBox" to response.blackBox,
                        "deviceStatus" to response.deviceStatus,
                        "linkData" to linkData,
                        "campaignData" to campaignData,
                        "fromUser" to fromUser
                )
                Handler(Looper.getMainLooper()).post {
                    try {
                        methodChannel.invokeMethod("withEventCallbackCB", dataMap)
                    } catch (e: Exception) {
                        PluginLog.log("Exception: $e")
                    }
                }
            }

            override fun onFailure(code: Int, msg: String) {}
        })
    }

    /**
     * The payload is built before posting, so getAdditionalParam() is read when the SDK fires the
     * listener, not when Dart receives the event.
     */
    private fun withEventListenerCallback() {
        AttributionSdk.setEventListenerCallback { context, prop ->
            val dataMap = mapOf(
                    "arguments" to prop.arguments,
                    "scheme" to prop.scheme,
                    "campaignUrl" to prop.campaignUrl,
                    "additionalParam" to prop.getAdditionalParam()
            )
            Handler(Looper.getMainLooper()).post {
                try {
                    // The cast runs before invokeMethod, so if context is not an Activity the
                    // exception is logged and Dart gets no callback.
                    listenerActivity = context as Activity
                    methodChannel.invokeMethod("withEventListenerCallbackCB", dataMap)
                } catch (e: Exception) {
                    PluginLog.log("Exception: $e")
                }
            }
        }
    }

    /**
     * Sends withLoginListenerCallbackCB with an empty-string argument and waits for Dart's reply.
     * Only the exact string "defined" finishes the activity the SDK passed as context. Any other
     * reply, an error or notImplemented leaves that activity open.
     */
    private fun withLoginListenerCallback() {
        AttributionSdk.setLoginListenerCallback { context ->
            Handler(Looper.getMainLooper()).post {
                try {
                    methodChannel.invokeMethod("withLoginListenerCallbackCB", "", object : Result {
                        override fun success(result: Any?) {
                            // Kotlin == on Any? uses equals, so null or any non-string reply never
                            // matches.
                            if (result == "defined") {
                                (context as Activity).finish()
                            }
                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                        override fun notImplemented() {}
                    })
                } catch (e: Exception) {
                    PluginLog.log("Exception: $e")
                }
            }
        }
    }

    /**
     * Same pattern as the event listener: getPosition() is read when the payload is built, and the
     * context is saved in listenerActivity just before delivery.
     */
    private fun withPointListenerCallback() {
        AttributionSdk.setPointListenerCallback { context, prop ->
            val propMap = mapOf(
                    "campaignTitle" to prop.campaignTitle,
                    "campaignLang" to prop.campaignLang,
                    "campaignUrl" to prop.campaignUrl,
                    "user" to prop.user,
                    "position" to prop.getPosition()
            )
            Handler(Looper.getMainLooper()).post {
                try {
                    // A context that is not an Activity throws here, before invokeMethod. The
                    // event is then logged and not delivered, and listenerActivity keeps its
                    // previous value.
                    listenerActivity = context as Activity
                    methodChannel.invokeMethod("withPointListenerCallbackCB", propMap)
                } catch (e: Exception) {
                    PluginLog.log("Exception: $e")
                }
            }
        }
    }

    /**
     * Mirrors the login listener for registration. Only a Dart reply of exactly "defined" finishes
     * the context activity.
     */
    private fun withRegListenerCallback() {
        AttributionSdk.setRegListenerCallback { context ->
            Handler(Looper.getMainLooper()).post {
                try {
                    methodChannel.invokeMethod("withRegListenerCallbackCB", "", object : Result {
                        override fun success(result: Any?) {
                            if (result == "defined") {
                                (context as Activity).finish()
                            }
                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                        override fun notImplemented() {}
                    })
                } catch (e: Exception) {
                    PluginLog.log("Exception: $e")
                }
            }
        }
    }

    /**
     * getRedirectData() is called twice, once for the key/value pairs and once for the reward
     * title. A null result gives an empty kvData and an empty rewardTitle.
     */
    private fun withRedirectListenerCallback() {
        AttributionSdk.setRedirectListenerCallback { context, prop ->
            val kvData: MutableMap<String, String> = LinkedHashMap()
            // kvData is empty when there is no redirect data or no key/value data.
            val iterator = prop.getRedirectData()?.getKeyValueData().orEmpty().iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                // Null keys or values become empty strings, so entries collapse the same way as
                // linkData in withEventCallback.
                val key = item.key ?: ""
                val value = item.value ?: ""
                kvData[key] = value
            }
            val rewardTitle = prop.getRedirectData()?.getRewardTitle() ?: ""
            val dataMap = mapOf(
                    "campaignId" to prop.campaignId,
                    "campaignTitle" to prop.campaignTitle,
                    "campaignLang" to prop.campaignLang,
                    "campaignUrl" to prop.campaignUrl,
                    "user" to prop.user,
                    "type" to prop.type,
                    "transId" to prop.transId,
                    "appUrl" to prop.appUrl,
                    "rewardTitle" to rewardTitle,
                    "kvData" to kvData
            )
            Handler(Looper.getMainLooper()).post {
                try {
                    listenerActivity = context as Activity
                    methodChannel.invokeMethod("withRedirectListenerCallbackCB", dataMap)
                } catch (e: Exception) {
                    PluginLog.log("Exception: $e")
                }
            }
        }
    }

    /**
     * Copies six share fields into the payload with no defaults applied; a null field reaches Dart
     * as null.
     */
    private fun withShareListenerCallback() {
        AttributionSdk.setShareListenerCallback { context, prop ->
            val propMap = mapOf(
                    "campaignId" to prop.campaignId,
                    "targetScheme" to prop.targetScheme,
                    "noInstallPrompt" to prop.noInstallPrompt,
                    "shareLink" to prop.shareLink,
                    "shareText" to prop.shareText,
                    "sharingText" to prop.sharingText
            )
            Handler(Looper.getMainLooper()).post {
                try {
                    listenerActivity = context as Activity
                    methodChannel.invokeMethod("withShareListenerCallbackCB", propMap)
                } catch (e: Exception) {
                    PluginLog.log("Exception: $e")
                }
            }
        }
    }

    private fun setLang(call: MethodCall) {

        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // A missing or null lang passes an empty string to CampaignControl. A non-string value
            // makes the cast throw ClassCastException.
            val lang = args!!["lang"] as String? ?: ""
            CampaignControl.setLang(lang)
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun setTitleSize(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // A missing or null titleSize defaults to 16. Over the standard codec, Dart ints that
            // fit in 32 bits arrive as Int; a larger one arrives as Long and the cast throws.
            val titleSize = args!!["titleSize"] as Int? ?: 16
            CampaignControl.setTitleSize(titleSize)
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun setInitTitle(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // A missing or null title becomes an empty string.
            val title = args!!["title"] as String? ?: ""
            CampaignControl.setInitTitle(title)
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun setNightMode(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // A missing or null nightMode defaults to false.
            val nightMode = args!!["nightMode"] as Boolean? ?: false
            CampaignControl.setNightMode(nightMode)
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    /**
     * Forwards with no arguments; setIdSimpleMode below does the same.
     */
    private fun setSimpleParameterMode() {
        AttributionSdk.setSimpleParameterMode()
    }

    private fun setIdSimpleMode() {
        AttributionSdk.setIdSimpleMode()
    }

    private fun setLaunchCampaignDelay(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // A missing or null delayTime defaults to 0. The same Int-versus-Long rule as
            // titleSize applies.
            val delayTime = args!!["delayTime"] as Int? ?: 0
            CampaignControl.setLaunchCampaignDelay(delayTime)
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun setFullScreenMode(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // A missing or null fullscreen defaults to false.
            val fullscreen = args!!["fullscreen"] as Boolean? ?: false
            CampaignControl.setFullScreenMode(fullscreen)
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun setLoadingPic(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // A Dart Uint8List arrives as ByteArray. If the key is missing or null, the SDK is not
            // called at all, while the other setters fall back to defaults.
            val loadingPicData = args!!["loadingPicData"] as ByteArray?
            loadingPicData?.let { CampaignControl.setLoadingPic(it) }
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun loadUrl(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // A missing url becomes an empty string, which execute() still sends with the current
            // activity.
            val url = args!!["url"] as String? ?: ""
            // activity is lateinit and is first set in onAttachedToActivity; calling this earlier
            // throws UninitializedPropertyAccessException. The same holds for every handler that
            // uses activity.
            CampaignControl.loadUrl(activity, url).execute()
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    /**
     * Initializes the SDK at most once per plugin instance. Later calls are ignored, even with
     * different keys, and still get success(null). Inside apply, the order is platform tag,
     * prepare, cached profile, then initialize with the cached userId, so profile calls made
     * before this one give the values the SDK starts with.
     */
    private fun autoInstance(call: MethodCall) {
        if (!initialized) {
            if (call.arguments is Map<*, *>) {
                val args = call.arguments<Map<*, *>>()
                // The key is spelled projectID. Missing or null credentials become empty strings.
                val projectId = args!!["projectID"] as String? ?: ""
                val appKey = args["appKey"] as String? ?: ""
                val appSecret = args["appSecret"] as String? ?: ""
                AttributionSdk.apply {
                    setPlatform("flutter")
                    prepare()
                    setUserInfo(
                        userId,
                        nickName,
                        avatar,
                        tags.toTypedArray(),
                        inviteCode
                    )
                    // The cast relies on the binding's applicationContext being the Application
                    // instance, which is the normal case on Android.
                    initialize(
                        context as Application,
                        projectId,
                        appKey,
                        appSecret,
                        userId
                    )
                }
                // Set only after initialize returns. If anything above throws, the flag stays
                // false and a later call tries again.
                initialized = true
            } else {
                throw IllegalArgumentException("Map argument expected")
            }
        }
    }

    private fun openLoading() {
        CampaignControl.openLoading()
    }

    private fun closeLoading() {
        CampaignControl.closeLoading()
    }

    /**
     * Uses the current host activity, not listenerActivity.
     */
    private fun loadDelayRedirectUrl() {
        CampaignControl.loadDelayRedirectUrl(activity)
    }

    private fun closeCampaignPage() {
        // Finishes the activity saved by the last listener callback and forgets it. When none is
        // saved, the call does nothing but still returns success.
        listenerActivity?.let {
            it.finish()
            listenerActivity = null
        }
    }

    private fun setScreenOrientationAll() {
        CampaignControl.setScreenOrientationAll()
    }

    private fun login(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            // Overwrites every cached profile field except userLevel, so a later autoInstance uses
            // these values.
            userId = args!!["userId"] as String? ?: ""
            nickName = args["nickName"] as String? ?: ""
            avatar = args["avatar"] as String? ?: ""
            inviteCode = args["inviteCode"] as String? ?: ""
            tags = args["tags"] as List<String>? ?: listOf()
            // Unlike setAppUserInfo, this SDK call runs whether or not autoInstance has run.
            UserAccount.login(
                activity,
                userId,
                nickName,
                avatar,
                tags.toTypedArray(),
                inviteCode
            ).execute()
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun logout() {
        UserAccount.logout(activity).execute()
    }

    /**
     * Same caching and SDK flow as login, through UserAccount.register.
     */
    private fun register(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            userId = args!!["userId"] as String? ?: ""
            nickName = args["nickName"] as String? ?: ""
            avatar = args["avatar"] as String? ?: ""
            inviteCode = args["inviteCode"] as String? ?: ""
            tags = args["tags"] as List<String>? ?: listOf()
            UserAccount.register(
                activity,
                userId,
                nickName,
                avatar,
                tags.toTypedArray(),
                inviteCode
            ).execute()
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun setAppUser(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            userId = args!!["userId"] as String? ?: ""
            userLevel = args["userLevel"] as String? ?: ""
            // userId and userLevel are always stored but are forwarded only after autoInstance.
            // Before that, userId still reaches initialize, while userLevel is only kept.
            if (initialized) {
                AttributionSdk.setUserIdAndLevel(
                    userId,
                    userLevel
                )
            }
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun setAppUserInfo(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            userId = args!!["userId"] as String? ?: ""
            nickName = args["nickName"] as String? ?: ""
            avatar = args["avatar"] as String? ?: ""
            inviteCode = args["inviteCode"] as String? ?: ""
            tags = args["tags"] as List<String>? ?: listOf()
            // Before initialization the values are only cached and reach the SDK through
            // autoInstance's setUserInfo; after it they are forwarded at once.
            if (initialized) {
                AttributionSdk.setUserInfo(
                    userId,
                    nickName,
                    avatar,
                    tags.toTypedArray(),
                    inviteCode
                )
            }
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun codeSearch(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            val code = args!!["code"] as String? ?: ""
            // The code is logged before the search runs against the current host activity.
            PluginLog.log("codeSearch:$code")
            UserAccount.searchCode(activity, code).execute()
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    private fun customEvent(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            val eventId = args!!["eventId"] as String? ?: ""
            // A missing eventKeyValue sends the event with no params. Entries are copied one by
            // one into EventParams in the map's iteration order.
            val paramsMap = args["eventKeyValue"] as Map<String, String>? ?: mapOf()
            val params = EventParams()
            for ((key, value) in paramsMap) {
                params.put(key, value)
            }
            AttributionSdk.event(activity, eventId)
                .params(params)
                .send()
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    /**
     * properties is a JSON string; an empty or missing one skips building entirely. Each top-level
     * key is optional, but a nested object that is present must have all its listed fields:
     * getBoolean and getString throw JSONException for an absent one, which leaves this handler
     * before createDeepLink is called. The link comes back later as withCreateDeepLinkCB, after
     * Dart already got success(null).
     */
    private fun createDeepLink(call: MethodCall) {
        if (call.arguments is Map<*, *>) {
            val args = call.arguments<Map<*, *>>()
            val properties = args!!["properties"] as String? ?: ""
            if (properties.isNotEmpty()) {
                val map = JSONObject(properties)
                val builder = AttributionSdk.deepLinkBuilder()
                if (map.has("templateId")) {
                    builder.setTemplateId(map.getString("templateId"))
                }
                if (map.has("title")) {
                    builder.setTitle(map.getString("title"))
                }
                if (map.has("tags")) {
                    val tagsList = arrayListOf<String>()
                    val jsonArray = map.getJSONArray("tags")
                    // Each element is read with getString, so ["a","b"] becomes arrayOf("a","b")
                    // in array order.
                    for (i in 0 until jsonArray.length()) {
                        tagsList.add(jsonArray.getString(i))
                    }
                    builder.setTags(tagsList.toTypedArray())
                }
                if (map.has("userId")) {
                    builder.setUserId(map.getString("userId"))
                }
                if (map.has("linkData")) {
                    val linkDataObj = map.getJSONObject("linkData")
                    val linkData = LinkDataBuilder()
                    val keysItr = linkDataObj.keys()
                    while (keysItr.hasNext()) {
                        val key = keysItr.next()
                        // Values of any JSON type are stored as their toString() form: {"n": 3,
                        // "ok": true} gives "3" and "true", and a nested object becomes its JSON
                        // text.
                        linkData.put(key, linkDataObj.get(key).toString())
                    }
                    builder.setLinkData(linkData)
                }
                // The Android and iOS redirect objects both require useLand and redirectUrl.
                if (map.has("androidRedirectObj")) {
                    val androidRedirectObj = map.getJSONObject("androidRedirectObj")
                    val useLand = androidRedirectObj.getBoolean("useLand")
                    val redirectUrl = androidRedirectObj.getString("redirectUrl")
                    builder.setAndroidRedirect(useLand, redirectUrl)
                }
                if (map.has("iOSRedirectObj")) {
                    val iOSRedirectObj = map.getJSONObject("iOSRedirectObj")
                    val useLand = iOSRedirectObj.getBoolean("useLand")
                    val redirectUrl = iOSRedirectObj.getString("redirectUrl")
                    builder.setIosRedirect(useLand, redirectUrl)
                }
                if (map.has("webRedirectObj")) {
                    val webRedirectObj = map.getJSONObject("webRedirectObj")
                    // All three web fields are required once webRedirectObj is present.
                    val webFirst = webRedirectObj.getBoolean("webFirst")
                    val pcCustomUrl = webRedirectObj.getString("pcCustomUrl")
                    val h5CustomUrl = webRedirectObj.getString("h5CustomUrl")
                    builder.setWebRedirect(webFirst, pcCustomUrl, h5CustomUrl)
                }
                if (map.has("defaultRedirectUrl")) {
                    builder.setDefaultRedirectUrl(map.getString("defaultRedirectUrl"))
                }
                if (map.has("shareObj")) {
                    // title, desc and displayUrl are all required. displayUrl is chained onto the
                    // ShareBuilder inside the setShare call.
                    val shareObj = map.getJSONObject("shareObj")
                    val title = shareObj.getString("title")
                    val desc = shareObj.getString("desc")
                    val displayUrl = shareObj.getString("displayUrl")
                    val share = ShareBuilder()
                            .title(title)
                            .description(desc)
                    builder.setShare(share.displayUrl(displayUrl))
                }
                // On success, three response fields are mapped and their delivery is posted to the
                // main looper, as with the listeners.
                builder.createDeepLink(object : DeepLinkBuilder.DeepLinkCallback {
                    override fun onSuccess(response: DeepLinkResponse) {
                        val dataMap = mapOf(
                                "linkTemplate" to response.linkTemplate,
                                "linkUrl" to response.linkUrl,
                                "shortHash" to response.shortHash
                        )
                        Handler(Looper.getMainLooper()).post {
                            try {
                                methodChannel.invokeMethod("withCreateDeepLinkCB", dataMap)
                            } catch (e: Exception) {
                                PluginLog.log("Exception:$e")
                            }
                        }
                    }

                    override fun onFailure(code: Int, msg: String) {}
                })
            }
        } else {
            throw IllegalArgumentException("Map argument expected")
        }
    }

    /**
     * Only the method handler is cleared, so Dart calls made after detachment no longer reach this
     * instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * This activity is the one passed to loadUrl, login, logout, register, codeSearch, customEvent
     * and loadDelayRedirectUrl; a configuration change replaces it. Lifecycle callbacks are
     * registered on every attach and unregistered on detach.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * activity may have been replaced on reattach, but its application is the same object the
     * callbacks were registered on at attach.
     */
    override fun onDetachedFromActivity() {
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }
    /**
     * Nothing is unregistered here, so the lifecycle callbacks stay registered through the
     * configuration change, and reattach only swaps the activity without registering again.
     */
    override fun onDetachedFromActivityForConfigChanges() {}
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {} //Activity销毁时调

    /**
     * Stores the sink that Dart's subscription provides; a later onListen replaces it.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        eventSink = events
    }
    override fun onCancel(arguments: Any?) {}
}
