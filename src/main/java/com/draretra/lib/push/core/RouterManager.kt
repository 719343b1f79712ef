/*
 * Finds module setup classes listed in the app's manifest meta-data and runs each one's onCreate
 * off the main thread, then calls back on the main thread. init starts the work, and initModules
 * reads the meta-data and instantiates each listed class by name.
 */
package com.draretra.lib.push.core

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouterManager {

    companion object {
        const val TAG = "RouterManager"
        /**
         * Single shared instance, created on first access.
         */
        val instance: RouterManager by lazy { RouterManager() }
    }

    private suspend fun initModules(application: Application) {
        LogUtils.i(TAG, "initModules start")
        withContext(Dispatchers.IO) {
            val ai: ApplicationInfo = application.packageManager.getApplicationInfo(
                application.packageName, PackageManager.GET_META_DATA
            )
            // With no meta-data in the manifest, no module is created, and init still invokes the
            // callback.
            val metaData: Bundle = ai.metaData ?: return@withContext

            // Every meta-data key whose value is "ModuleConfig" names a BaseModuleConfig class to instantiate
            val keys = metaData.keySet()
            for (key in keys) {
                val value = metaData.getString(key)
                if (value != null && value == "ModuleConfig") {
                    LogUtils.i(TAG, "module:$key = $value")
                    try {
                        val moduleConfig = Class.forName(key).newInstance()
                        if (moduleConfig is BaseModuleConfig) {
                            moduleConfig.onCreate(application)
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, e)
                    }
                }
            }
        }
    }

    fun init(application: Application, callback: () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            // initModules suspends until every listed module has been tried, so the callback fires
            // only after setup.
            initModules(application)
            callback.invoke()
            LogUtils.i(TAG, "init finish")
        }
    }
}
