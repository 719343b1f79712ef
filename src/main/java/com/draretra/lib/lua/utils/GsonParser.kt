/*
 * One Gson, built once in Provider, serves every caller. instance and Provider.getInstance()
 * return the same object.
 */
package com.draretra.lib.lua.utils

import com.google.gson.Gson

/**
 * The engine's one Gson: objects to JSON and back.
 */
class GsonParser private constructor() {
    private val gson = Gson()

    fun toJsonString(value: Any?): String = gson.toJson(value)

    fun <T> toObject(json: String, cls: Class<T>): T = gson.fromJson(json, cls)

    object Provider {
        private val parser = GsonParser()

        @JvmStatic
        fun getInstance(): GsonParser = parser
    }

    companion object {
        val instance: GsonParser
            get() = Provider.getInstance()
    }
}
