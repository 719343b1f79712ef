/*
 * Decodes the first argument from Base64 with the Android decoder and reads the bytes as UTF-8
 * text. It gives Lua two results, the text and nil, or "" and an error message.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

/**
 * htmodule_base64_decode(b64): returns the decoded UTF-8 text and nil, or "" and an error message.
 */
class LuaBase64Decode : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue {
        val luaTuple = LuaTuple()
        // Called with no arguments it returns "" and "params size error". Any arguments after the
        // first are ignored.
        if (arguments == null || arguments.isEmpty()) {
            luaTuple.addReturnValue("")
            luaTuple.addReturnValue("params size error")
            return LuaValue(luaTuple)
        }
        try {
            // Input that is not valid Base64 throws here, and the catch below returns "" and the
            // exception text.
            luaTuple.addReturnValue(String(Base64.decode(arguments[0].toString(), Base64.DEFAULT), Charsets.UTF_8))
            luaTuple.addReturnValue(LuaValue())
        } catch (e: Exception) {
            luaTuple.addReturnValue("")
            luaTuple.addReturnValue(e.toString())
        }
        return LuaValue(luaTuple)
    }
}
