/*
 * Ignores its arguments and returns the map CommonHeaders.obtainHeaders builds, wrapped as a Lua
 * value, on each call.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.core.CommonHeaders

class LuaHttpHeadersModule : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue {
        return LuaValue(CommonHeaders.obtainHeaders())
    }
}
