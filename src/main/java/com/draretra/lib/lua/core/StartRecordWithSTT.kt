/*
 * Hands the recording path and the start, recognized-text and error callbacks to the microphone
 * speech task's request, which then invokes them.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechWithMicPhoneTask
import java.io.File

internal fun startRecordWithSTTTask(
    task: MicroSoftSpeechWithMicPhoneTask,
    file: File,
    onStart: () -> Unit,
    onRecording: (String) -> Unit,
    onError: (String) -> Unit
) {
    task.request(file.absolutePath, {
        onStart()
    }, {
        onRecording(it)
    }, {
        onError(it)
    })
}
