/*
 * Returns a Lua table for the current user and app. user_id, app_id and version are read from
 * EngineSDK's app info handler on each call, and os is fixed to "android". Arguments are ignored.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.core.EngineSDK

/**
 * 获取用户信息
 */
class LuaUserInfo : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue {
        val pairs: MutableMap<String, Any?> =
            mutableMapOf(
                "user_id" to EngineSDK.obtainAppInfoHandler().obtainUserId(),
                "app_id" to EngineSDK.obtainAppInfoHandler().obtainAppName(),
                "os" to "android",
                "version" to EngineSDK.obtainAppInfoHandler().obtainAppVersion()
            )
        return LuaValue(pairs)
    }
}
