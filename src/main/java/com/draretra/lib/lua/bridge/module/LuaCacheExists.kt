/*
 * Answers a Lua call asking whether a key is present in TransDiskCache, with a map holding code
 * and message fields. A null or empty argument array gets null instead of a map.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheExists : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        //params->(key)
        Log.d("LuaBridge-", "LuaCacheExists:onExecute$arguments")
        //返回创建好的参数或者空
        return if (!arguments.isNullOrEmpty()) {
            val key = arguments[0].toString()

            val result: MutableMap<String, Any?> = HashMap()
            Log.d("LuaBridge-", "LuaCacheExists:onExecute$arguments")
            Logger.i("LuaBridge-", "key:$key")
            // An empty key skips the cache lookup and gets the same ERR_NOT_EXISTS reply as a
            // missing key.
            if (key.isNotEmpty()) {
                Logger.i("LuaBridge-", "key:$key")
                if(TransDiskCache.existsKey(key)){
                    result["code"] = "OK"
                    result["message"] = "success"
                    // Returns from onExecute itself, so the not-exists fields below are set only
                    // when the check fails.
                    return LuaValue(result)
                }
            }
            result["code"] = "ERR_NOT_EXISTS"
            result["message"] = "key not exists ..."
            LuaValue(result)
        } else null
    }
}
