/*
 * Lets Lua scripts make HTTP requests. onExecute reads positional arguments and chooses GET or
 * POST, and requestGet or requestPost calls LuaFetcher. Each request method turns the OkHttp
 * Response into one Lua table with the keys code, header and body. A 200 body comes back as text
 * or as base64, and a 429 gets its own handling. Any other status, or no response at all, still
 * yields a table, so the script can inspect the code. A null URL returns null instead of a table.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64
import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.Logger

import java.util.HashMap
import java.util.Locale

import okhttp3.Headers
import okhttp3.Response

class LuaHttp(val listenerLuaReport: LuaReportHttpListener?) : LuaMethodHandler {

    /**
     * Header names are lowercased with Locale.ROOT, so a script can read header["content-type"]
     * whatever casing the server sent, and the result does not change with the device language. A
     * name that repeats keeps only the single value that the Headers lookup returns.
     */
    private fun obtainHeaders(headers: Headers): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (item in headers.names()) {
            val lowerCase = item.lowercase(Locale.ROOT)
            map[lowerCase] = headers[item]?:""
        }
        Logger.i("LuaBridge-", "obtainHeaders = $map")
        return map
    }

    private fun requestGet(
        url: String?,
        postData: String?,
        headers: Map<*, *>?,
        timeout: Long?,
        followRedirects: Boolean,
        bodyEncode: String?
    ): LuaValue? {
        // Without a URL no request is made, and onExecute hands null back to Lua.
        return if (verifyUrl(url)) {
            Logger.i("LuaBridge-", "requestGet() url = $url headers = $headers")
            val response: Response? =
                LuaFetcher.get(url!!, headers, followRedirects, timeout)
            val code = response?.code
            Logger.i("LuaBridge-", "LuaHttp::requestGet() code = $code")
            val hashMap: HashMap<String, Any?> = HashMap()
            if (response != null && code == 200) {
                hashMap["code"] = code
                hashMap["header"] = obtainHeaders(response.headers)
                // Only the exact string "base64" switches to binary output; any other value,
                // including null, reads the body as text.
                if (bodyEncode == "base64") {
                    val data = response.body?.byteStream()?.readBytes()
                    // Base64.DEFAULT breaks lines every 76 characters, so the newlines are removed
                    // to give one continuous string.
                    val result = Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "")
                    hashMap["body"] = result
                } else {
                    val body = response.body?.string() ?: ""
                    hashMap["body"] = body
                }
                LuaValue(hashMap)
            } else if(response != null && code ==429){
                hashMap["code"] = code
                hashMap["header"] = obtainHeaders(response.headers)
                // For URLs containing the fixed marker, the 429 flag is set on LuaCallMethod and a
                // fixed message replaces the body, which is never read.
                if(url?.contains("draretra") == true) {
                    Logger.i("LuaHttp","code is 429 ...")
                    LuaCallMethod.set429Code(true)
                    hashMap["body"] = "Too many attempts, try again later."
                    LuaValue(hashMap)
                } else {
                    val body = response.body?.string() ?: "body is null"
                    hashMap["body"] = body
                    LuaValue(hashMap)
                }
            } else {
                // Headers appear only when a response exists; code falls back to -1, so a script
                // can tell "no response" from an HTTP error status.
                if (response != null) {
                    hashMap["header"] = obtainHeaders(response.headers)
                }
                hashMap["code"] = response?.code ?: -1
                val body = response?.body?.string() ?: "network is error ..."
                hashMap["body"] = body
                LuaValue(hashMap)
            }
        } else {
            null
        }
    }

    /**
     * Same branches and table keys as requestGet, except that postData is sent through
     * LuaFetcher.post.
     */
    private fun requestPost(
        url: String?,
        postData: String?,
        headers: Map<*, *>?,
        timeout: Long?,
        followRedirects: Boolean,
        bodyEncode: String?
    ): LuaValue? {
        return if (verifyUrl(url)) {
            Logger.i(
                "LuaBridge-",
                "LuaHttp::requestPost() url = $url postData = $postData headers = $headers"
            )
            val response: Response? =
                LuaFetcher.post(url, postData, headers, followRedirects, timeout)
            val code: Int? = response?.code
            Logger.i("LuaBridge-", "LuaHttp::requestPost() code = $code")
            val hashMap: HashMap<String, Any?> = HashMap()
            if (response != null && code == 200) {
                hashMap["header"] = obtainHeaders(response.headers)
                hashMap["code"] = code
                if (bodyEncode == "base64") {
                    val data = response.body?.byteStream()?.readBytes()
                    val result = Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "")
                    hashMap["body"] = result
                } else {
                    val body = response.body?.string() ?: ""
                    hashMap["body"] = body
                }
                LuaValue(hashMap)
            } else if (response != null && code == 429) {
                hashMap["header"] = obtainHeaders(response.headers)
                hashMap["code"] = code
                // Here a 429 from a URL without the marker stores whatever body string() returns,
                // which may be null, with no fallback text.
                if (url != null) {
                    if (url.contains("draretra")) {
                        Logger.d("LuaHttp", "code is 429 ...")
                        LuaCallMethod.set429Code(true)
                        hashMap["body"] = "Too many attempts, try again later."
                        LuaValue(hashMap)
                    } else {
                        hashMap["body"] = response.body?.string()
                        LuaValue(hashMap)
                    }
                } else {
                    hashMap["body"] = response.body?.string()
                    LuaValue(hashMap)
                }
            }else{
                if (response != null){
                    hashMap["header"] = obtainHeaders(response.headers)
                }
                hashMap["code"] = response?.code ?:-1
                val body = response?.body?.string()?: "code not 200"
                hashMap["body"] = body
                LuaValue(hashMap)
            }
        } else {
            null
        }
    }

    /**
     * Presence is the only check: an empty or malformed URL still goes to LuaFetcher.
     */
    private fun verifyUrl(url: String?): Boolean {
        return url != null
    }

    /**
     * The Lua call shape is url, method, postData, headers, timeout, then optional follow and
     * bodyEncode. An argument of the wrong Lua type counts as absent instead of raising an error.
     * For example, a numeric url becomes null and the call returns null.
     */
    override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
        if (arguments == null) {
            return null
        }
        Log.d("LuaBridge-", "LuaHttp::onExecute() threadName:" + Thread.currentThread().name)
        // With fewer than five arguments nothing is requested, so scripts must pass placeholders
        // for positions they do not use.
        return if (arguments.size >= 5) {
            val url = if (arguments[0].valueType() == LuaValueType.String) arguments[0].toString() else null
            val method = if (arguments[1].valueType() == LuaValueType.String) arguments[1].toString() else null
            val postData =
                if (arguments[2].valueType() == LuaValueType.String) arguments[2].toString() else null
            val headers =
                if (arguments[3].valueType() == LuaValueType.Map) arguments[3].toMap() else null
            // A non-number timeout falls back to 20. It is multiplied by 1000 below, so 20 reaches
            // the fetcher as 20000.
            val timeout =
                if (arguments[4].valueType() == LuaValueType.Number) arguments[4].toInteger() else 20L
            val follow = if (arguments.size > 5 && arguments[5].valueType() == LuaValueType.String) arguments[5].toString() else null

            // Redirects are followed unless the sixth argument is exactly "nofollow"; an absent,
            // empty or any other string keeps following.
            val followRedirects = if (follow.isNullOrEmpty()) {
                true
            } else {
                follow != "nofollow"
            }
            val bodyEncode = if (arguments.size > 6 && arguments[6].valueType() == LuaValueType.String) arguments[6].toString() else null
            LogUtils.i(
                "LuaBridge-",
                "LuaHttp::onExecute() "+"url:$url " +" method:$method"+
                           " postData:$postData"+
                           " headers:$headers"+ " timeout:$timeout" + "follow:$follow" +
                         " bodyEncode:$bodyEncode" + " followRedirects:$followRedirects"
            )
            val luaValue: LuaValue?
            if (method != null && method == "GET") {
                // Only the exact uppercase "GET" goes to requestGet; null, "get" or any other
                // method is sent as a POST.
                luaValue = this.requestGet(url, postData, headers, (timeout * 1000).toLong(), followRedirects , bodyEncode)
                Logger.i("LuaBridge-", "LuaHttp::requestGet:$luaValue")
            } else {
                luaValue = this.requestPost(url, postData, headers, (timeout * 1000).toLong(), followRedirects, bodyEncode)
                Logger.i("LuaBridge-", "LuaHttp::requestPost:$luaValue")
            }
            luaValue
        } else {
            LogUtils.d("LuaBridge-", "LuaHttp::onExecute() arguments$arguments")
            null
        }
    }
}
