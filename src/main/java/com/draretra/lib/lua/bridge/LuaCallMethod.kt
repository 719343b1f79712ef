/*
 * Bridges the app to translation, transliteration, speech and language-detection functions of a
 * loaded Lua script, turning each Lua table result into a TranslateResponse or a plain value.
 * Every call goes through executeMethod, which runs the named Lua function with a 15 000 ms limit
 * and reports any throwable to the global error listener; isSuccess then reads the table's numeric
 * code into the response. Text-to-speech audio is either downloaded from a returned URL or
 * Base64-decoded and written under cachePath, optionally per text segment and then merged into one
 * file whose path is remembered in cacheFile. Translation, transliteration, speech-to-text and
 * detection results are written to the key-value cache only when init was given a cache model. The
 * shared is429Code flag, set from outside, replaces the error text of the next failed Lua result
 * in the speech, translate or transliterate paths and is then cleared.
 */
package com.draretra.lib.lua.bridge

import android.app.Application
import android.text.TextUtils
import android.util.Base64
import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.consts.TransLuaConst
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateCoder
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.FileIOUtils
import com.draretra.lib.lua.utils.GsonParser
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.MD5
import com.draretra.lib.lua.utils.TransUtil
import com.draretra.lib.lua.utils.WavMergeUtil
import fileutil.TempFileCleaner
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume

/**
 * 调用lua函数
 */
object LuaCallMethod {

    /**
     * Told about any throwable raised while running a Lua function in executeMethod; when null,
     * such errors are only logged.
     */
    private var mGlobalErrorListener: LuaGlobalErrorListener? = null

    /**
     * Absolute path of the most recent audio file written by the download, single-file or merge
     * paths; obtainCacheAbsolutePath returns it, and each new file overwrites it.
     */
    private var cacheFile: String? = null

    /**
     * Store used by the translation, transliteration, speech-to-text and language-detection
     * caches; set by init.
     */
    private var mKvCacheModel: KVCacheModel? = null

    /**
     * True only when init received a non-null cache model; every cache write is skipped while it
     * is false, though the cache lookups still run.
     */
    private var isNeedCache = false

    /**
     * Limit in milliseconds, 10 000, passed to the HTTP fetch when downloading TTS audio; Lua
     * calls use their own 15 000 ms limit in executeMethod.
     */
    private const val TIMEOUT = (10 * 1000).toLong()

    /**
     * Directory for downloaded and merged audio. The init block first sets it to a lua folder
     * under the engine cache directory, and init replaces it when TransUtil yields a path; if
     * neither supplies one it stays null, and downloads then fail with no cache path.
     */
    var cachePath: String? = null

    /**
     * Written from outside through set429Code and volatile so a write from another thread is seen.
     * Each failure branch that reads it swaps in a rate-limit message and clears it, so one flag
     * affects one failed response.
     */
    @Volatile
    private var is429Code = false


    /**
     * Runs on first access to the object, before init, so cachePath is already usable even if init
     * is never called; the folder is created when missing.
     */
    init {
        val cacheDir = EngineSDK.obtainCacheDir()
        if (cacheDir != null) {
            val file = File(cacheDir.absolutePath + "/lua")
            if (!file.exists()) {
                file.mkdirs()
            }
            cachePath = file.absolutePath
        }
    }

