/*
 * Keeps one process-wide bridge that owns a single lazily created LuaContext and forwards script
 * runs, method calls, config lookups and module registration to the helper objects in the bridge
 * package. init sets the shared context up once: it starts the safe executor, registers modules,
 * prepares the call helper, installs an error hook and runs an optional startup script. onDestroy
 * clears the flag, unregisters methods and destroys the executor, so a later init repeats the
 * setup on the same context.
 */
package com.draretra.lib.lua

import android.app.Application

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.LuaModule
import com.draretra.lib.lua.bridge.LuaSafeExecutor
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

/**
 * Only getInstance creates an instance, and it keeps the first Application it is given.
 */
class LuaBridge private constructor(private var app: Application) {

    @Volatile
    private var init: Boolean = false

    companion object {

        private const val TAG = "LuaBridge-"

        @Volatile
        private var INSTANCE: LuaBridge? = null

        fun getInstance(app: Application): LuaBridge {
            // The second check inside the lock stops two racing threads from both creating an
            // instance; later callers' app arguments are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LuaBridge(app).also { INSTANCE = it }
            }
        }

        fun obtainInstance(): LuaBridge? {
            // Null until getInstance has run once.
            return INSTANCE
        }
    }

    private val luaContext: LuaContext by lazy {
        // Created on first access by any method, even before init.
        LuaContext.create(app)
    }


    fun executeMethod(method: String, vararg args: Any?): LuaValue? {
        return LuaCallMethod.executeMethod(luaContext, method, *args)
    }

    /**
     * 执行脚本
     */
    fun executeScript(script: String): LuaValue? {
        Logger.i(TAG, "LuaBridge#executeScript()")
        return LuaCallMethod.executeScript(luaContext, script)
    }

    fun getConfigForAzure(): TransAzureConfig? {
        return LuaCallMethod.obtainAzureEndPoint(luaContext)
    }

    fun init(
        transParamConfig: JSONObject?,
        scriptContent: String?,
        kvCacheModel: KVCacheModel?,
        globalErrorListener: LuaGlobalErrorListener?
    ) {
        Logger.i(TAG, "LuaBridge#init() app:$app transParamConfig:$transParamConfig")
        if (!init) {
            // 初始化安全执行器
            LuaSafeExecutor.initialize()
            
            // Modules are registered before the startup script runs so the script can call them.
            LuaModule.init(luaContext, transParamConfig, globalErrorListener)
            LuaCallMethod.init(app, kvCacheModel, globalErrorListener)
            luaContext.onException {
                Logger.w(TAG, "lua error:$it")
                // The listener may be null, in which case the error is only logged.
                globalErrorListener?.onError(Throwable(it))
            }
            scriptContent?.let {
                executeScript(it)
            }
            init = true
            Logger.i(TAG, "LuaBridge initialized with safe executor")
        }
    }

    /**
     * 获取LuaContext
     */
    fun obtainLuaContext(): LuaContext {
        return luaContext
    }


    fun onDestroy() {
        this.init = false
        Logger.i(TAG, "LuaBridge#onDestroy() init = $init")
        // The context itself stays alive for reuse.
        LuaModule.unregisterMethods(luaContext)
        // 销毁安全执行器
        LuaSafeExecutor.destroy()
    }

    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        LuaModule.registerDataReportModule(luaContext, dataReportListener)
    }

    fun registerModule(module: String, clazz: LuaMethodHandler) {
        LuaModule.registerModule(luaContext, module, clazz)
    }

    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        LuaModule.registerReportHttpModule(luaContext, listenerLuaReport)
    }

}
