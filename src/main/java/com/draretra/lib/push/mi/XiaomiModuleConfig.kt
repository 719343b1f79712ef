/*
 * Module entry point: onCreate registers one new MiPush plugin with PushManager and does nothing
 * else.
 */
package com.draretra.lib.push.mi

import android.app.Application

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.core.BaseModuleConfig

class XiaomiModuleConfig : BaseModuleConfig() {

    override fun onCreate(application: Application) {
        PushManager.instance.registerPlugin(MiPush())
    }
}
