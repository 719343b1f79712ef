/*
 * Module entry point: when onCreate runs with the Application, it logs and registers one new
 * HWPush plugin with PushManager.
 */
package com.draretra.lib.push.hw

import android.app.Application

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.core.BaseModuleConfig
import com.draretra.lib.push.core.LogUtils

class HWModuleConfig : BaseModuleConfig() {

    override fun onCreate(application: Application) {
        LogUtils.i("HWModuleConfig", "onCreate")
        PushManager.instance.registerPlugin(HWPush())
    }
}
