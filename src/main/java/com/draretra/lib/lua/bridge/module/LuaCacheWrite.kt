/*
 * Stores a string value under a string key through TransDiskCache for Lua and reports whether the
 * write succeeded. Both arguments are converted with toString, so non-string Lua values are stored
 * in their string form.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheWrite : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        //params->(key,value)
        //result code message
        Log.d("LuaBridge-", "LuaCacheWrite:onExecute$arguments")
        //返回创建好的参数或者空
       return if(!arguments.isNullOrEmpty() && arguments.size>=2){
           val key = arguments[0].toString()
           val value = arguments[1].toString()
           Log.d("LuaBridge-", "LuaLog:onExecute$arguments")
           Logger.i("LuaBridge-", "key=$key  value=$value")
           val flag = TransDiskCache.writeToDisk(key, value)
           val result: MutableMap<String, Any?> = HashMap()
           // The code is set only by the boolean that writeToDisk returns.
           if (flag) {
               result["code"] = "OK"
               result["message"] = "success"
           } else {
               result["code"] = "ERR"
               result["message"] = "write to disk fail..."
           }
           LuaValue(result)
       }else null
    }
}
