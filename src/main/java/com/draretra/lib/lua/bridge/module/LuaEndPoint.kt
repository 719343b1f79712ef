/*
 * Returns to Lua the endpoint from the environment handler that EngineSDK provides, ignoring any
 * arguments passed.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.core.EngineSDK

/**
 * lua端获取endPoint
 */
class LuaEndPoint : LuaMethodHandler{
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue {
        return LuaValue(EngineSDK.obtainEnvHandler().obtainEndPoint())
    }
}
