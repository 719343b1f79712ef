/*
 * An immutable record of one decoded engine package: the header fields, the two key blocks with
 * their lengths, and the script text.
 */
package com.draretra.lib.lua.core

/**
 * 翻译引擎
 *
 * @param version 引擎版本
 * @param dataLen 数据部分的长度
 * @param scriptData lua 脚本内容
 */
data class EngineInfo(
    val version: Short,
    val service: String,
    val env: Short,
    val timestamp: Long,
    val envMethod: Short,
    val plainKeyLen: Int,
    val plainKey: ByteArray,
    val encKeyLen: Int,
    val encKey: ByteArray,
    val dataLen: Int,
    val scriptData: String
) {

    /**
     * Byte arrays are compared by content; dataLen and scriptData take no part, so two packages
     * with equal headers and keys are equal even when their scripts differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EngineInfo

        if (version != other.version) return false
        if (service != other.service) return false
        if (env != other.env) return false
        if (timestamp != other.timestamp) return false
        if (envMethod != other.envMethod) return false
        if (plainKeyLen != other.plainKeyLen) return false
        if (!plainKey.contentEquals(other.plainKey)) return false
        if (encKeyLen != other.encKeyLen) return false
        if (!encKey.contentEquals(other.encKey)) return false
        return true
    }

    /**
     * Uses only the scalar header fields and service, all of which equals also compares, so equal
     * objects always share a hash code.
     */
    override fun hashCode(): Int {
        var result = version.toInt()
        result = 31 * result + service.hashCode()
        result = 31 * result + env
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + envMethod
        return result
    }

    override fun toString(): String {
        // Leaves out scriptData, and the key arrays print as default array strings rather than
        // their bytes.
        return "[Engine-Info:{version:$version,service:$service,env:$env,timestamp:$timestamp,envMethod:$envMethod,plainKeyLen:$plainKeyLen,plainKey:$plainKey,encKeyLen:$encKeyLen,encKey:$encKey,dataLen:$dataLen}]"
    }
}
