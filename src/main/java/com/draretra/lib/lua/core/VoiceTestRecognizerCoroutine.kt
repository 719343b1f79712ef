/*
 * Runs one pronunciation assessment on an audio file: it starts a session with the callback, feeds
 * it the file, then stops the session and closes the file. Open or assess errors are printed and
 * swallowed.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssess
import java.io.FileInputStream

internal suspend fun doVoiceTestRecognizerTask(
    text: String,
    language: String,
    voicePath: String,
    serviceScenario: String,
    callBackLua: (String) -> Unit
) {

    val start = System.currentTimeMillis()
    val client = MicroSoft4PronAssess()
    // The session starts before the file opens, so the measured time includes opening it.
    client.startPron(text, language, VoiceTestRecognizerCallBack(start, serviceScenario, callBackLua))
    var inputStream: FileInputStream? = null
    try {
        inputStream = FileInputStream(voicePath)
        client.assess(inputStream)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // stop runs on every path, so a failed open or assess still ends the session.
        client.stop()
        inputStream?.close()
    }

}
