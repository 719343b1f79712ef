/*
 * Each call goes to the ILog given through setLogger. While none is set, it goes to
 * android.util.Log with the same arguments.
 */
package com.draretra.lib.push.core

import android.util.Log

/**
 * The push kit's log: forwards to the ILog set by PushKit.setLogger, else to android.util.Log.
 */
object LogUtils {
    private var logger: ILog? = null

    fun setLogger(logger: ILog) {
        this.logger = logger
    }

    fun v(tag: String, msg: String) {
        logger?.v(tag, msg) ?: Log.v(tag, msg)
    }

    fun i(tag: String, msg: String) {
        logger?.i(tag, msg) ?: Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        logger?.w(tag, msg) ?: Log.w(tag, msg)
    }

    fun e(tag: String, e: Throwable?) {
        // With no ILog set, the throwable's message, which may be null, becomes the log message.
        logger?.e(tag, e) ?: Log.e(tag, e?.message, e)
    }

    fun e(tag: String, msg: String, e: Throwable?) {
        logger?.e(tag, msg, e) ?: Log.e(tag, msg, e)
    }
}
