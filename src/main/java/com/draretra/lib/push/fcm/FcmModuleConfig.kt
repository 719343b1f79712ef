/*
 * Module setup hook whose onCreate registers a new FcmPush plugin with the shared PushManager
 * instance.
 */
package com.draretra.lib.push.fcm

import android.app.Application
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.core.BaseModuleConfig
import com.draretra.lib.push.core.LogUtils

class FcmModuleConfig : BaseModuleConfig() {
    override fun onCreate(application: Application) {
        LogUtils.i("FcmModuleConfig", "onCreate")
        PushManager.instance.registerPlugin(FcmPush())
    }
}
