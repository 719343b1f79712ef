package com.draretra.lib.push

/**
 * Set on each IPush by PushManager: a plugin reports a new or refreshed token through it.
 */
interface IPluginCallback {
    fun onNewToken(result: PushResult?)
}
