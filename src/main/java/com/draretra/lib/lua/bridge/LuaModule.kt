package com.draretra.lib.lua.bridge

import android.text.TextUtils

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaMethodHandler

import com.draretra.lib.lua.bridge.module.LuaBase64Decode
import com.draretra.lib.lua.bridge.module.LuaBase64Encode
import com.draretra.lib.lua.bridge.module.LuaCacheExists
import com.draretra.lib.lua.bridge.module.LuaCacheRead
import com.draretra.lib.lua.bridge.module.LuaCacheRemove
import com.draretra.lib.lua.bridge.module.LuaCacheWrite
import com.draretra.lib.lua.bridge.module.LuaConfig
import com.draretra.lib.lua.bridge.module.LuaDataReport
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaDecryptReport
import com.draretra.lib.lua.bridge.module.LuaEncryptReport
import com.draretra.lib.lua.bridge.module.LuaEndPoint
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaHash
import com.draretra.lib.lua.bridge.module.LuaHttp
import com.draretra.lib.lua.bridge.module.LuaHttpHeadersModule
import com.draretra.lib.lua.bridge.module.LuaLog
import com.draretra.lib.lua.bridge.module.LuaReport
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.bridge.module.LuaUUID
import com.draretra.lib.lua.bridge.module.LuaUrlEncoder
import com.draretra.lib.lua.bridge.module.LuaUserInfo
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

/**
 * @describe: 用于记录Lua桥的模块和方法
 */
object LuaModule {

    const val TAG = "LuaBridge-"
    /**
     * Written only by init before modules are injected. It stays null until the first init call.
     */
    private var mTransParamConfig: JSONObject? = null
    private var mGlobalErrorListener: LuaGlobalErrorListener? = null

    /**
     * 注入Base模块
     * @param context
     */
    private fun injectBaseModule(context: LuaContext) {
        // 注入模块
        Logger.i(TAG, "injectBaseModule() 注入基础模块")
        // Each string is the name under which the handler is bound in the Lua context, and every
        // call to injectBaseModule creates new handler instances for that context.
        registerModule(context, "htmodule_base64_decode", LuaBase64Decode())
        registerModule(context, "htmodule_base64_encode", LuaBase64Encode())
        registerModule(context, "htmodule_log", LuaLog())
        registerModule(context, "htmodule_uuid", LuaUUID())
        // LuaConfig receives whatever config init stored just before. It is null if init was given
        // null.
        registerModule(context, "htmodule_config", LuaConfig(mTransParamConfig))
        // This entry goes straight to registerMethod, so it skips the extra "registerModule()" log
        // line that the other entries produce. LuaHttp is built with null here.
        registerMethod(context, "htmodule_http", LuaHttp(null))
        registerModule(context, "htmodule_cache_exists", LuaCacheExists())
        registerModule(context, "htmodule_cache_del", LuaCacheRemove())
        registerModule(context, "htmodule_cache_get", LuaCacheRead())
        registerModule(context, "htmodule_cache_set", LuaCacheWrite())
        registerModule(context, "htmodule_data_encrypt", LuaEncryptReport())
        registerModule(context, "htmodule_data_decrypt", LuaDecryptReport())
        registerModule(context, "htmodule_hash", LuaHash())
        registerModule(context, "htmodule_urlencoder", LuaUrlEncoder())
        registerModule(context, "htmodule_endpoint", LuaEndPoint())
        registerModule(context, "htmodule_user_info", LuaUserInfo())
        registerModule(context, "htmodule_http_headers", LuaHttpHeadersModule())
    }

    /**
     * 注册方法
     * @param context
     * @param name
     * @param methodHandler
     */
    private fun registerMethod(context: LuaContext, name: String, methodHandler: LuaMethodHandler): Boolean {
        // The log comes before the empty check, so even a rejected empty name shows up in the log.
        Logger.i(TAG, "registerMethod name:$name")
        try {
            // An empty name is refused without touching the context, and the method returns false.
            if (TextUtils.isEmpty(name)) return false
            context.registerMethod(name, methodHandler)
        } catch (e: Exception) {
            // Any exception thrown by the context during binding is logged and turned into false
            // instead of propagating. The callers shown here ignore the Boolean.
            Logger.e(TAG, e)
            return false
        }
        return true
    }

    /**
     * 初始化方法
     */
    @Synchronized
    fun init(app: LuaContext, transParamConfig: JSONObject?, globalErrorListener: LuaGlobalErrorListener?) {
        // Both fields are set before injection so that htmodule_config sees this call's config.
        // Because of @Synchronized, two concurrent init calls cannot interleave their field writes
        // and injections.
        mTransParamConfig = transParamConfig
        mGlobalErrorListener = globalErrorListener
        // 注入模块
        injectBaseModule(app)
    }

    /**
     * 注册数据上报
     */
    fun registerDataReportModule(context: LuaContext, reportListener: LuaDataReportListener) {
        // This does not depend on init and can be called for any context. The listener is captured
        // inside a new LuaDataReport handler.
        registerMethod(context, "htmodule_data_report", LuaDataReport(reportListener))
    }

    /**
     * 注册模块
     */
    fun registerModule(context: LuaContext, key: String, clazz: LuaMethodHandler) {
        // Delegates to registerMethod, so the same empty-name check and exception handling apply
        // here.
        Logger.i(TAG, "registerModule()  key:$key clazz:$clazz")
        registerMethod(context, key, clazz)
    }

    /**
     * 注册HTTP上报
     */
    fun registerReportHttpModule(context: LuaContext, listenerLuaReport: LuaReportHttpListener){
        Logger.i(TAG, "registerModule()")
        // Binds htmodule_report to a LuaReport that wraps the given listener. Calling this again
        // on the same context passes the name to the context once more.
        registerMethod(context, "htmodule_report", LuaReport(listenerLuaReport))
    }

    /**
     * 取消方法注册
     */
    fun unregisterMethods(context: LuaContext) {
        // Passes null as the handler when removing the htmodule_base64_decode name from the
        // context.
        context.unRegisterMethod("htmodule_base64_decode", null)
    }
}
