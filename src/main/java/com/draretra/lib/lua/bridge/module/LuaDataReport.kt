/*
 * Forwards a Lua event report to the LuaDataReportListener given at construction and gives Lua no
 * return value. The string form of the first argument is the event name.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.utils.Logger

class LuaDataReport(private val reportListener: LuaDataReportListener) : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Logger.d("LuaReport", "arguments : $arguments")
        if (arguments == null) return null
        try {
            if (arguments.isNotEmpty()) {
                val event = arguments[0].toString()
                Logger.d("LuaBridge-", "LuaDataReport  luaValue.valueType() = $event")
                // The listener gets the event with a null payload in two cases: only the event
                // argument was passed, or the second argument is not of Map type. Payloads that
                // are not tables are dropped, not converted.
                if(arguments.size<2){
                    reportListener.onReport(event, null)
                }else {
                    val value = arguments[1]
                    if (value.valueType() == LuaValueType.Map) {
                        reportListener.onReport(event, value.toHashMap())
                    } else {
                        reportListener.onReport(event, null)
                    }
                }
            }
        } catch (e:Exception) {
            Logger.e("LuaBridge-", e)
        }
        return null
    }
}
