package com.draretra.lib.lua.utils

import java.util.Calendar

/**
 * 专门交互 Lua 层透传过来的 cache，对关键 Key 做快捷读写。
 */
object TransDiskCache {

    var kvCacheModel = KVCacheModel("lua_disk_cache")

    /**
     * Keys containing "weapon" are prefixed with the current date so they are only valid for that day.
     */
    private fun exchangeDateKey(key: String) : String{
        var key = key
        // Case-sensitive match anywhere in the key.
        if (key.contains("weapon")) {
            val calendar = Calendar.getInstance()
            // Calendar.MONTH counts from zero and no part is zero-padded, so the parts are kept
            // apart by "-". Entries from an earlier day stop matching.
            key = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH)}-${calendar.get(Calendar.DAY_OF_MONTH)}-$key"
            Logger.i("TransDiskCache", "exchangeDateKey key:$key")
        }
        return key
    }


    fun existsKey(key: String) : Boolean {
        Logger.d("LuaBridge-", "existsKey() key:$key ")
        return kvCacheModel.containKey(exchangeDateKey(key))
    }


    fun readFromDisk(key: String) : String {
        Logger.d("LuaBridge-", "readFromDisk() key:$key ")
        // A missing key reads as the default, so use existsKey to tell it apart from a stored
        // empty value.
        return kvCacheModel.decodeString(exchangeDateKey(key), "")
    }

    fun removeCache(key: String) {
        Logger.d("LuaBridge-", "removeCache() key:$key ")
        kvCacheModel.removeKey(exchangeDateKey(key))
    }


    /**
     * Writing routes through the same date prefixing as reads, so matching keys round-trip only
     * within one day.
     */
    fun writeToDisk(key: String, value: String) : Boolean {
        Logger.d("LuaBridge-", "writeToDisk() key:$key value:$value")
        return kvCacheModel.encode(exchangeDateKey(key), value)
    }



}
