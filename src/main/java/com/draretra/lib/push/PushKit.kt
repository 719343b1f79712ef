/*
 * Static entry points for the push module, each handing its work to the PushManager singleton or
 * to LogUtils. register stores the callback, then either requests a token at once when the module
 * is already initialised, or first runs RouterManager initialisation and requests inside its
 * block. waitPushInit branches the same way but only reports onModuleConfig and never requests.
 * unRegister clears the stored callback after the manager unregisters.
 */
package com.draretra.lib.push

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RouterManager
import com.draretra.lib.push.core.ILog

class PushKit {

    companion object {
        const val TAG = "PushKit"

        fun setLogger(logger: ILog) {
            LogUtils.setLogger(logger)
        }

        fun getSp(context: Context): SharedPreferences? {
            return PushManager.instance.initSp(context)
        }

        fun clearSp(context: Context) {
            PushManager.instance.clearSpCache(context)
        }

        fun inflatePushDataFromBundle(
            type: Byte,
            bundle: Bundle?
        ): Map<String, String> {
            return PushManager.instance.inflatePushDataFromBundle(type, bundle)
        }

        fun setAutoInitEnable(enable: Boolean) {
            PushManager.instance.setAutoInitEnable(enable)
        }

        fun register(
            application: Application,
            areaCode: String?,
            callback: IPushCallback,
        ) {
            // Set before either branch, so the manager already holds this callback when request
            // runs, whether that is immediately or after init.
            PushManager.instance.pushCallback = callback
            if (PushManager.instance.moduleInited()) {
                LogUtils.i(TAG, "register request when module inited")
                callback.onModuleConfig()
                PushManager.instance.request(application.applicationContext, areaCode)
            } else {
                LogUtils.i(TAG, "register init module")
                // The request is deferred into the block handed to init; in both branches
                // onModuleConfig comes before request.
                RouterManager.instance.init(application) {
                    LogUtils.i(TAG, "register request when module inited 1")
                    callback.onModuleConfig()
                    PushManager.instance.request(application.applicationContext, areaCode)
                }
            }
        }

        fun waitPushInit(
            application: Application,
            callback: IPushCallback,
        ) {
            if (PushManager.instance.moduleInited()) {
                LogUtils.i(TAG, "waitPushInit request when module inited")
                callback.onModuleConfig()
            } else {
                // 只init不请求
                RouterManager.instance.init(application) {
                    callback.onModuleConfig()
                }
            }
        }

        fun unRegister(context: Context) {
            PushManager.instance.unRegister(context)
            // Cleared only after the manager's unRegister, so the callback is still set while the
            // manager unregisters.
            PushManager.instance.pushCallback = null
        }
    }

}
