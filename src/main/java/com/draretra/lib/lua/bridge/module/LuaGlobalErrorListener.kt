package com.draretra.lib.lua.bridge.module

/**
 * Receives errors raised while the Lua engine runs a script.
 */
interface LuaGlobalErrorListener {
    fun onError(throwable: Throwable)
}
