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

    /**
     * The arrays joined in order, or null when the list is empty. WAV parts are joined as one WAV:
     * their PCM after the first part's format, with the sizes of the whole.
     */
    fun mergeMultipleByte(list: List<ByteArray>): ByteArray? {
        if (list.isEmpty()) return null
        val out = ByteArrayOutputStream()
        val wavs = list.map { AudioDecoder.readWav(it) }
        if (wavs.all { it != null }) {
            AudioDecoder.writeWav(out, wavs[0]!![0], wavs.sumOf { it!![1].size })
            wavs.forEach { out.write(it!![1]) }
        } else {
            list.forEach { out.write(it) }
        }
        return out.toByteArray()
    }
}
