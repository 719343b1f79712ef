/*
 * An application interceptor that logs each request's method, url and headers, then the response
 * code, url, method and a capped copy of the body. The body is read from a buffered copy, so the
 * returned Response stays readable.
 */
package com.draretra.lib.lua.net

import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.utils.Logger

import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import okio.BufferedSource

/**
 * 打印Lua请求接口日志
 */
class LuaLogInterceptor : Interceptor {
    private val UTF8 = Charset.forName("UTF-8")
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBody = request.body
        // Writing the body into a buffer serializes it once; the charset comes from its content
        // type, defaulting to UTF-8 when none is given.
        if (requestBody != null) {
            val requestBuffer = Buffer()
            requestBody.writeTo(requestBuffer)

            var charset = UTF8
            val contentType = requestBody.contentType()
            if (contentType != null) {
                charset = contentType.charset(UTF8)!!
            }
            requestBuffer.readString(charset!!)
        }
        Logger.d("LuaBridge-", "发送请求: method：${request.method}\nurl：${request.url}\n请求头：${request.headers}")

        val t1 = System.nanoTime()
        val response = chain.proceed(request)
        val t2 = System.nanoTime()
        val duration = TimeUnit.NANOSECONDS.toMillis(t2 - t1)

        val responseBody = response.body
        val source = (responseBody?.source() ?: "") as BufferedSource
        // Requests the whole body, so the buffer holds all of it before reading.
        source.request(Long.MAX_VALUE)
        val buffer = source.buffer

        var charset = UTF8
        val contentType = responseBody?.contentType()
        if (contentType != null) {
            // An unknown charset name throws here; the exception is caught and UTF-8 is kept.
            try {
                charset = contentType.charset(UTF8)!!
            } catch (e: UnsupportedCharsetException) {
                e.printStackTrace()
            }
        }

        // Reading a clone leaves the original buffer, and so the caller's body, untouched; a
        // longer string is cut to its first LOG_MAX_LEN characters.
        var responseBodyStr = buffer.clone().readString(charset!!)
        responseBodyStr = if (responseBodyStr.length > TransLuaConst.LOG_MAX_LEN) {
            responseBodyStr.substring(0, TransLuaConst.LOG_MAX_LEN)
        } else {
            responseBodyStr
        }
        Logger.d("LuaBridge-", "收到响应: code:${response.code}\n请求url：${response.request.url}\n请求method：${response.request.method}\nResponse: ${responseBodyStr}")

        return response
    }
}
