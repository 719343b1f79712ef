/*
 * Hands the JSON configuration given at construction to Lua as a map. The arguments are never
 * used. Each call turns the JSONObject into its string form and parses it again with JsonMapUtils.
 */
package com.draretra.lib.lua.bridge.module

import util.JsonMapUtils

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

class LuaConfig(private val mTransParamConfig:JSONObject?) : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        LogUtils.d("LuaBridge-","LuaConfig onExecute")
        if (mTransParamConfig != null) {
            try {
                val map: Map<String, Any> = JsonMapUtils.jsonToMap(mTransParamConfig.toString())
                Logger.i("LuaBridge-","LuaConfig objectToMap:$map")
                return LuaValue(map)
            } catch (e: Throwable) {
                LogUtils.d("LuaBridge-","LuaConfig e:$e")
            }
        }
        LogUtils.d("LuaBridge-","arguments$arguments")
        return null
    }
}
