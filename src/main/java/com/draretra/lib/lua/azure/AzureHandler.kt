/*
 * Produces speech audio for text through the Azure Speech SDK, and reuses WAV files cached on disk
 * and word-timing maps cached in a KVCacheModel. doTextToSpeech first tries buildCacheResponse. On
 * a miss, initAzure builds a fresh SpeechConfig and SpeechSynthesizer, the code speaks SSML or
 * plain text and saves the WAV, and close releases both objects, so each synthesis gets its own
 * synthesizer. While speaking, WordEventListener fills the shared wordMap using prefixLen, and
 * both are reset at the start of each call. init should run before calls that need the word-map
 * cache, because mKvCacheModel is only set there.
 */
package com.draretra.lib.lua.azure

import android.app.Application

import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TransWordBoundary
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.MD5
import com.draretra.lib.lua.utils.TransUtil
import com.microsoft.cognitiveservices.speech.AudioDataStream
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult
import com.microsoft.cognitiveservices.speech.SpeechSynthesisWordBoundaryEventArgs
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.util.EventHandler

import java.io.File
import java.util.regex.Pattern

object AzureHandler {

    /**
     * Path of the last audio file produced or served from cache, read back through
     * obtainCacheAbsolutePath.
     */
    @Volatile
    private var cacheFile: String? = null

    /**
     * Created per synthesis in initAzure and released, together with the synthesizer, by close.
     */
    private var mSpeechConfig: SpeechConfig? = null
    private var mSynthesizer: SpeechSynthesizer? = null

    // Azure audio cache directory, defaults to "<sdk cache dir>/azure"
    var cachePath: String? = EngineSDK.obtainCacheDir()?.absolutePath?.let { absolutePath ->
        val dir = File("$absolutePath/azure")
        // Runs once when the object is first used; init may later replace the path with one from
        // TransUtil.initCacheFile.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        dir.absolutePath
    }

    // Not thread-safe
    private val wordMap = LinkedHashMap<Long, TransWordBoundary>()
    /**
     * True only when init was given a non-null model; it gates writing word maps to the KV cache.
     */
    private var isNeedCache = false
    private var mKvCacheModel: KVCacheModel? = null

    /**
     * Replaces the cache directory only when TransUtil returns a path, and stores the model, which
     * may be null.
     */
    @Synchronized
    fun init(application: Application?, model: KVCacheModel?): AzureHandler {
        // Initializes cache files ...
        initCacheFile(application, "azure")
        isNeedCache = model != null
        this.mKvCacheModel = model
        return this
    }

    private fun initCacheFile(context: Application?, dir: String?) {
        val cachePath = TransUtil.initCacheFile(context, dir)
        if (cachePath != null) {
            Logger.d("LuaBridge-", "initCacheFile:$cachePath")
            this.cachePath = cachePath
        }
    }

    /**
     * Fetches an Azure token via EngineConfigHelper and builds a new config and synthesizer,
     * overwriting the previous references. It returns false when no token comes back or
     * construction throws, and a true result must be followed by close. Example: target "auto"
     * uses open-range language detection, while any other target is mapped by convertBCPLanguage
     * and set as the synthesis language.
     */
    private fun initAzure(target: String, speechUrlPath: String, voiceName: String?): Boolean {
        Logger.d("LuaBridge-", "initAzure() joinFilePath:$speechUrlPath")
        try {
            val mAzureToken = EngineConfigHelper.requestSTSKey("default", "azure", "access_token")

            if (mAzureToken == null) {
                return false
            }

            mSpeechConfig = SpeechConfig.fromAuthorizationToken(mAzureToken.token, mAzureToken.region)
            // Blank or whitespace-only voice names are ignored.
            if (voiceName != null && voiceName.trim().isNotEmpty()) {
                mSpeechConfig?.speechSynthesisVoiceName = voiceName
            }

            if ("auto" == target) {
                Logger.d("LuaBridge-", "initAzure() auto")
                mSynthesizer =
                    SpeechSynthesizer(mSpeechConfig, AutoDetectSourceLanguageConfig.fromOpenRange(), null)
            } else {
                val transLanguage = TransUtil.convertBCPLanguage(target)
                mSpeechConfig?.apply {
                    speechSynthesisLanguage = transLanguage
                }
                Logger.d("LuaBridge-", "initAzure() target:$transLanguage")
                // No audio config is passed, so the audio is taken from the result rather than
                // sent to an output device.
                mSynthesizer = SpeechSynthesizer(mSpeechConfig, null)
            }

            // One listener instance is kept and attached to each new synthesizer; close detaches
            // it and drops it.
            if (null == wordEventListener) {
                wordEventListener = WordEventListener()
            }
            mSynthesizer?.WordBoundary?.addEventListener(wordEventListener)


            return true
        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
            return false
        } catch (err: Error) {
            Logger.e("LuaBridge-", err)
            return false
        }

    }

