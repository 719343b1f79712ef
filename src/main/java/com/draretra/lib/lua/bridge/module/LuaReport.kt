/*
 * Takes a report table from a Lua script and forwards it to the host app. onExecute copies a fixed
 * set of keys out of the first argument into a map of strings. It then hands that map to the
 * LuaReportHttpListener given at construction. The Lua caller always gets nil back.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.utils.Logger

import java.util.HashMap

class LuaReport(private val listenerLuaReport: LuaReportHttpListener) : LuaMethodHandler {
    /**
     *     获取Lua上报信息的时候，我们会执行这个方法
     */
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        Logger.d("LuaReport", "arguments : $arguments")
        if (arguments == null) {
            return null
        }
        try {
            if (arguments.isNotEmpty()) {
                val luaValue = arguments[0]
                Logger.d(
                    "LuaBridge-",
                    "LuaReport  luaValue.valueType() = " + luaValue.valueType()
                )
                val hashMap: MutableMap<String, String> = HashMap()
                // A first argument that is not a table is dropped without a log of the reason, and
                // the listener is not called.
                if (luaValue.valueType() == LuaValueType.Map) {
                    val map: Map<String, Any?>? = luaValue.toMap()
                    Logger.i("LuaBridge-", "LuaReport  map = $map")
                    // If toMap returns null, this assertion throws, and the catch below logs it.
                    val result = map!!["result"]
                    val method = map["lua_method"]
                    val code = map["code"]

                    val httpCode = map["http_code"]
                    val errMsg = map["err_msg"]
                    val httpBody = map["http_body"]
                    val params = map["params"]
                    val errEngine = map["err_engine"]
                    val scene = map["scene"]
                    val httpUrl = map["http_url"]
                    Logger.d(
                        "LuaBridge-",
                        "LuaReport  result = $result" +
                                "method = $method" +
                                " code = $code" +
                                " http_code = $httpCode" +
                                "  err_msg = $errMsg" +
                                "http_body = $httpBody" +
                                " params = $params" +
                                " err_engine = $errEngine"+
                                " scene = $scene"

                    )
                    // Each value passes through a string template, so a key the script left out
                    // arrives as the text "null" and a nested table arrives as its toString form.
                    // The listener therefore always receives all ten keys.
                    hashMap["result"] = "$result"
                    hashMap["lua_method"] = "$method"
                    hashMap["code"] = "$code"

                    hashMap["http_code"] = "$httpCode"
                    hashMap["err_msg"] = "$errMsg"
                    hashMap["http_body"] = "$httpBody"
                    hashMap["params"] = "$params"
                    hashMap["err_engine"] = "$errEngine"
                    hashMap["scene"] = "$scene"
                    hashMap["http_url"] = "$httpUrl"

                    Logger.i("LuaBridge-", "LuaReport hashMap = $hashMap")

                    // The listener runs synchronously inside the try, so an exception it throws is
                    // logged here as well.
                    listenerLuaReport.onExecute(hashMap)
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown, so a failed report does not reach the Lua
            // script as an error.
            Logger.i("LuaBridge-", " e = ${e.message}")
        }
        return null
    }
}
