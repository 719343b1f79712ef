// Stand-in for okio's obfuscated member names as LuaLogInterceptor calls them (C = readString, J = request, d = buffer).
package com.draretra.lib.lua.net

import java.nio.charset.Charset

internal fun okio.Buffer.C(charset: Charset): String = readString(charset)

internal fun okio.BufferedSource.J(byteCount: Long): Boolean = request(byteCount)

internal fun okio.BufferedSource.d(): okio.Buffer = buffer
