/*
 * Handles a login request posted from web page script and ignores the message body. It either
 * opens the SDK's configured login activity or calls the SDK's login listener. In both cases it
 * closes the campaign screen when the bridge's context is the campaign webview activity.
 */
package bridge

import ai.velvatro.sdk.VelvatroSdk
import ai.velvatro.sdk.campaign.CampaignWebviewActivity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import util.DebugLog

internal class LoginBridge internal constructor(context: Context) {
    private var context:Context?

    init {
        this.context = context
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        val sdk = VelvatroSdk.instance
        val loginListener = sdk.loginListener()
        // The login activity is used only when no listener is set, so the two branches never both
        // run. With neither configured, nothing happens.
        if (sdk.loginActivityClass() != null && loginListener == null) {
            //로그인 액티비티로 이동
            try {
                val i = Intent(context, sdk.loginActivityClass()?.java)
                if (context is CampaignWebviewActivity) {
                    (context as CampaignWebviewActivity).closeCampaign()
                }
                context!!.startActivity(i)
            } catch (e: Exception) {
                DebugLog.logError("An exception occurred when invoking the login activity reference.${e.message}")
            }

        }

        loginListener?.let {
            //로그인 브릿지 이벤트 실행
            it.onLogin(context)
            //캠페인 액티비티이면 종료
            if (context is CampaignWebviewActivity) {
                (context as CampaignWebviewActivity).closeCampaign()
            }
        }
    }
}
