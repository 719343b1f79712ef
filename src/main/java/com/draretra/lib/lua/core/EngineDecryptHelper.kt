/*
 * Reads an engine package from a stream and turns it into an EngineInfo that holds the script
 * text. Header fields come first, followed by three length-prefixed byte blocks. The plain and
 * encrypted key blocks are passed to ByteMixer.mix to form a key, and that key is then mixed with
 * the data block to give the script bytes.
 */
package com.draretra.lib.lua.core

import mixer.ByteMixer

import com.draretra.lib.lua.utils.DataConversion

import java.io.IOException
import java.io.InputStream

object EngineDecryptHelper {

    @Throws(IOException::class)
    fun decodeEngine(stream: InputStream): EngineInfo? {
        val converter = DataConversion(stream)
        // Any exception while reading or mixing yields null instead of propagating, and finally
        // closes the converter on every path.
        return try {
            // Fields are read strictly in stream order, so reordering these calls would misread
            // every later field.
            val version = converter.readShort()
            // The service field is four characters wide with surrounding whitespace trimmed, and a
            // null read becomes an empty string.
            val service = (converter.readString(4) ?: "").trim();
            val env = converter.readShort()
            val timestamp = converter.readLong()
            val envMethod = converter.readShort()
            val plainKeyLen = converter.readInt()
            val plainKey = converter.readData(plainKeyLen)
            val encryptKeyLen = converter.readInt()
            val encryptKey = converter.readData(encryptKeyLen)
            val dataLen = converter.readInt()
            val encryptData = converter.readData(dataLen)
            // A null from any block read ends the decode with null.
            if (plainKey == null || encryptKey == null || encryptData == null) {
                return null
            }
            val rawKey = ByteMixer.mix(plainKey, encryptKey)
            val rawData = ByteMixer.mix(rawKey, encryptData)
            if (rawData == null) {
                return null
            }
            EngineInfo(
                version,
                service,
                env,
                timestamp,
                envMethod,
                plainKeyLen,
                plainKey,
                encryptKeyLen,
                encryptKey,
                dataLen,
                String(rawData, Charsets.UTF_8)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            converter.close()
        }
    }
}
