package com.draretra.lib.lua.log

import com.draretra.lib.lua.core.EngineSDK

/**
 * Log lines of the engine's core: they go to the logger given to EngineSDK, else to DefaultLogger.
 */
object LogUtils {
    private val defaultLogger = DefaultLogger()

    private fun logger(): ILogger = EngineSDK.obtainLogger() ?: defaultLogger

    fun d(tag: String?, msg: String?) = logger().d(tag ?: "", msg ?: "")

    fun v(tag: String?, msg: String?) = logger().d(tag ?: "", msg ?: "")

    fun i(tag: String?, msg: String?) = logger().i(tag ?: "", msg ?: "")

    fun w(tag: String?, msg: String?) = logger().w(tag ?: "", msg ?: "")

    fun e(tag: String?, msg: String?) = logger().e(tag ?: "", msg ?: "")

    fun e(tag: String?, msg: String?, t: Throwable) = logger().e(tag ?: "", msg, t)
}
