/*
 * Returns a new random UUID as a 36-character string with hyphens on each call; arguments are
 * ignored.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import java.util.UUID

/**
 * 生成UUID
 */
class LuaUUID : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue {
        val uuid = UUID.randomUUID().toString()
        return LuaValue(uuid)
    }
}
