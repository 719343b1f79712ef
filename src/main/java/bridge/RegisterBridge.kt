/*
 * Handles a registration request posted from web page script and ignores the message body. When no
 * register listener is set, it opens the SDK's configured register activity; otherwise it calls
 * the listener's onRegister with the context. Unlike the login bridge, it leaves the campaign
 * screen open in both cases.
 */
package bridge

import ai.velvatro.sdk.VelvatroSdk
import ai.velvatro.sdk.campaign.CampaignWebviewActivity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import util.DebugLog

internal class RegisterBridge internal constructor(context: Context) {
    private var context: Context?

    init {
        this.context = context
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        val sdk = VelvatroSdk.instance
        val regListener = sdk.regListener()
        if (sdk.registerActivityClass() != null && regListener == null) {
            //회원가입 액티비티로 이동
            try {
                val i = Intent(context, sdk.registerActivityClass()?.java)
                if (context is CampaignWebviewActivity) {
                    //캠페인 액티비티여도 종료하지 않음
                }
                context!!.startActivity(i)
            } catch (e: Exception) {
                DebugLog.logError("An exception occurred when invoking the register activity reference.${e.message}")
            }
        }

        regListener?.let {
            it.onRegister(context)
        }
    }
}
