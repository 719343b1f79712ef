package com.draretra.lib.lua.bridge.module

/**
 * Receives htmodule_data_report(event, table) calls of a script.
 */
interface LuaDataReportListener {
    fun onReport(event: String, data: Map<String, Any?>?)
}
