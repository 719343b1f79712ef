package com.draretra.lib.lua.azure.msstt

/**
 * Where live speech comes from: 1 a pushed stream, 2 the microphone.
 */
enum class DATA_TYPE {
    STREAM,
    MICROPHONE
}