    /**
     * Placeholders in order: xml:lang, voice name, speaking style, prosody rate, prosody pitch,
     * and the escaped text.
     */
    private const val ssm =
        "<speak xmlns='http://www.w3.org/2001/10/synthesis' xmlns:mstts='http://www.w3.org/2001/mstts' xmlns:emo='http://www.w3.org/2009/10/emotionml' version='1.0' xml:lang='%s'><voice name='%s'><mstts:express-as style='%s'><prosody rate='%s' pitch='%s'>%s</prosody></mstts:express-as></voice></speak>"

    /**
     * Synthesizes text for target and returns a TranslateResponse with the WAV path, MD5 and
     * optional word boundaries. A rate above zero overrides the style speed, and
     * mustIncludeWordMap forces re-synthesis when the cached file has no stored map.
     */
    fun doTextToSpeech(
        text: String,
        target: String,
        voiceName: String? = null,
        rate: Double = 0.0,
        mustIncludeWordMap: Boolean = false
    ): TranslateResponse {
        // The KV key for word maps joins the text hash and target; for example, hash 42 and target
        // en give "42_en_azure".
        val key = "" + text.hashCode() + "_" + target + "_azure"
        Logger.d("LuaBridge-", "doTextToSpeech() key:$key")
        // Clears results left by the previous call, so this call's listener events start from an
        // empty map and a zero prefix.
        if (wordMap.isNotEmpty()) {
            Logger.d("LuaBridge-", "clear map ...")
            prefixLen = 0
            wordMap.clear()
        }

        val transResponse = TranslateResponse()
        transResponse.engine = "azure"
        transResponse.type = TransLuaConst.TRANS_TTS

        val joinFilePath = TransUtil.joinFilePath(text, target, cachePath, false, voiceName)
        Logger.d("LuaBridge-", "joinFilePath：$joinFilePath")
        val file = File(joinFilePath)

        // A cached file alone is not enough when mustIncludeWordMap is set: buildCacheResponse
        // then returns false and the code falls through to synthesis with the same response
        // object.
        if (file.exists()) {
            // cache file found ,if text == Input text
            Logger.d("LuaBridge-", "read cache ..")
            if (buildCacheResponse(transResponse, file, key, mustIncludeWordMap)) {
                return transResponse
            }
        }

        val initSuccess: Boolean = initAzure(target, joinFilePath, voiceName)
        if (!initSuccess) {
            transResponse.code = -1
            transResponse.errorMessage = "init azure failed key is null || region is null"
            return transResponse
        }

        val transLanguage = TransUtil.convertBCPLanguage(target)


        // A caller-given voice selects its style directly; otherwise the style comes from the
        // language.
        val voiceStyle = if (voiceName != null && voiceName.isNotEmpty()) {
            TransUtil.obtainVoiceStyleByVoice(voiceName)
        } else {
            TransUtil.obtainVoiceStyle(transLanguage)
        }
        Logger.d("LuaBridge-", "obtainVoiceStyle = $voiceStyle")
        // Strips anything shaped like a tag, so "a <b>c</b>" becomes "a c"; text with no tags
        // passes through unchanged.
        val p: Pattern = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(text)
        val realText = m.replaceAll("")

        var result: SpeechSynthesisResult? = null
        // Speed is the style's speakSpeed, or 1.0 without a style, and is replaced by rate when
        // rate is positive. Voice is the caller's name, or the style's voice when none is given.
        var speed = voiceStyle?.speakSpeed ?: 1.0
        if (rate > 0) speed = rate
        var voice = voiceName
        if (voice == null) voice = voiceStyle?.voice
        if (null != voiceStyle) {
            // Factors become SSML percentages: speed 0.75 gives "-25.0%", rate 1.5 gives "50.0%",
            // and pitch 1.0 gives "0.0%".
            val srcPatchSpeed = "${(speed - 1) * 100}%"
            val srcPitch = "${(voiceStyle.pitch - 1) * 50}%"
            // The text is escaped for the SSML, so "&" or a lone "<" keeps the markup valid.
            val ssmlText = realText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

            // Builds the SSML from the voice style (voice, style, speakSpeed, pitch) ...
            val format = String.format(
                ssm,
                voiceStyle.country,
                voice,
                voiceStyle.style,
                srcPatchSpeed,
                srcPitch,
                ssmlText
            )
            // prefixLen is set before SpeakSsml so that WordEventListener can subtract it from
            // each event's text offset during synthesis.
            prefixLen = TransUtil.resolveSsmString(format, ssmlText)
            Logger.d("LuaBridge-", "obtainVoiceStyle format = $format")
            result = mSynthesizer?.SpeakSsml(format)
        } else {
            // Without a style the plain text is spoken, and rate and voice go unused.
            prefixLen = 0
            result = mSynthesizer?.SpeakText(realText)
        }

        Logger.d("LuaBridge-", "result:$result")
        // Only a completed result is saved; an empty audio buffer is reported as an error, and the
        // result and SDK objects are still closed.
        if (result != null && result.reason == ResultReason.SynthesizingAudioCompleted) {
            val bytes = result.audioData
            if (bytes.isEmpty()) {
                Logger.d("LuaBridge-", "file not found ...")
                transResponse.code = -1
                transResponse.errorMessage = "error file not found"
                result.close()
                close()
                return transResponse
            }

            try {
                // The WAV is written to joinFilePath, which is the same path the cache lookup
                // checks on the next call.
                val fromResult = AudioDataStream.fromResult(result)
                Logger.d("LuaBridge-", "save to file ... fromResult.status:" + fromResult.status)

                try {
                    // clearCache may have removed the directory since cachePath was set.
                    file.parentFile?.mkdirs()
                    fromResult.saveToWavFile(joinFilePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                fromResult.close()

                transResponse.url = joinFilePath
                transResponse.isCached = false
                // The MD5 is computed from the file on disk after saving.
                transResponse.fileMD5 = MD5.md5File(file)
                transResponse.file = file
                transResponse.targetLang = target

                setCacheAbsolutePath(joinFilePath)
                Logger.d("LuaBridge-", "url:$transResponse")

                if (wordMap.isNotEmpty()) {
                    Logger.d("LuaBridge-", "SynthesisCompleted >>> wordMap:$wordMap")
                    // A copy, since the next call clears and refills the shared map.
                    transResponse.wordBoundary = LinkedHashMap(wordMap)
                    // Maps are persisted only when init supplied a KV model.
                    if (isNeedCache) {
                        TransUtil.storageMapToCache(key, wordMap, mKvCacheModel)
                    }
                }
            } catch (e: Exception) {
                Logger.e("LuaBridge-", e)
                transResponse.errorMessage = e.message
            }
        } else if (result != null && result.reason == ResultReason.Canceled) {
            val cancellationDetails = SpeechSynthesisCancellationDetails.fromResult(result)
            val details = cancellationDetails.toString()
            transResponse.code = -1
            transResponse.errorMessage = details
            Logger.e("LuaBridge-", "azure SynthesisCanceled error... cancellationDetails = $details")
        }
        // Releases the result and then the per-call synthesizer and config.
        result?.close()
        close()
        return transResponse
    }

    /**
     * Stops any speaking, detaches the listener and closes the synthesizer, then closes the
     * config. Each reference is set to null, so a second call does nothing. An exception while
     * closing one object is logged and leaves that reference set.
     */
    fun close() {
        if (mSynthesizer != null) {
            try {
                stopSynthesizing()
                if (wordEventListener != null) {
                    mSynthesizer?.WordBoundary?.removeEventListener(wordEventListener)
                    wordEventListener = null
                }
                mSynthesizer!!.close()
                mSynthesizer = null
            } catch (e: Exception) {
                Logger.e("LuaBridge-", e)
            }
        }
        if (mSpeechConfig != null) {
            try {
                mSpeechConfig!!.close()
                mSpeechConfig = null
            } catch (e: Exception) {
                Logger.e("LuaBridge-", e)
            }
        }
    }

    /**
     * Fills the response from the cached file before checking the word map, so on a false return
     * those fields are already set and may later be overwritten by synthesis. With needWordMap
     * false, a missing map is accepted and wordBoundary stays null.
     */
    private fun buildCacheResponse(
        transResponse: TranslateResponse,
        file: File,
        key: String,
        needWordMap: Boolean
    ): Boolean {
        transResponse.url = file.absolutePath
        transResponse.fileMD5 = MD5.md5File(file)
        transResponse.file = file
        transResponse.isCached = true

        val map = TransUtil.obtainTransCacheMap(key, mKvCacheModel)
        if (needWordMap && map == null) {
            // Word map required but missing from the cache: synthesize again.
            return false
        }
        Logger.d("LuaBridge-", "doTextToSpeech() obtainTransCacheMap:$map")
        transResponse.wordBoundary = map
        setCacheAbsolutePath(file.absolutePath)
        Logger.d("LuaBridge-", "doTextToSpeech() transResponse:$transResponse")
        return true
    }

    private var wordEventListener: WordEventListener? = null

    /**
     * Set on each call in doTextToSpeech and read by WordEventListener; zero means offsets are
     * used as reported.
     */
    private var prefixLen: Int = 0

    /**
     * Turns each SDK word-boundary event into a TransWordBoundary in the shared wordMap.
     */
    class WordEventListener : EventHandler<SpeechSynthesisWordBoundaryEventArgs> {
        override fun onEvent(
            sender: Any, e: SpeechSynthesisWordBoundaryEventArgs?
        ) {
            if (e == null) return

            // Example: prefixLen 200 and event offset 215 give 15; an offset of 150 would go
            // negative, so the raw 150 is kept.
            val textOffset: Long = if (e.textOffset - prefixLen < 0L) {
                e.textOffset
            } else {
                e.textOffset - prefixLen
            }
            Logger.d("LuaBridge-", "WordBoundary text offset:" + textOffset + " ")
            Logger.d("LuaBridge-", "WordBoundary wordLength:" + e.wordLength + " ")
            // Audio offset is in 100-ns ticks; converted to rounded milliseconds.
            val audioOffset = (e.audioOffset + 5 * 1000) / 10000 // Milliseconds。
            Logger.d("LuaBridge-", "WordBoundary audio offset:" + audioOffset + " ")
            val wordBoundary = TransWordBoundary()
            wordBoundary.textOffset = textOffset
            wordBoundary.wordLength = e.wordLength
            wordBoundary.audioOffset = audioOffset
            // The key is truncated instead, so that same event is stored under 1234; keys keep
            // insertion order.
            wordMap[e.audioOffset / 10000] = wordBoundary
        }
    }

    /**
     * Requests a stop without waiting on the SDK's returned future.
     */
    fun stopSynthesizing() {
        mSynthesizer?.StopSpeakingAsync()
    }

    /**
     * Returns a cached word map when both the audio file and its map exist. Otherwise it
     * synthesizes with mustIncludeWordMap and returns whatever map that produces, which can be
     * null. The file path here is built without a voice name.
     */
    fun getWordBoundaryCacheMap(text: String, target: String): Map<Long, TransWordBoundary>? {
        val currentKey = "" + text.hashCode() + "_" + target + "_azure"
        val joinFilePath = TransUtil.joinFilePath(text, target, cachePath, false, null)
        val file = File(joinFilePath)
        if (file.exists()) {
            //cache file found
            val map = TransUtil.obtainTransCacheMap(currentKey, mKvCacheModel)
            if (map != null) {
                return map
            }
        }

        val transResponse = doTextToSpeech(text, target, null, 0.0, true)
        return transResponse.wordBoundary
    }

    /**
     * The field is volatile, so a path written on one thread is visible when read on another.
     */
    fun setCacheAbsolutePath(path: String?) {
        cacheFile = path
    }

    fun obtainCacheAbsolutePath(): String? {
        return cacheFile
    }
}