    /**
     * 文本转语音
     * @param context context
     * @param text 源语言文本
     * @return TranslateResponse
     */
    suspend fun doTextToSpeech(
        context: LuaContext,
        text: String,
        target: String?,
        participle: Boolean,
        voiceName: String? = null,
        rate: Double = 0.0,
    ): TranslateResponse {
        Logger.i(
            "LuaBridge-",
            "doTextToSpeech() text:$text  target:$target participle:$participle"
        )
        // This one response object is shared by every step below, including each segment call, so
        // its fields build up across calls.
        val translateResponse = TranslateResponse()
        translateResponse.targetLang = target
        translateResponse.type = TransLuaConst.TRANS_TTS
        try {
            // fileName names the downloaded file when a single request returns a URL; pathName is
            // the final file for Base64 audio and the merge target in segmented mode.
            val fileName = TransUtil.obtainFileName(text, target, true, voiceName)

            Logger.d("LuaBridge-", "doTextToSpeech() fileName:$fileName")

            val pathName = TransUtil.joinFilePath(text, target, cachePath, true, voiceName)

            Logger.d("LuaBridge-", "doTextToSpeech() pathname:$pathName")


            // Extra options handed to the Lua function as its third argument; the map stays empty
            // when neither a voice nor a rate is given.
            val hashMap = HashMap<String, String>()
            if (!voiceName.isNullOrEmpty()) {
                hashMap["voice"] = voiceName
            }
            // Rate is a multiplier turned into a signed percentage: 1.5 gives 50.0% and 1.0 gives
            // 0.0%, while zero or a negative rate leaves the key out.
            if (rate > 0) {
                hashMap["rate"] = "${(rate - 1) * 100}%"
            }
            // Without segmentation the whole text goes to Lua once, and that call's response is
            // returned as is.
            if (!participle) {
                return executeTTS(
                    context,
                    text,
                    target,
                    translateResponse,
                    fileName,
                    participle,
                    pathName,
                    hashMap
                )
            } else {
                // 返回参与多合一操作的数据
                val arrayByte = ArrayList<ByteArray>()
                // 返回 参与多合一操作的数据
                val arrayList = ArrayList<String>()
                // Splits on sentence punctuation, or into two halves when the text has none; see
                // participleText.
                val textComponents = participleText(text)
                //分段合成
                Logger.i(
                    "LuaBridge-",
                    "participleText:${textComponents.size}"
                )
                for (item in textComponents) {
                    if (item.isEmpty()) {
                        Logger.i("LuaBridge-", "participleText item is null")
                        continue
                    }
                    // Each segment file name comes from the segment's hash code and the target,
                    // e.g. hash 42 and target en give 42-en.wav, so segments with equal text share
                    // one name.
                    val hashCode = item.hashCode().toString()
                    val fileName1 = "$hashCode-$target.wav"
                    // A failure of an earlier segment must not mark this one failed.
                    translateResponse.code = 0
                    translateResponse.errorMessage = null
                    //分片
                    val itemRsp = executeTTS(
                        context,
                        item,
                        target,
                        translateResponse,
                        fileName1,
                        participle,
                        pathName,
                        hashMap
                    )
                    Logger.i("LuaBridge-", "itemRsp:${itemRsp.code}")
                    // executeTTS writes into the shared translateResponse and returns it, so
                    // itemRsp is that same object for every segment. Its code and errorMessage are
                    // reset above; a url or audioData left by an earlier segment is still present,
                    // so only a segment whose own code is 0 is taken.
                    if (itemRsp.code == 0) {
                        // An http segment contributes its url, which the download sets to the
                        // local file path; a binary segment contributes its decoded bytes.
                        if (itemRsp.audioType == "http") {
                            arrayList.add(itemRsp.url.toString())
                        } else {
                            Logger.d("LuaBridge-", "binary")
                            itemRsp.audioData?.let {
                                arrayByte.add(it)
                            }
                        }
                    }
                }
                Logger.d("LuaBridge-", "pathName:$pathName")
                // The merged result always goes to pathName, whichever of the two sources is used.
                val savePath = File(pathName)
                // Downloaded segments take priority: when any exist, byte segments collected in
                // the same run are ignored.
                if (arrayList.size > 0) {
                    Logger.i("LuaBridge-", "arrayList:${arrayList.size}")
                    // On success the merged file replaces the segment data as the response's file,
                    // url and MD5, and becomes the path returned by obtainCacheAbsolutePath.
                    if (WavMergeUtil.mergeWav(arrayList, savePath, cachePath)) {
                        Logger.d("LuaBridge-", "mergeMultipleFileToOne success")
                        translateResponse.fileMD5 = MD5.md5File(savePath)
                        translateResponse.url = savePath.absolutePath
                        setCacheAbsolutePath(savePath.absolutePath)
                        translateResponse.isCached = false
                        translateResponse.file = savePath
                        translateResponse.code = 0
                        translateResponse.errorMessage = null
                    } else {
                        translateResponse.code = TranslateCoder.ERROR_FAILURE
                        translateResponse.errorMessage = "error file not merge"
                    }
                    // Segment files and temp_output.wav in cachePath are passed to TempFileCleaner
                    // whether or not the merge succeeded.
                    arrayList.forEach { url ->
                        TempFileCleaner.deleteFile(url)
                    }
                    arrayList.clear()
                    val tempFile = File(cachePath, "temp_output.wav")
                    TempFileCleaner.deleteFile(tempFile)
                } else {
                    // When no segment produced either a file or bytes, neither branch runs, and
                    // the response keeps the code left by the last segment processed, or its
                    // initial value if every segment was empty.
                    if (arrayByte.size > 0) {
                        Logger.d(
                            "LuaBridge-",
                            "participleRspByte size = ${arrayByte.size}"
                        )
                        // FileIOUtils merges the segment bytes into one array; a null or empty
                        // merge counts as failure, and otherwise the bytes are written to pathName
                        // by storageToDisk.
                        val mergeArray = FileIOUtils.mergeMultipleByte(arrayByte)
                        if (mergeArray != null && mergeArray.isNotEmpty()) {
                            val path = storageToDisk(mergeArray, translateResponse, pathName)
                            if (path.isNullOrEmpty()) {
                                Logger.d("LuaBridge-", "storageToDisk path is null ..")
                                translateResponse.code = TranslateCoder.ERROR_FAILURE
                                translateResponse.errorMessage = "error file not found"
                            } else {
                                translateResponse.code = 0
                                translateResponse.errorMessage = null
                            }
                        } else {
                            translateResponse.code = TranslateCoder.ERROR_FAILURE
                            translateResponse.errorMessage = "error file not found"
                        }
                    }
                }
                Logger.d(
                    "LuaBridge-",
                    "mergeMultipleFileToOne rsp:$translateResponse"
                )
                return translateResponse
            }
        } catch (ex: Exception) {
            // Any exception from naming, splitting, calling Lua or merging becomes ERROR_FAILURE
            // carrying the exception's message.
            Logger.d("LuaBridge-", "ex: ${ex.message}")
            translateResponse.code = TranslateCoder.ERROR_FAILURE
            translateResponse.errorMessage = ex.message
        }
        return translateResponse
    }

