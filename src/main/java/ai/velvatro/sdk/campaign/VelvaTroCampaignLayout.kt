/*
 * Hosts a campaign screen. This FrameLayout inflates one of two title-bar layouts, chosen by
 * VelvatroSdk.CampaignControl, and exposes the back button and the title. It also holds a WebView
 * that is handed in later. The back button first steps back through that WebView's history, and
 * finishes the hosting Activity once no history remains, so setWebView must run before the button
 * can be tapped.
 */
package ai.velvatro.sdk.campaign

import ai.velvatro.sdk.R
import ai.velvatro.sdk.VelvatroSdk
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

class VelvaTroCampaignLayout : FrameLayout {
    lateinit var backButton: Button
    lateinit var titleView: TextView
    lateinit var webview: WebView

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if(VelvatroSdk.CampaignControl.useAltLayout()) {
            LayoutInflater.from(context).inflate(R.layout.campaign_layout_alt, this)
        } else {
            LayoutInflater.from(context).inflate(R.layout.campaign_layout, this)
        }

        // Both layout variants must define titleBack and tvTitle; the webview field is not looked
        // up here and stays unset until setWebView.
        backButton = findViewById(R.id.titleBack)!!
        titleView = findViewById(R.id.tvTitle)!!
        titleView.textSize = VelvatroSdk.CampaignControl.titleTextSize()

        backButton.setOnClickListener { handleBackClick(this, it) }
    }

    fun setBack(visible: Boolean) {
        if(!visible) {
            backButton.visibility = View.GONE
        } else {
            backButton.visibility = View.VISIBLE
        }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setWebView(webview: WebView) {
        this.webview = webview
    }

    // Navigates back inside the web view, or closes the hosting activity when there is no history
    private fun handleBackClick(layout: VelvaTroCampaignLayout, view: View) {
        if (webview.canGoBack()) {
            webview.goBack()
        } else {
            (context as Activity).finish()
        }
    }
}
