/*
 * Base contract for a push channel: decode a Bundle into string pairs, request a token in a
 * coroutine, and judge from an area code whether the channel applies.
 */
package com.draretra.lib.push

import android.content.Context
import android.os.Bundle

abstract class IPush(val type: Byte, val priority: Int = 0) {
    var pluginCallback: IPluginCallback? = null
    abstract fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String>

    abstract suspend fun request(context: Context): PushResult

    abstract fun guessConditional(context: Context, areaCode: String?): Boolean

    /**
     * Forwards the result to pluginCallback; nothing happens while pluginCallback is null.
     */
    open fun onTokenResult(result: PushResult) {
        pluginCallback?.onNewToken(result)
    }

    open fun unRegister(context: Context) {}

    open fun setAutoInitEnable(enable: Boolean) {}


    override fun equals(other: Any?): Boolean {
        if (other is IPush) {
            return type == other.type
        }
        return false
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }
}
