/*
 * Intercepts OkHttp calls to the translation endpoint: it adds the common headers, encrypts POST
 * bodies with a PayloadCipher built from the environment's public key, and decrypts responses
 * whose content type is ht/encbin. Requests whose URL lacks the endpoint string pass through
 * untouched. The debug query parameter turns this off in steps: "1" keeps request encryption but
 * skips response decryption, while "2" skips both. The same cipher object encrypts a request and
 * decrypts its response.
 */
package com.draretra.lib.lua.core

import cipher.PayloadCipher

import android.text.TextUtils
import android.util.Log

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

class ApiInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // This is a substring test on the whole URL, so any URL containing the endpoint text
        // anywhere, even in its query, counts as translation traffic.
        if (!request.url.toString().contains(EngineSDK.obtainEnvHandler().obtainEndPoint())) {
            // 非翻译相关的请求不做处理
            return chain.proceed(request)
        }

        val performance = request.url.queryParameter("debug")
        // For example, ?debug=2 makes debug and performanceDebug both true, ?debug=1 makes only
        // performanceDebug true, and a missing parameter makes both false.
        val debug = performance == "2"
        val performanceDebug = performance == "1" || performance == "2"
        // 增加公共头
        val newRequestBuilder = request.newBuilder()
        val headers = CommonHeaders.obtainHeaders()
        headers.keys.forEach {
            val value = headers[it] ?: ""
            // header() replaces any value the caller already set under the same name.
            newRequestBuilder.header(it, value)
        }
        val pub = EngineSDK.obtainEnvHandler().obtainPublicKey()
        val cipher = PayloadCipher.create(pub)

        // 对请求参数进行加密
        val method = request.method.lowercase()
        when (method) {
            "post" -> {
                val body = request.body
                // When debug is on or there is no body, the POST goes out in plain form and
                // without the X-Translate-pub header.
                if (!debug && body != null) {
                    val buffer = Buffer()
                    body.writeTo(buffer)
                    val encryptData = cipher.encrypt(buffer.readByteArray())
                    buffer.close()
                    // If encryption returns null, the original body and content type are kept and
                    // no X-Translate-pub header is added.
                    if (encryptData != null) {
                        val encBody = encryptData.toRequestBody()
                        // X-Translate-pub carries the public key with the cipher's token appended.
                        newRequestBuilder
                            .header("X-Translate-pub", "$pub${cipher.token()}")
                            .header("Content-Type", "ht/encbin")
                            .method(request.method, encBody)
                    }
                }
            }
            else -> {
                // Every method other than POST is sent unencrypted but still carries
                // X-Translate-pub.
                newRequestBuilder.header("X-Translate-pub", "$pub${cipher.token()}")
            }
        }

        val response = chain.proceed(newRequestBuilder.build())
        // Error responses are returned as received, without decryption.
        if (!response.isSuccessful) {
            return response
        }
        // 判断下返回的数据是否需要解密
        val contentType = getContentType(response)
        Log.i("ApiInterceptor", "response contentType:$contentType")
        if (!performanceDebug && TextUtils.equals(contentType, "ht/encbin")) {
            // 返回的数据需要解密
            val body = response.body
            if (body != null) {
                // bytes() consumes the original body, so the response must be rebuilt with a new
                // body below.
                val resp = body.bytes()
                val plain = cipher.decrypt(resp)
                // 解密后的数据交给后续的流程处理
                val newBody = (plain ?: resp).toResponseBody(null)
                return response.newBuilder().body(newBody).build()
            }
        }
        return response
    }

    private fun getContentType(response: Response): String? {
        val contentType = getHeaderValue("Content-Type", response)
        // Falls back to the lower-case name when the first lookup gives null or an empty string.
        return if (TextUtils.isEmpty(contentType)) getHeaderValue("content-type", response) else contentType
    }

    private fun getHeaderValue(key: String, response: Response): String? {
        if (response.header(key) == null) {
            return null
        }
        val values = response.headers(key)
        // When the header repeats, the first value is used.
        return if (values.isNotEmpty()) values[0] else null
    }
}
