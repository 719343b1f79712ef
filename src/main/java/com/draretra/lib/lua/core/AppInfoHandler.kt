/*
 * The contract the host app implements to supply app and user details; the OS type, network type
 * and operator name have defaults, and every other method must be provided.
 */
package com.draretra.lib.lua.core

import android.content.Context
import android.telephony.TelephonyManager

import com.draretra.lib.lua.utils.LuaNetworkUtils

interface AppInfoHandler {

    /**
     * 平台 安卓和苹果
     */
    fun obtainOsType(): Int {
        // Fixed at 1 unless an implementation overrides it.
        return 1
    }

    /**
     * 翻译的应用名称
     */
    fun obtainAppName(): String

    /**
     * 翻译的应用版本
     */
    fun obtainAppVersion(): String

    /**
     * 翻译的应用Build
     */
    fun obtainBuild(): String

    /**
     * 渠道信息，用于标识特定场景
     */
    fun obtainChannel(): String?

    /**
     * 当前的用户Id
     */
    fun obtainUserId(): Int

    /**
     * 当前的网络类型
     */
    fun obtainNetwork(context: Context): String {
        return LuaNetworkUtils.obtainNetworkType(context)
    }

    /**
     * 运营商的名称
     */
    fun obtainOperatorName(context: Context): String {
        // The cast fails if getSystemService returns null, so the context must be able to reach
        // the telephony service.
        val service = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return service.networkOperatorName
    }
}