    /**
     * Runs do_text_to_speech for one piece of text and writes the outcome into the given response,
     * which it also returns. An http result is downloaded to cachePath/fileName; a binary result
     * is Base64-decoded and either written to pathName or, when participle is true, left in
     * audioData for the caller to merge.
     */
    private suspend fun executeTTS(
        context: LuaContext,
        text: String,
        target: String?,
        translateResponse: TranslateResponse,
        fileName: String,
        participle: Boolean,
        pathName: String,
        map: Map<String, String>
    ): TranslateResponse {
        Logger.d("LuaBridge-", "executeTTS() text$text target:$target fileName:$fileName")
        val result = executeMethod(
            context,
            "do_text_to_speech",
            text,
            target,
            map
        )
        // The raw Lua table is kept as JSON on every call, whether it succeeded or not.
        translateResponse.luaResult = GsonParser.instance.toJsonString(result?.toMap())
        // isSuccess also sets code, so on success code is already 0 and only the failure paths
        // below change it.
        if (isSuccess(result, translateResponse)) {
            val resultMap = result?.toMap()
            if (resultMap.isNullOrEmpty()) {
                translateResponse.code = TranslateCoder.ERROR_FAILURE
                translateResponse.errorMessage = "error result is null"
                return translateResponse
            }
            // engine is read with a nullable cast, so a missing engine leaves the field null.
            translateResponse.engine = resultMap["engine"] as String?
            val any = resultMap["result"]
            if (any is Map<*, *>) {
                Logger.d("LuaBridge-", "doTextToSpeech() any:$any")
                val dataMap = any as Map<String, Any?>
                val audioType = dataMap["type"] as String?
                if (audioType != null && audioType == "http") {
                    translateResponse.audioType = audioType
                    val method = dataMap["method"] as String?
                    val header = dataMap["header"]
                    val url = dataMap["url"] as String
                    // The download is tried only when header is a table; its entries become
                    // request headers, so every key and value must be a string.
                    if (header is Map<*, *>) {
                        Logger.d(
                            "LuaBridge-",
                            "doTextToSpeech() header:$header"
                        )
                        Logger.d(
                            "LuaBridge-",
                            "doTextToSpeech() method:$method url:$url"
                        )
                        try {
                            // Cast failures and fetch errors thrown during the download land in
                            // the catch below as ERROR_FAILURE with their message.
                            return downloadFileFromTTS(
                                url,
                                header,
                                translateResponse,
                                fileName,
                                pathName
                            )
                        } catch (e: Exception) {
                            translateResponse.code = TranslateCoder.ERROR_FAILURE
                            translateResponse.errorMessage = e.message
                        }
                    }
                } else if (audioType != null && audioType == "binary") {
                    try {
                        translateResponse.audioType = audioType
                        val audio = dataMap["audio"] as String
                        // Invalid Base64 throws IllegalArgumentException, which the catch below
                        // reports as error file not found, as it does for a missing audio field.
                        val arrayByte = Base64.decode(audio, Base64.DEFAULT)
                        if (!participle) {
                            writeFileForOne(arrayByte, translateResponse, pathName)
                        } else {
                            Logger.d("LuaBridge-", "分片")
                            translateResponse.audioData = arrayByte
                        }
                    } catch (e: Exception) {
                        Logger.i("LuaBridge-", "error:${e.message}")
                        translateResponse.code = TranslateCoder.ERROR_FAILURE
                        translateResponse.errorMessage = "error file not found"
                    }
                }
            }
        } else {
            // On failure, code already holds the Lua code or ERROR_FAILURE from isSuccess, so only
            // the message is set here; without the flag it is the Lua value as text.
            if (is429Code) {
                translateResponse.errorMessage = "Too many attempts, try again later."
                set429Code(false)
            } else {
                translateResponse.errorMessage = result?.toString()
            }
        }
        return translateResponse
    }

