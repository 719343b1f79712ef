/*
 * Shows a campaign page: onCreate applies CampaignControl's display settings, links the title bar
 * to the WebView, registers the six JavaScript bridges and loads the campaign URL with the SDK's
 * user parameters added. While alive, the page sits in a static slot so that CampaignControl can
 * show or hide its loading picture. The SDK's create and destroy campaign listeners are told about
 * it. Its WebViewClient stamps the load start and end times and toggles the loading picture.
 */
package ai.velvatro.sdk.campaign

import ai.velvatro.sdk.R
import ai.velvatro.sdk.VelvatroSdk
import ai.velvatro.sdk.VelvatroSdk.CampaignControl
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import bridge.EventMessageBridge
import bridge.LoginBridge
import bridge.PointBridge
import bridge.RedirectBridge
import bridge.RegisterBridge
import bridge.ShareBridge
import model.CampaignProperties
import session.SessionKeys

/**
 * The campaign page: a WebView under the campaign title bar, showing the URL it was started with.
 * The page talks to the app through JavaScript interfaces, each with postMessage(json):
 * VelvatroEvent, VelvatroLogin, VelvatroRegister, VelvatroPoint, VelvatroRedirect, VelvatroShare.
 */
class CampaignWebviewActivity : Activity() {
    companion object {
        private const val EVENT_BRIDGE = "VelvatroEvent"
        private const val LOGIN_BRIDGE = "VelvatroLogin"
        private const val REGISTER_BRIDGE = "VelvatroRegister"
        private const val POINT_BRIDGE = "VelvatroPoint"
        private const val REDIRECT_BRIDGE = "VelvatroRedirect"
        private const val SHARE_BRIDGE = "VelvatroShare"

        /**
         * Holds only the most recently created page; onDestroy clears it only if it still points
         * at that page, so an older page closing does not clear a newer one.
         */
        private var shown: CampaignWebviewActivity? = null

        /** The campaign page open now, if any. */
        fun shown(): CampaignWebviewActivity? = shown
    }

    private var campaignUrl = ""
    private var loadStartTime = 0L
    private var loadEndTime = 0L
    private lateinit var titleBar: VelvaTroCampaignLayout
    private lateinit var webView: WebView
    private lateinit var loadingView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Display settings are read once here; changing CampaignControl later does not affect a
        // page that is already open.
        if (CampaignControl.fullScreenMode()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (CampaignControl.screenOrientationAll()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        setContentView(R.layout.velvatro_campaign_activity)
        // Without the extra the campaign URL is empty, and the page URL then carries only the user
        // parameters.
        campaignUrl = intent.getStringExtra(SessionKeys.Extras.campaignUrlKey()) ?: ""
        // The non-null assertions fail at once if the layout lacks one of these views.
        titleBar = findViewById(R.id.campaignTitleBar)!!
        webView = findViewById(R.id.campaignWebView)!!
        loadingView = findViewById(R.id.campaignLoading)!!
        titleBar.setWebView(webView)
        titleBar.setTitle(CampaignControl.initTitle())
        titleBar.setBack(true)
        if (CampaignControl.nightMode()) {
            findViewById<View>(R.id.campaignRoot)!!.setBackgroundColor(Color.BLACK)
            webView.setBackgroundColor(Color.BLACK)
            titleBar.titleView.setTextColor(Color.WHITE)
        }
        // decodeByteArray gives null for bytes that are not an image; the view then has no
        // drawable, and showLoading never makes it visible.
        CampaignControl.loadingPic()?.let { bytes ->
            val picture: Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            loadingView.setImageBitmap(picture)
        }

        // JavaScript must be on for the page to call the bridges registered below.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loadStartTime = System.currentTimeMillis()
                showLoading(true)
            }

            override fun onPageFinished(view: WebView, url: String) {
                loadEndTime = System.currentTimeMillis()
                showLoading(false)
            }
        }
        webView.addJavascriptInterface(EventMessageBridge(this), EVENT_BRIDGE)
        webView.addJavascriptInterface(LoginBridge(this), LOGIN_BRIDGE)
        webView.addJavascriptInterface(RegisterBridge(this), REGISTER_BRIDGE)
        webView.addJavascriptInterface(PointBridge(this), POINT_BRIDGE)
        webView.addJavascriptInterface(RedirectBridge(this), REDIRECT_BRIDGE)
        webView.addJavascriptInterface(ShareBridge(this), SHARE_BRIDGE)
        // Set before loading and before the create listener runs, so the listener and the page's
        // first messages can already reach this page through shown().
        shown = this
        webView.loadUrl(pageUrl())
        // The listener gets the campaign URL without user parameters and the title as it stands
        // right after setTitle.
        VelvatroSdk.instance.campaignCreateListener()?.onCampaign(this, properties())
    }

    override fun onDestroy() {
        // The listener runs before shown is cleared and reads the title bar's text at this moment.
        VelvatroSdk.instance.campaignDestroyListener()?.onCampaign(this, properties())
        if (shown === this) shown = null
        super.onDestroy()
    }

    /** The campaign URL with the user parameters the SDK's parameter mode allows. */
    private fun pageUrl(): String {
        // appendQueryParameter encodes each value and keeps the existing query; a campaign URL
        // with query a=1 in id simple mode for user u1 becomes a=1&user_id=u1.
        val uri = Uri.parse(campaignUrl).buildUpon()
        for ((key, value) in VelvatroSdk.instance.campaignParameters()) {
            uri.appendQueryParameter(key, value)
        }
        return uri.build().toString()
    }

    private fun properties() = CampaignProperties(campaignUrl, titleBar.titleView.text.toString())

    fun loadStartTime(): Long = loadStartTime

    fun loadEndTime(): Long = loadEndTime

    fun campaignKey(): String = campaignUrl

    fun closeCampaign() {
        finish()
    }

    /** Shows or hides the loading picture over the page. */
    fun showLoading(show: Boolean) {
        // The picture shows only when asked and a drawable is set; otherwise the view is removed
        // from layout.
        loadingView.visibility = if (show && loadingView.drawable != null) View.VISIBLE else View.GONE
    }
}
