/*
 * Logging contract with one method per level; w and e also take a Throwable, with or without a
 * message.
 */
package com.draretra.lib.push.core

interface ILog {
    fun v(tag: String, msg: String)
    fun d(tag: String, msg: String)
    fun i(tag: String, msg: String)
    fun w(tag: String, msg: String)
    fun w(tag: String, msg: String, e: Throwable?)
    fun w(tag: String, e: Throwable?)
    fun e(tag: String, msg: String)
    fun e(tag: String, msg: String, e: Throwable?)
    fun e(tag: String, e: Throwable?)
}
