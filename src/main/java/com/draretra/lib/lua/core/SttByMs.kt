/*
 * Turns an AAC recording into a WAV stream and runs Microsoft speech recognition on it through
 * SpeechRequest, with the language converted to BCP form plus the decoder's sample rate and
 * channel count. The request's callback builds a JSON object holding the token and region from the
 * stored access key. Any exception during decoding or the request is logged and returned as a
 * response with code -1 and the exception message, so callers always get a non-null result.
 */
package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechTask
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.speech.SpeechRequest
import com.draretra.lib.lua.utils.AACDecoder
import com.draretra.lib.lua.utils.TransUtil
import com.draretra.lib.lua.utils.WavMergeUtil
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import org.json.JSONObject

suspend fun sttByMsResult(voicePath: String, language: String): TranslateResponse {
    // Created before the try block so the catch branch can put the error code and message on it.
    var response = TranslateResponse()
    try {
        val aacDecoder = AACDecoder()
        val pcmData = aacDecoder.decode(File(voicePath))
        val data = WavMergeUtil.pcmToWav(
            pcmData, aacDecoder.channel, aacDecoder.sampleRate
        )
        val inputStream: InputStream = ByteArrayInputStream(data)
        LogUtils.i("TranslationApi", "sttByMS before language:$language")
        val lang = TransUtil.convertBCPLanguage(language)
        LogUtils.i("TranslationApi", "sttByMS use language:$lang")
        response = SpeechRequest().setLanguage(lang).setVoiceStream(inputStream)
            .setSampleRate(aacDecoder.sampleRate)
            .setChannel(aacDecoder.channel)
            .request(MicroSoftSpeechTask::class.java) {
                //获取scene为"default" engineName为"azure" keyName为"access_token"的key值
                val key = EngineConfigHelper.requestSTSKey("default", "azure", "access_token")
                var json = JSONObject()
                LogUtils.i("TranslationApi", "doVoiceTestRecognizer onRenewToken:$key")
                try {
                    // A missing key gives empty strings for token and region rather than leaving
                    // the fields out.
                    json.put("token", key?.token ?: "")
                    json.put("region", key?.region ?: "")
                } catch (e: Exception) {
                    LogUtils.e("TranslationApi", "", e)
                }
                // The JSON object is the lambda's result and goes back to the request as the
                // renewed credentials.
                json
            }
    } catch (e: Exception) {
        LogUtils.e("TranslationApi", "", e)
        // Errors here use -1, not the codes in TranslateCoder.
        response.code = -1
        response.errorMessage = e.message
    }
    return response
}
