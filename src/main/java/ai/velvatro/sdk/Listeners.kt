package ai.velvatro.sdk

import android.app.Activity
import android.content.Context
import model.CampaignProperties
import model.ListenerEventProperties
import model.ListenerPointProperties
import model.ListenerRedirectProperties
import model.ListenerShareProperties

/** A campaign page's event message. */
fun interface EventListener {
    fun onEvent(context: Context?, properties: ListenerEventProperties)
}

/** A campaign page asks the app to sign the user in. */
fun interface LoginListener {
    fun onLogin(context: Context?)
}

/** A campaign page asks the app to register the user. */
fun interface RegListener {
    fun onRegister(context: Context?)
}

/** A campaign page reports a point (999: the page is loaded). */
fun interface PointListener {
    fun onPoint(context: Context?, properties: ListenerPointProperties)
}

/** A campaign page redirects into the app. */
fun interface RedirectListener {
    fun onRedirect(context: Context?, properties: ListenerRedirectProperties)
}

/** A campaign page asks the app to share. */
fun interface ShareListener {
    fun onShare(context: Context?, properties: ListenerShareProperties)
}

/** A campaign page was opened or closed. */
fun interface CampaignListener {
    fun onCampaign(activity: Activity, properties: CampaignProperties)
}
