/*
 * Reads a cached value for a Lua caller and wraps it with a status code. The string form of the
 * first argument is the key. A null or empty argument array gets null rather than a result map.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheRead : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        //params->(key)
        //result code message data
        Log.d("LuaBridge-", "LuaCacheRead:onExecute$arguments")
        //返回创建好的参数或者空
        return if (!arguments.isNullOrEmpty()) {
            val key = arguments[0].toString()
            val result: MutableMap<String, Any?> = HashMap()
            Log.d("LuaBridge-", "LuaCacheRead:key$key")
            // Any non-empty key is reported as OK whatever readFromDisk returns, so the code field
            // alone does not say whether an entry was found.
            if (key.isNotEmpty()) {
                val value = TransDiskCache.readFromDisk(key)
                Log.d("LuaBridge-", "LuaCacheRead:value$value")
                result["code"] = "OK"
                result["message"] = "success"
                result["data"] = value
            } else {
                result["code"] = "ERR_KEY_IS_NULL"
                result["message"] = "key is null,pls check"
            }
            Logger.d("LuaBridge-", "result:$result")
            LuaValue(result)
        } else null
    }
}
