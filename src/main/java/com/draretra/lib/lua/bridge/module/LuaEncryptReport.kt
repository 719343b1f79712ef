/*
 * Encrypts a string for Lua with DataUtils.encryptToBytePKCS5. It returns the ciphertext as
 * single-line Base64 in a tuple (ciphertext, nil), or (nil, exception message) when encryption
 * fails. A null array or fewer than two arguments gets null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.DataUtils
import com.draretra.lib.lua.utils.Logger

/**
 * 加密
 */
class LuaEncryptReport : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Logger.d("LuaEncryptReport", "arguments : $arguments")
        if (arguments == null) return null
        try {
            if (arguments.size >= 2) {
                val secretKey = arguments[0].toString()
                Logger.d("LuaBridge-", "LuaEncryptReport  luaValue.valueType() = ${arguments[0].valueType()}")
                val target = arguments[1].toString()
                val ret = LuaTuple()
                try{
                    val byte = Base64.encodeToString(DataUtils.encryptToBytePKCS5(secretKey,target), Base64.DEFAULT)
                    // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, and
                    // removing each \n leaves one line. For example, a 48-byte ciphertext encodes
                    // to 64 characters plus a newline and is returned as 64 characters.
                    ret.addReturnValue(byte.replace("\n", ""))
                    ret.addReturnValue(LuaValue())
                } catch (e:Exception) {
                    Logger.e("LuaEncryptReport",e)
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
