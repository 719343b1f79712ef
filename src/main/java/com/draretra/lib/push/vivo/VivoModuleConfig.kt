/*
 * When the application is created, this registers a VivoPush plugin with the shared PushManager;
 * it initializes no SDK here.
 */
package com.draretra.lib.push.vivo

import android.app.Application

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.core.BaseModuleConfig

class VivoModuleConfig : BaseModuleConfig() {

    override fun onCreate(application: Application) {
        PushManager.instance.registerPlugin(VivoPush())
    }
}
