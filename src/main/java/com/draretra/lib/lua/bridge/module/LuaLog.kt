package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger

/**
 * htmodule_log(...): writes the arguments, separated by spaces, to the engine's log.
 */
class LuaLog : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        Logger.i("LuaBridge-", arguments?.joinToString(" ") { it.toString() } ?: "")
        return null
    }
}
