/*
 * Decrypts Base64 text for Lua with a secret key through DataUtils.decryptToBytePKCS5, returning a
 * two-value tuple. On success Lua receives (plaintext, nil). When decoding or decryption throws,
 * it receives (nil, the exception message). A null array or fewer than two arguments gets null
 * instead of a tuple.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.DataUtils
import com.draretra.lib.lua.utils.Logger

/**
 * 解密
 */
class LuaDecryptReport : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Logger.d("LuaDecryptReport", "arguments : $arguments")
        if (arguments == null) return null
        try {
            if (arguments.size >= 2) {
                val secretKey = arguments[0].toString()
                Logger.d("LuaBridge-", "LuaDecryptReport  luaValue.valueType() = ${arguments[0].valueType()}")
                val target = arguments[1].toString()
                val ret = LuaTuple()
                try{
                    // The second argument is Base64-decoded first, then decrypted with the first
                    // argument as the key. Kotlin's String constructor decodes the resulting bytes
                    // as UTF-8.
                    val result = String(DataUtils.decryptToBytePKCS5(secretKey,Base64.decode(target, Base64.DEFAULT)))
                    ret.addReturnValue(result)
                    ret.addReturnValue(LuaValue())
                    // Only the plaintext length is logged, never the text itself.
                    Logger.v("LuaDecryptReport","return value length:${result.length}")

                } catch (e:Exception) {
                    Logger.e("LuaDecryptReport",e)
                    ret.addReturnValue(LuaValue())
                    ret.addReturnValue(e.message)
                }
                return LuaValue(ret)
            }
        } catch (e:Exception) {
            Logger.e("LuaBridge-", e)
        }
        return null
    }
}