    /**
     * 下载音频文件到缓存目录
     */
    private suspend fun downloadFileFromTTS(
        url: String,
        header: Map<*, *>,
        translateResponse: TranslateResponse,
        fileName: String,
        pathName: String,
    ): TranslateResponse = suspendCancellableCoroutine { continuation ->
        if (!cachePath.isNullOrEmpty()) {
            // The target is cachePath/fileName, not pathName; parent directories are created just
            // before writing.
            val file = File(cachePath, fileName)
            val params = HashMap<String, String>()
            // Header pairs from the Lua table are copied into a string map; a non-string key or
            // value throws ClassCastException out of this block to the caller's catch.
            header.forEach { (key, value) ->
                params[key as String] = value as String
            }
            // LuaFetcher.get returns the response directly, so the download completes before this
            // block ends; TIMEOUT is passed as its limit.
            val response = LuaFetcher.get(url, params, false, TIMEOUT)
            // A null response or a non-2xx status fails with the HTTP code in the message, e.g.
            // download failure: 403, or download failure: null when no response came back.
            if (response == null || !response.isSuccessful) {
                translateResponse.code = TranslateCoder.ERROR_FAILURE
                translateResponse.errorMessage = "download failure: ${response?.code}"
                // Each branch resumes at most once and only while the coroutine is still active,
                // so a caller that was cancelled is not resumed.
                if (continuation.isActive) {
                    Logger.d("LuaBridge-", "isActive:${continuation.isActive}")
                    continuation.resume(translateResponse)
                }
            } else {
                val resultBytes = response.body?.bytes()
                if (resultBytes != null) {
                    try {
                        file.parentFile?.mkdirs()
                        // Writing, hashing and resuming all happen inside use; an exception while
                        // writing or hashing resumes with ERROR_FAILURE instead.
                        FileOutputStream(file).use { os ->
                            os.write(resultBytes)
                            translateResponse.url = file.absolutePath
                            translateResponse.fileMD5 = MD5.md5File(file)
                            translateResponse.file = file
                            translateResponse.isCached = false
                            setCacheAbsolutePath(translateResponse.url)
                            Logger.i(
                                "LuaBridge-",
                                "path:${file.absolutePath},isActive:${continuation.isActive}"
                            )
                            if (continuation.isActive) {
                                continuation.resume(translateResponse)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.e("LuaBridge-", e)
                        translateResponse.code = TranslateCoder.ERROR_FAILURE
                        translateResponse.errorMessage = e.message
                        if (continuation.isActive) {
                            continuation.resume(translateResponse)
                        }
                    }
                } else {
                    translateResponse.code = TranslateCoder.ERROR_FAILURE
                    translateResponse.errorMessage = "failure data is null"
                    if (continuation.isActive) {
                        Logger.d("LuaBridge-", "isActive:${continuation.isActive}")
                        continuation.resume(translateResponse)
                    }
                }
            }
        } else {
            // With no cache directory nothing is fetched, and the coroutine resumes at once with a
            // failure.
            translateResponse.code = TranslateCoder.ERROR_FAILURE
            translateResponse.errorMessage = "no cache path"
            continuation.resume(translateResponse)
        }
    }

    /**
     * 保存合成的音频文件
     */
    private fun writeFileForOne(
        it: ByteArray,
        rsp: TranslateResponse,
        pathname: String,
    ) {
        Logger.i("LuaBridge-", "writeFileForOne() binary pathName = $pathname")
        // Only a null path marks failure; on success storageToDisk has already filled url, file
        // and MD5, and code stays as isSuccess left it.
        val storagePath = storageToDisk(it, rsp, pathname)
        if (storagePath == null) {
            rsp.code = TranslateCoder.ERROR_FAILURE
            rsp.errorMessage = "error file not found"
        }
    }

    private fun storageToDisk(
        audioData: ByteArray,
        transResponse: TranslateResponse,
        pathname: String
    ): String? {
        Logger.d("LuaBridge-", "storageToDisk() pathName = $pathname")
        val ttsFile = File(pathname)
        // Returns the absolute path only when the write reports success and the file exists
        // afterwards; otherwise it returns null and leaves the response unchanged.
        return if (FileIOUtils.writeFileFromBytesByStream(pathname, audioData) && ttsFile.exists()) {
            transResponse.fileMD5 = MD5.md5File(ttsFile)
            transResponse.isCached = false
            transResponse.url = ttsFile.absolutePath
            transResponse.file = ttsFile
            Logger.d(
                "LuaBridge-",
                "storageToDisk absolutePath${ttsFile.absolutePath}"
            )
            ttsFile.absolutePath
        } else {
            null
        }
    }


    /**
     * 语音合成文字
     * @param context context
     * @param audioContent 原语言音频内容
     * @param language 原语言
     * @param duration 音频时长
     */
    fun doSpeechToText(
        context: LuaContext,
        audioContent: String,
        language: String,
        duration: Int
    ): TranslateResponse {
        Logger.i(
            "LuaBridge-",
            "doSpeechToText() doSpeechToText!=null:${audioContent.isNotEmpty()}language:%s$language duration:$duration"
        )
        // Cache key from the audio's hash code and the language, e.g. hash 123 and en give
        // 123_en_stt_v1; duration is not part of the key, so the same audio and language always
        // reach the same entry.
        val key = "${audioContent.hashCode()}_${language}_stt_v1"
        val translateResponse = TranslateResponse()
        translateResponse.type = TransLuaConst.TRANS_STT
        try {
            // A cache hit skips Lua entirely and returns the stored response marked isCached; the
            // response built above is then dropped.
            val cacheResponse = TransUtil.obtainTransCache(key, mKvCacheModel)
            if (cacheResponse != null) {
                Logger.d(
                    "LuaBridge-",
                    "doSpeechToText() cache obtainTransCache:$cacheResponse"
                )
                cacheResponse.isCached = true
                return cacheResponse
            } else {
                val result =
                    executeMethod(
                        context, "do_speech_to_text", audioContent, language, duration
                    )
                Logger.d("LuaBridge-", "doSpeechToText() result:$result")
                translateResponse.luaResult = GsonParser.instance.toJsonString(result?.toMap())
                // isSuccess copies the Lua code into the response before the branches below read
                // it.
                val success = isSuccess(result, translateResponse)
                val resultMap = result?.toMap()
                if (success) {
                    if (!resultMap.isNullOrEmpty()) {
                        translateResponse.engine = resultMap["engine"] as String?
                        translateResponse.result = resultMap["result"] as String?
                        translateResponse.srcLanguage = resultMap["src_lang"] as String?
                        if (isNeedCache) {
                            // Only successful results are cached, and only when init received a
                            // cache model.
                            TransUtil.storageJsonToCache(key, translateResponse, mKvCacheModel)
                        }
                    } else {
                        translateResponse.errorMessage = resultMap?.get("message") as String
                    }
                } else {
                    // The error text comes from the table's message field, or from the whole value
                    // as text when there is no table; the rate-limit flag then overrides both.
                    if (resultMap.isNullOrEmpty()) {
                        translateResponse.errorMessage = result?.toString()
                    } else {
                        translateResponse.errorMessage = resultMap["message"] as String?
                    }
                    if (is429Code) {
                        translateResponse.errorMessage = "Too many attempts, try again later."
                        set429Code(false)
                    }
                }
                return translateResponse
            }
        } catch (e: Exception) {
            // Exceptions, including those from the cache lookup and from casts, give ERROR_FAILURE
            // with the exception's message.
            Logger.e("LuaBridge-", "e= $e")
            translateResponse.code = TranslateCoder.ERROR_FAILURE
            translateResponse.errorMessage = e.message
        }
        return translateResponse
    }

    /**
     * 音译源语言文本
     * @param context context
     * @param text 源语言文本
     * @param target 源语言名称
     */
    fun doTransliterate(
        context: LuaContext,
        text: String,
        target: String
    ): TranslateResponse {
        Logger.i("LuaBridge-", "doTransliterate() text:$text target:$target")
        // Hash code and target are joined without a separator, e.g. hash 77 and ru give
        // 77ru_transliterate.
        val key = "${text.hashCode()}${target}_transliterate"
        val translateResponse = TranslateResponse()
        translateResponse.type = TransLuaConst.TRANSLITERATE
        try {
            // A cache hit returns the stored response marked isCached without calling Lua.
            val cacheResponse = TransUtil.obtainTransCache(key, mKvCacheModel)
            if (cacheResponse != null) {
                Logger.d(
                    "LuaBridge-",
                    "doTransliterate() cache obtainTransCache:$cacheResponse"
                )
                cacheResponse.isCached = true
                return cacheResponse
            } else {
                val result = executeMethod(context, "do_transliterate", text, target)
                Logger.d("LuaBridge-", "doTransliterate() result:$result")
                translateResponse.luaResult = GsonParser.instance.toJsonString(result?.toMap())
                // A null result means executeMethod caught an error or got an empty method name.
                if (result != null) {
                    val resultMap = result.toMap()
                    if (isSuccess(result, translateResponse)) {

                        // Safe casts leave a field null when the table holds a different type for
                        // that key.
                        translateResponse.result = resultMap["result"] as? String
                        translateResponse.srcLanguage = resultMap["src_lang"] as? String
                        translateResponse.targetLang = resultMap["dst_lang"] as? String
                        translateResponse.engine = resultMap["engine"] as? String
                        if (isNeedCache) {
                            TransUtil.storageJsonToCache(key, translateResponse, mKvCacheModel)
                        }
                    } else {
                        if (is429Code) {
                            translateResponse.errorMessage = "Too many attempts, try again later."
                            set429Code(false)
                        } else {
                            translateResponse.errorMessage = resultMap["message"] as? String
                        }
                    }
                } else {
                    translateResponse.code = TranslateCoder.ERROR_FAILURE
                    translateResponse.errorMessage = "error result is null"
                }
                return translateResponse
            }
        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
            translateResponse.code = TranslateCoder.ERROR_FAILURE
            // Every exception reports the fixed text error result is null, not the exception's
            // message.
            translateResponse.errorMessage = "error result is null"

        }
        return translateResponse
    }

    /**
     * 返回目标语言的Map数据
     * @param context context
     * @param text 源语言文本
     * @param source 源语言名称
     * @param pTarget 目标语言名称
     * @return TranslateResponse
     */
    fun doTranslate(
        context: LuaContext,
        text: String,
        source: String,
        pTarget: String,
        trans_ts: Long,
        needTryTransliteration: Boolean = false
    ): TranslateResponse {
        Logger.i(
            "LuaBridge-",
            "doTranslate() text:$text source:$source pTarget:$pTarget trans_ts:$trans_ts"
        )
        // Key pattern is hash, source, underscore, target, e.g. hash 99, en and fr give
        // 99en_fr_translate. This method only writes it and never reads it back, so every call
        // goes to Lua.
        val key =
            "${text.hashCode()}$source${"_"}${pTarget}_translate"
        val translateResponse = TranslateResponse()
        translateResponse.type = TransLuaConst.TRANSLATE
        try {
            // trans_ts is passed through to Lua as the fourth argument.
            val result = executeMethod(
                context,
                "do_translate",
                text,
                source,
                pTarget,
                trans_ts
            )
            Logger.d("LuaBridge-", "doTranslate() result:$result")
            translateResponse.luaResult = GsonParser.instance.toJsonString(result?.toMap())
            if (result != null) {
                val resultMap = result.toMap()
                if (isSuccess(result, translateResponse)) {

                    translateResponse.result = resultMap["result"] as? String
                    translateResponse.srcLanguage = resultMap["src_lang"] as? String
                    translateResponse.engine = resultMap["engine"] as? String
                    translateResponse.transLimit = resultMap["translit"] as? String
                    translateResponse.targetLang = resultMap["dst_lang"] as? String
                    translateResponse.srcTransLit = resultMap["src_translit"] as? String
                    (resultMap["support_translit"] as? Boolean)?.let {
                        translateResponse.supportTranslit = it
                    }

                    // A second Lua call is made only when it was asked for and the result has
                    // neither a source transliteration nor support for one; it uses the detected
                    // source language when Lua returned one.
                    if (needTryTransliteration && (translateResponse.srcTransLit.isNullOrEmpty() && !translateResponse.supportTranslit)) {
                        // doTransliterate may answer from its own cache and catches its own
                        // exceptions, so its failure just leaves srcTransLit unset.
                        val transliterateResponse = doTransliterate(
                            context,
                            text,
                            translateResponse.srcLanguage
                                ?: source
                        )
                        Logger.i(
                            "LuaBridge-",
                            "doTranslate() need translit and res is:$transliterateResponse"
                        )
                        if ((transliterateResponse.result?.length ?: 0) > 0) {
                            translateResponse.srcTransLit = transliterateResponse.result
                        }
                    }

                    // The cache write comes after the transliteration step, so the stored entry
                    // includes srcTransLit.
                    if (isNeedCache) {
                        TransUtil.storageJsonToCache(key, translateResponse, mKvCacheModel)
                    }
                } else {
                    if (is429Code) {
                        translateResponse.errorMessage = "Too many attempts, try again later."
                        set429Code(false)
                    } else {
                        translateResponse.errorMessage = resultMap["message"] as? String
                    }
                }
            } else {
                translateResponse.code = TranslateCoder.ERROR_FAILURE
                translateResponse.errorMessage = "error result is null"
            }
        } catch (e: Exception) {
            Logger.e("LuaBridge-", "e = $e")
            translateResponse.code = TranslateCoder.ERROR_FAILURE
            translateResponse.errorMessage = e.message
        }
        return translateResponse
    }

    /**
     * 返回目标源语言
     * @param context context
     * @param text 源语言文本
     * @param scene 场景
     * @return String
     */
    fun doDetectLanguage(context: LuaContext, text: String, scene: String): String {
        Logger.i(
            "LuaBridge-",
            "doDetectLanguage() text = $text scene = $scene"
        )
        // Key is the hash code and the scene, e.g. hash 5 and chat give 5_chat.
        val key = "${text.hashCode()}_${scene}"
        Logger.i("LuaBridge-", "doDetectLanguage() key = $key")
        val cache = TransUtil.obtainLanguageCache(key, mKvCacheModel)
        Logger.i("LuaBridge-", "doDetectLanguage() cache = $cache")
        // A non-empty cached language returns at once, without calling Lua.
        if (!cache.isNullOrEmpty()) {
            return cache.toString()
        }
        // The scene also goes to Lua inside a table passed as the second argument.
        val map = mapOf("scene" to scene)
        val result = executeMethod(context, "do_detect_lang", text, map)
        Logger.i("LuaBridge-", "doDetectLanguage() result = $result")
        // This response only receives the code from isSuccess and is never returned.
        val translateResponse = TranslateResponse()
        if (isSuccess(result, translateResponse)) {
            val resultMap = result?.toMap()
            // A successful result must hold lang as a string; this method has no catch, so a
            // missing or non-string value throws to the caller.
            val language = resultMap?.get("lang") as String
            if (isNeedCache) {
                TransUtil.storageLanguageToCache(key, language, mKvCacheModel)
            }
            return language
        }
        // Any failure, including a rate-limited one, returns an empty string; the 429 flag is
        // neither read nor cleared here.
        return ""
    }

    /**
     * 获取 lua 版本
     * @param context context
     * @return String
     */
    fun getLuaVersion(context: LuaContext): String {
        val result = executeMethod(context, "get_version")
        Logger.d("LuaBridge-", "getLuaVersion() version:${result?.toString()}")
        // The Lua value's text form is returned; a failed call gives an empty string.
        return result?.toString() ?: ""
    }

    /**
     * 获取断句分隔符
     */
    fun obtainDelimiter(context: LuaContext): String {
        // get_delimiter is called with no arguments, and its value is returned as text.
        val result = executeMethod(context, "get_delimiter")
        Logger.d(
            "LuaBridge-",
            "obtainDelimiter() result = $result"
        )
        return result.toString()
    }

    /**
     * 调用lua方法
     * @param context LuaContext
     * @param method function name
     * @param args parameters
     * @return LuaValue
     */
    fun executeMethod(
        context: LuaContext,
        method: String,
        vararg args: Any?
    ): LuaValue? {
        // An empty name returns null without touching Lua, the same result as a failed call.
        if (method.isEmpty()) {
            return null
        }
        return try {
            // Runs the function with a 15 000 ms limit; args is the vararg array passed on
            // unchanged.
            LuaSafeExecutor.executeMethodSync(context, method, args, 15000L)
        } catch (e: Throwable) {
            Logger.e("LuaBridge-", "executeMethod error: method=$method", e)
            mGlobalErrorListener?.onError(e)
            return null
        }
    }


    /**
     * 执行 lua 脚本
     */
    fun executeScript(context: LuaContext, script: String?): LuaValue? {
        Logger.i("LuaBridge-", "executeScript()")
        // A null or empty script gives null; otherwise errors from evaluation are not caught here.
        return if (TextUtils.isEmpty(script)) {
            null
        } else {
            context.evalScript(script)
        }
    }

    /**
     * Lua numbers arrive as Double, so only a Double code of 0 counts as success. A non-zero code
     * is still copied to the response. For example, 429.0 sets code 429 and returns false. A result
     * without a number code (nil, not a table) sets ERROR_FAILURE.
     */
    private fun isSuccess(result: LuaValue?, translateResponse: TranslateResponse): Boolean {
        if (result != null && result.valueType() == LuaValueType.Map) {
            val resultMap = result.toMap()
            val code = resultMap["code"]
            if (code is Double) {
                translateResponse.code = code.toInt()
                if (translateResponse.code == 0) {
                    return true
                }
                return false
            }
        }
        translateResponse.code = TranslateCoder.ERROR_FAILURE
        return false
    }

    /**
     * 分段合成文本
     * @param text 源语言文本
     * @return List<String>
     */
    private fun participleText(text: String): List<String> {
        val newLine = "\n"
        val separator = ","
        
        // Newlines become commas, so line breaks alone never split the text.
        val newText = text.replace(newLine, separator)
        
        // Splits on ASCII . ! ; ? and the full-width 。 and ；, and a trailing mark leaves an empty
        // last piece, e.g. "Hi. Bye." gives "Hi", " Bye" and "", which the caller skips.
        val pattern = Regex("[.。!;；?]")
        val textComponents = newText.split(pattern)

        Logger.d("LuaBridge-", "participleText() textComponents:$textComponents")
        Logger.d("LuaBridge-", "participleText() textComponents size:${textComponents.size}")
        val participleTextComponents = ArrayList<String>()
        // With no punctuation the text is cut at half its length, e.g. 5 characters give pieces of
        // 2 and 3, and an empty text gives two empty pieces.
        if (textComponents.size == 1) {
            Logger.d("LuaBridge-", "participleText() textComponents size =1")
            val textLength = newText.length
            Logger.d("LuaBridge-", "participleText() startIndex:${textLength / 2}")
            val substring = newText.substring(0, (textLength /2))
            Logger.d("LuaBridge-", "participleText() substring:$substring")
            participleTextComponents.add(substring)
            val lastString = newText.substring((textLength /2),textLength)
            Logger.d("LuaBridge-", "participleText() endString:$lastString")
            participleTextComponents.add(lastString)
        }
        var maxLength = 70
        val arrayList = ArrayList<String>()
        var itemStringBuffer = StringBuffer()
        for (item in textComponents) {
            if (item.isEmpty()) {
                continue
            }
            val newItem = item.trim()
            if (newItem.length >= maxLength) {
                arrayList.add(newItem)
                continue
            }
            if (itemStringBuffer.toString().length <= maxLength) {
                itemStringBuffer.append(newItem).append(" ")
                continue
            }
            arrayList.add(itemStringBuffer.toString())
            itemStringBuffer = StringBuffer()
        }
        Logger.d("LuaBridge-", "participleText() arrayList1 = $arrayList")
        Logger.i("LuaBridge-","participleText() arrayList1 size = ${arrayList.size}")
        // The pieces are returned untrimmed, and the caller sends each one to Lua as it is.
        if (textComponents.size == 1) {
            return participleTextComponents
        }
        return textComponents
    }

    /**
     * 设置需要缓存文件存放的位置
     */
    private fun setCacheAbsolutePath(absolutePath: String?) {
        // Called after each successful file write, so obtainCacheAbsolutePath reports the latest
        // audio file.
        Logger.d("LuaBridge-", "setCacheAbsolutePath")
        cacheFile = absolutePath
    }

    /**
     * 初始化缓存路径
     */
    private fun initCacheFile(app: Application, cacheAudioName: String) {
        // A null directory keeps the path chosen by the init block.
        val cacheDir = TransUtil.initCacheFile(app, cacheAudioName)
        if (cacheDir != null) {
            Logger.d("LuaBridge-", "initCacheFile:$cacheDir")
            cachePath = cacheDir
        }
    }


    /**
     * Asks the Lua function get_sdk_config for region and key; the result is null unless code is 0
     * and config is a HashMap holding both values as strings.
     */
    fun obtainAzureEndPoint(context: LuaContext): TransAzureConfig? {
        var managerConfig: TransAzureConfig? = null
        // A single null argument is passed to the Lua function.
        val config = executeMethod(context, "get_sdk_config", null)
        Logger.i("LuaBridge-", "LuaCallMethod obtainAzureEndPoint config type:${config?.valueType()}")
        try {
            if (config != null && config.valueType() == LuaValueType.Map) {
                val resultMap = config.toMap()
                val code = resultMap["code"]
                if (code is Double && code.toInt() == 0) {
                    Logger.d("LuaBridge-", "LuaCallMethod code:$code")
                    val configs = resultMap["config"]
                    if (configs != null && configs is HashMap<*, *>) {
                        Logger.d("LuaBridge-", "LuaCallMethod configs keys:${configs.keys}")
                        // If region or key is missing or not a string, the cast throws inside
                        // apply, managerConfig is never assigned, and the catch below leaves null.
                        managerConfig = TransAzureConfig().apply {
                            region = configs["region"] as String
                            key = configs["key"] as String
                        }
                        Logger.d("LuaBridge-", "LuaCallMethod transAzureConfig region:${managerConfig?.region}")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
        } catch (e: Error) {
            Logger.e("LuaBridge-", e)
        }
        return managerConfig
    }


    /**
     * 获取google 语言转微软语言 map表
     */
    fun obtainBCP47Data(context: LuaContext): Map<String, String>? {
        val result =
            executeMethod(context, "google_iso6391_to_azure_bcp47_mapping")
        Logger.d("LuaBridge-", "obtainBCP47Data() bcp47:$result")
        val toHashMap = result?.toMap()
        Logger.d("LuaBridge-", "obtainBCP47Data() toHashMap:$toHashMap")
        // The cast is unchecked, so the entries are not verified here and a non-string value fails
        // only when it is read as a string; a failed Lua call gives null.
        return toHashMap as Map<String, String>?
    }

    /**
     * 获取缓存文件绝对地址
     */
    fun obtainCacheAbsolutePath(): String? {
        // Null until some audio file has been written.
        return cacheFile
    }

    /**
     * 单例初始化
     */
    @Synchronized
    fun init(application: Application, kvCacheModel: KVCacheModel?, globalErrorListener: LuaGlobalErrorListener?) {
        // Caching is on exactly when a cache model is supplied; the method is synchronized so
        // concurrent init calls do not interleave these writes, and it ends by replacing cachePath
        // when TransUtil returns one.
        isNeedCache = kvCacheModel != null
        mKvCacheModel = kvCacheModel
        mGlobalErrorListener = globalErrorListener
        //初始化cache文件路径
        initCacheFile(application, "lua")
    }

    /**
     * Callers set this when a request is rate limited; the next failed Lua result in the TTS, STT,
     * translate or transliterate paths shows the rate-limit text and clears it.
     */
    fun set429Code(code: Boolean) {
        is429Code = code
    }
}
