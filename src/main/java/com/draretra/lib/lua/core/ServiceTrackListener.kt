package com.draretra.lib.lua.core

import org.json.JSONObject

/**
 * 统计内部处理逻辑
 */
fun interface ServiceTrackListener {

    /**
     * 回调数据至调用层
     * @param data 埋点数据
     */
    fun onTrack(data: JSONObject)
}
