/*
 * Declares log levels whose default bodies forward straight to android.util.Log, so implementers
 * override only what they need.
 */
package com.draretra.lib.lua.log

import android.util.Log

interface ILogger {
    /**
     * Only d accepts a null message, which is replaced by an empty string.
     */
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "")
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(tag: String, msg: String? = "", e: Throwable) {
        Log.e(tag, msg, e)
    }
}
