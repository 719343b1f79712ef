package util

import java.io.InputStream

object NetUtils {
    /** Reads the whole stream as UTF-8 text and closes it. */
    fun read(input: InputStream): String = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
}
