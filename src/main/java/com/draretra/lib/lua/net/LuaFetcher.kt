/*
 * Runs HTTP GET and POST calls for Lua scripts through OkHttp and returns the raw Response, or
 * null on timeout or failure. obtainOkHttpClient derives a per-call client from one of two lazily
 * built base clients, chosen by redirect policy, and applies the optional timeout. Each call
 * executes on a fresh single-thread executor, so the caller's wait can be bounded by that same
 * timeout. On timeout the call is cancelled, and the executor is shut down on every path.
 */
package com.draretra.lib.lua.net

import android.util.Log

import com.draretra.lib.lua.core.ApiInterceptor
import com.draretra.lib.lua.utils.Logger

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 用于lua中发送网络请求
 */
object LuaFetcher {

    /**
     * Built once on first use under a lock; ApiInterceptor is added first, so LuaLogInterceptor
     * logs the request as ApiInterceptor passes it on.
     */
    private val defaultClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .addInterceptor(ApiInterceptor())
            .addInterceptor(LuaLogInterceptor())
            .build()
    }

    /**
     * Keeps defaultClient's interceptors and settings but turns redirect following off, so a 3xx
     * response reaches the caller as is.
     */
    private val redirectsClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        defaultClient.newBuilder().followRedirects(false).build()
    }


    /**
     * Substring match on the raw value: "application/json; charset=utf-8" counts as text, and null
     * or empty returns false.
     */
    private fun isStringContentType(contentType: String?): Boolean {
        if (contentType.isNullOrEmpty()) return false
        return (contentType.contains("json")
                || contentType.contains("xml")
                || contentType.contains("text")
                || contentType.contains("www-form-urlencoded")
                || contentType.contains("html"))
    }

    /**
     * timeout is in milliseconds, as get and post wait for it. A null, zero or negative timeout
     * sets no call timeout. timeout is non-null at the !! because the check above passed.
     */
    private fun obtainOkHttpClient(followRedirects: Boolean, timeout: Long?): OkHttpClient {
        // newBuilder copies the chosen base client, so the timeout only affects this returned
        // client; e.g. timeout 3000 gives a 3000 ms call timeout.
        val builder = if(followRedirects) defaultClient.newBuilder() else redirectsClient.newBuilder()
        if ((timeout ?: 0) > 0) {
            builder.callTimeout(timeout!!, TimeUnit.MILLISECONDS)
        }
        return builder.build()
    }

    /**
     * 调用get方法
     */
    fun get(url: String, headers: Map<*, *>?, followRedirects: Boolean, timeout: Long? = null): Response? {

        val requestBuilder = Request.Builder()

        headers?.forEach { (key, value) ->
            requestBuilder.addHeader(key.toString(), value.toString())
        }
        val request = requestBuilder.get().url(url).build()
        val call: Call = obtainOkHttpClient(followRedirects, timeout).newCall(request)
        // call.execute() runs on its own thread so the wait below can be bounded. With a null, zero
        // or negative timeout, get() waits until the call ends.
        val service: ExecutorService = Executors.newSingleThreadExecutor()
        val response = service.submit(Callable { call.execute() })
        return try {
            // A positive timeout also bounds this wait; e.g. 3000 waits at most 3000 ms before
            // TimeoutException.
            timeout?.takeIf { it > 0 }?.let {
                response.get(it, TimeUnit.MILLISECONDS)
            } ?: response.get()
        } catch (e:TimeoutException) {
            // Cancelling the call and interrupting the future keeps the worker thread from
            // blocking on an abandoned request.
            call.cancel()
            //响应超时
            response.cancel(true)
            Logger.w("LuaBridge-", "get timeout $url")
            null
        } catch (e:Exception) {
            e.printStackTrace()
            Logger.w("LuaBridge-", "get error = ${e.message} $url")
            null
        } finally {
            service.shutdownNow()
        }
    }

    /**
     * 调用post方法
     */
    fun post(url: String?, json: String?, headers: Map<*, *>?, followRedirects: Boolean, timeout: Long? = null): Response? {
        if (url.isNullOrEmpty()) {
            Logger.w("LuaBridge-", "post url || postData is null")
            return null
        }
        // A null or empty json is replaced by the string "test", so a body is always built.
        val data = if (json.isNullOrEmpty()) "test" else json
        // Only these two spellings are looked up, lower case first; any other casing leaves
        // contentType null and the body without a media type.
        var contentType = headers?.get("content-type") as String?
        if (contentType == null) {
            contentType = headers?.get("Content-Type") as String?
        }
        Logger.d("LuaBridge-", "post content-type: $contentType")
        val mediaType = contentType?.toMediaTypeOrNull()
        // 如果是音频的话，json是音频数据
        val body = if (contentType != null && contentType.startsWith("audio")) {
            data.encodeToByteArray().toRequestBody(mediaType)
        } else {
            data.toRequestBody(mediaType)
        }
        val request = Request.Builder().apply {
            headers?.forEach { (key, value) ->
                addHeader(key.toString(), value.toString())
            }
        }.url(url).post(body).build()
        val call = obtainOkHttpClient(followRedirects, timeout).newCall(request)
        Log.d("LuaBridge-", "post-header: ${request.headers}")
        val service: ExecutorService = Executors.newSingleThreadExecutor()
        val response = service.submit(Callable { call.execute() })
        return try {
            timeout?.takeIf { it > 0 }?.let {
                response.get(it, TimeUnit.MILLISECONDS)
            } ?: response.get()
        } catch (e:TimeoutException) {
            //响应超时
            call.cancel()
            response.cancel(true)
            Logger.w("LuaBridge-", "get timeout $url")
            null
        } catch (e:Exception) {
            Logger.w("LuaBridge-", "post error = ${e.message} $url")
            e.printStackTrace()
            null
        } finally {
            service.shutdownNow()
        }
    }
}
