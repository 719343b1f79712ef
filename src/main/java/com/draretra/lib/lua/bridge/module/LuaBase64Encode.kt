/*
 * Encodes the first argument's text as UTF-8 bytes and then as Base64 with NO_WRAP, so the result
 * has no line breaks. It gives Lua two results, the Base64 and nil, or "" and an error message.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

/**
 * htmodule_base64_encode(text): returns the Base64 of the text's UTF-8 bytes (no line breaks) and
 * nil, or "" and an error message.
 */
class LuaBase64Encode : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue {
        val luaTuple = LuaTuple()
        // An empty or missing argument list returns "" and "params size error"; any arguments
        // after the first are ignored.
        if (arguments == null || arguments.isEmpty()) {
            luaTuple.addReturnValue("")
            luaTuple.addReturnValue("params size error")
            return LuaValue(luaTuple)
        }
        try {
            luaTuple.addReturnValue(Base64.encodeToString(arguments[0].toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            // An empty LuaValue is the nil second result.
            luaTuple.addReturnValue(LuaValue())
        } catch (e: Exception) {
            luaTuple.addReturnValue("")
            luaTuple.addReturnValue(e.toString())
        }
        return LuaValue(luaTuple)
    }
}
