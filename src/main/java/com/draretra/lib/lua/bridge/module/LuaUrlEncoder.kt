/*
 * Encodes or decodes a URL component for Lua and always returns two values. The first is the
 * result, or an empty string. The second is nil on success or an error message.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import java.net.URLDecoder
import java.net.URLEncoder

class LuaUrlEncoder : LuaMethodHandler {
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue {
        val luaTuple = LuaTuple()
        if (arguments == null) {
            luaTuple.addReturnValue("")
            luaTuple.addReturnValue("params null")
            return LuaValue(luaTuple)
        }

        return if (arguments.isEmpty() || arguments.size < 2) {
            luaTuple.addReturnValue("")
            luaTuple.addReturnValue("params size error")
            LuaValue(luaTuple)
        } else {
            val type = arguments[0].toString()
            val value = arguments[1].toString()
            try {
                // Any type other than "encode" decodes. Form encoding turns spaces into "+", so
                // they are rewritten as "%20". For example, "a b" gives "a%20b", while a literal
                // "+" is already escaped as "%2B" and stays untouched.
                val result = if (type == "encode") {
                    URLEncoder.encode(value, "utf-8")?.replace("+", "%20")
                } else {
                    URLDecoder.decode(value, "utf-8")
                }
                luaTuple.addReturnValue(result)
                luaTuple.addReturnValue(LuaValue())
            } catch (e: Exception) {
                // A malformed escape such as "%zz" makes URLDecoder throw, and the exception text
                // becomes the second return value.
                luaTuple.addReturnValue("")
                luaTuple.addReturnValue(e.toString())
            }
            LuaValue(luaTuple)
        }
    }
}
