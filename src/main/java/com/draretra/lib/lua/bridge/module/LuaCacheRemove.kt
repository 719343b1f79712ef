/*
 * Deletes the cache entry named by the first Lua argument. It reports code OK for any non-empty
 * key, without checking whether the entry existed.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheRemove : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        //params->(key)
        if (arguments.isNullOrEmpty()) return null
        val key = arguments[0].toString();
        Log.i("LuaBridge-", "LuaCacheRemove:key$key")
        val result: MutableMap<String, Any?> = HashMap()
        if (key.isNotEmpty()) {
            TransDiskCache.removeCache(key)
            result["code"] = "OK"
            result["message"] = "success"
        } else {
            // An empty key reuses the ERR_NOT_EXISTS code, but with its own message.
            result["code"] = "ERR_NOT_EXISTS"
            result["message"] = "key is null"
        }
        Log.d("LuaBridge-", "LuaCacheRemove:result:" + result)
        return LuaValue(result)
    }
}
