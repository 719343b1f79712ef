/*
 * Computes plain digests and HMACs for Lua over Base64-encoded input. onExecute checks the
 * argument count and passes the function name, key, message and output format to htModuleHash.
 * htModuleHash maps the name to a JCA algorithm, decodes the inputs and formats the result. Lua
 * receives a two-value tuple: (hash, nil) on success or (empty string, error text) on failure.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class LuaHash : LuaMethodHandler {
    // Hashes the base64 message (HMAC variants use the base64 key) and returns (hash, error);
    // outFormat "hex" gives lowercase hex, anything else base64.
    private fun htModuleHash(
        func: String,
        b64Key: String,
        b64Message: String,
        outFormat: String
    ): LuaTuple {
        val luaTuple = LuaTuple()
        try {
            val dataBytes = Base64.decode(b64Message, Base64.DEFAULT)

            // Names outside this list throw. The catch below turns that into ("",
            // "java.lang.IllegalArgumentException: Unsupported algorithm: X").
            val algorithm = when (func) {
                "MD5" -> "MD5"
                "SHA256" -> "SHA-256"
                "SHA1" -> "SHA-1"
                "SHA512" -> "SHA-512"
                "HMAC-MD5" -> "HmacMD5"
                "HMAC-SHA1" -> "HmacSHA1"
                "HMAC-SHA224" -> "HmacSHA224"
                "HMAC-SHA256" -> "HmacSHA256"
                "HMAC-SHA384" -> "HmacSHA384"
                "HMAC-SHA512" -> "HmacSHA512"
                else -> throw IllegalArgumentException("Unsupported algorithm: $func")
            }
            // Only the Hmac algorithms read the key. The plain digests ignore b64Key and never
            // decode it.
            val resultBytes:ByteArray = if (algorithm.startsWith("Hmac")) {
                val keyBytes = Base64.decode(b64Key, Base64.DEFAULT)
                val keySpec = SecretKeySpec(keyBytes, algorithm)
                val mac = Mac.getInstance(algorithm)
                mac.init(keySpec)
                mac.doFinal(dataBytes)
            } else {
                val md = MessageDigest.getInstance(algorithm)
                md.update(dataBytes)
                md.digest()
            }

            val hashString = when (outFormat) {
                "hex" -> {
                    // %02x prints each byte as two hex digits and shows negative bytes as their
                    // unsigned value, so byte -1 becomes ff. The 32 bytes of a SHA-256 digest give
                    // 64 characters.
                    resultBytes.joinToString("") { "%02x".format(it) }.lowercase()
                }
                else -> {
                    Base64.encodeToString(resultBytes, Base64.DEFAULT)
                }
            }
            // Removing newlines undoes the Base64.DEFAULT wrapping. For example, a 32-byte digest
            // encodes to 44 characters plus a trailing newline. Hex output has no newlines, so
            // this step changes nothing there.
            luaTuple.addReturnValue(hashString.replace("\n", ""))
            luaTuple.addReturnValue(LuaValue())
        } catch (e: Exception) {
            // Errors put an empty string first rather than nil, unlike the encrypt and decrypt
            // handlers.
            luaTuple.addReturnValue("")
            luaTuple.addReturnValue(e.toString())
        }
        return luaTuple
    }

    override fun onExecute(arguments: Array<LuaValue>?): LuaValue {
        val ret: LuaTuple

        //check null
        if (arguments == null) {
            ret = LuaTuple()
            ret.addReturnValue("")
            ret.addReturnValue("params null")
            return LuaValue(ret)
        }

        // Arguments beyond the fourth are ignored.
        if (arguments.size >= 4) {

            val args: Array<LuaValue> = arguments
            val func = args[0].toString()
            val b64Key = args[1].toString()
            val b64Msg = args[2].toString()
            val outFormat = args[3].toString()

            ret = htModuleHash(func, b64Key, b64Msg, outFormat)
            return LuaValue(ret)
        } else {//length error
            ret = LuaTuple()
            ret.addReturnValue("")
            ret.addReturnValue("params size error")
            return LuaValue(ret)
        }

    }
}
