/*
 * When the application is created, this initializes the Heytap push SDK and then registers an
 * OppoPush plugin with the shared PushManager.
 */
package com.draretra.lib.push.oppo

import android.app.Application

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.core.BaseModuleConfig
import com.heytap.msp.push.HeytapPushManager

class OppoModuleConfig : BaseModuleConfig() {

    override fun onCreate(application: Application) {
        HeytapPushManager.init(application, false)
        PushManager.instance.registerPlugin(OppoPush())
    }
}
