/*
 * Decodes an AAC file into PCM, wraps the PCM as WAV using the channel count and sample rate read
 * from the decoder after decoding, Base64-encodes the WAV, and passes it to the handler's
 * speech-to-text call.
 */
package com.draretra.lib.lua.core

import android.util.Base64
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.AACDecoder
import com.draretra.lib.lua.utils.WavMergeUtil
import java.io.File

/**
 * Unlike sttByMsResult, decode and request failures are not caught here and reach the caller.
 */
suspend fun sttByLuaResponse(
    voicePath: String,
    handler: TranslateHandler,
    language: String,
    duration: Int
): TranslateResponse? {
    val aacDecoder = AACDecoder()
    val pcmData = aacDecoder.decode(File(voicePath))
    val data = WavMergeUtil.pcmToWav(
        pcmData, aacDecoder.channel, aacDecoder.sampleRate
    )
    var fileStreamBase64 = Base64.encodeToString(data, Base64.DEFAULT)
    // Base64.DEFAULT breaks output into lines, so the newlines are stripped to send one continuous
    // string.
    fileStreamBase64 = fileStreamBase64.replace("\n", "")
    return handler.doSpeechToText(fileStreamBase64, language, duration)
}
