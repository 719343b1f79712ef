package com.draretra.lib.lua.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * File helpers of the engine.
 */
object FileIOUtils {

    /** Writes the bytes to the file at path, creating its directory; false on failure. */
    fun writeFileFromBytesByStream(path: String, bytes: ByteArray): Boolean {
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { it.write(bytes) }
            true
        } catch (e: Exception) {
            Logger.e("FileIOUtils", "write $path failed", e)
            false
        }
    }

    /** The file's bytes, or null when it cannot be read. */
    fun readFile(file: File): ByteArray? {
        return try {
            file.readBytes()
        } catch (e: Exception) {
            null
        }
    }

    /** The arrays joined in order, or null when the list is empty. */
    fun mergeMultipleByte(list: List<ByteArray>): ByteArray? {
        if (list.isEmpty()) return null
        val out = ByteArrayOutputStream()
        list.forEach { out.write(it) }
        return out.toByteArray()
    }
}
