/*
 * Turns the integer network type from NetworkTypeUtils into a readable label: codes 0 to 4 map to
 * 2G, 3G, 4G, WIFI and 5G.
 */
package com.draretra.lib.lua.utils

import network.NetworkTypeUtils

import android.content.Context

object LuaNetworkUtils {

    fun obtainNetworkType(context: Context): String {
        val type = NetworkTypeUtils.getNetworkType(context)
        // Any other code gives UNKNOWN, so a new type needs its own branch here.
        return when (type) {
            0 -> {
                "2G"
            }

            1 -> {
                "3G"
            }

            2 -> {
                "4G"
            }

            3 -> {
                "WIFI"
            }

            4 -> {
                "5G"
            }

            else -> {
                "UNKNOWN"
            }
        }
    }
}
