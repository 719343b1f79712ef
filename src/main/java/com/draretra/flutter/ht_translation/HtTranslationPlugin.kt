/*
 * Connects a Flutter app to a native translation and speech engine through a method channel and an
 * event channel. onMethodCall routes each method name to a handler. Most handlers check the
 * arguments and answer with a negative string error code when one is missing. Otherwise they call
 * TranslationApi inside a MainScope coroutine, decode the JSON string it returns with Gson, and
 * answer with a map. setupEngine builds and initialises EngineSDK, and it wires the engine's logs,
 * Lua reports and tracking events back to Dart through invokeMethod on the same channel. Two
 * fields hold shared state: speechManager holds the single continuous recognition session, whose
 * events stream to Dart through eventSink, and assessment holds the microphone assessment handle
 * between recognizeFromMicrophone and stopRecognize.
 */
package com.draretra.flutter.ht_translation

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.annotation.NonNull
import com.google.gson.GsonBuilder
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.AppInfoHandler
import com.draretra.lib.lua.core.EngineEnvHandler
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.core.ServiceTrackListener
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.log.ILogger
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** HtTranslationPlugin */
class HtTranslationPlugin: FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Carries continuous recognition events to Dart. It is registered with this plugin as its
     * stream handler, so onListen and onCancel control eventSink.
     */
    private lateinit var eventChannel: EventChannel
    /**
     * Set in onAttachedToEngine and passed to EngineSDK.initSDK by setupEngine.
     */
    private lateinit var application: Application;

    private val logTag = "HtTranslationPlugin";
    /**
     * Stays null while no Dart listener is subscribed. The recognition callbacks use a safe call,
     * so any event sent at that time is dropped rather than queued.
     */
    private var eventSink: EventSink? = null;

    /**
     * A non-null value means a continuous recognition session exists. startRecognition refuses a
     * second one with "-21" until stopContinuousRecognition or onDetachedFromEngine clears this
     * field.
     */
    var speechManager: SpeechRecognitionManager? = null;

    /**
     * Holds the handle of the running microphone assessment. It is set by recognizeFromMicrophone,
     * read by stopRecognize, and cleared when the result callback answers.
     */
    var assessment: MicroPronAssessment? = null;

    /**
     * Registers both channels under fixed names that the Dart side must match. It also initialises
     * MMKV here, so that storage is ready before any engine setup call arrives.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ht_translation")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "ht_translation_event")
        eventChannel.setStreamHandler(this)

        application = (flutterPluginBinding.applicationContext as Application)
        MMKV.initialize(flutterPluginBinding.applicationContext)
    }

    /**
     * Unhooks both channels and drops the sink. It also stops any active continuous recognition,
     * so the session does not outlive the engine binding.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null);
        eventSink = null;
        speechManager?.run {
            stop()
            speechManager = null
        }
    }

    /**
     * A null throwable gives an empty string. Otherwise it returns the full stack trace text,
     * which printStackTrace writes into the StringWriter's buffer.
     */
    private fun throwableToString(t: Throwable?): String {
        return if (t == null) "" else {
            val writer = StringWriter();
            t.printStackTrace(PrintWriter(writer))
            writer.buffer.toString();
        }
    }

    /**
     * Forwards one engine log line to Dart as "handleLocalLog". A null msg or e is sent as an
     * empty string. The call is launched on MainScope because platform channel calls must run on
     * the main thread, while the logger may be called from any thread.
     */
    private fun sendLocalLog(method: String, tag: String, msg: String?, e: String?) {
        MainScope().launch {
            channel.invokeMethod("handleLocalLog", hashMapOf("method" to method, "tag" to tag, "msg" to (msg ?: ""), "e" to (e ?: "")));
        }
    }

    /**
     * Both "url" and "pub" are required; either missing fails the call with code "-1" before the
     * engine is built. On good input the call is answered once the config and engine have loaded.
     */
    private fun setupEngine(call: MethodCall, result: Result) {
        val endpoint = call.argument<String>("url");
        if (endpoint == null) {
            result.error("-1", "no url", "");
            return;
        }
        val pub = call.argument<String>("pub");
        if (pub == null) {
            result.error("-1", "no pub", "");
            return;
        }
        // A missing flag turns debug mode off.
        val debugMode = call.argument<Boolean>("debugMode") ?: false
        val speechLogPath = call.argument<String>("speechLogPath");
        EngineSDK.Builder().apply {
            // Both values are captured non-null after the checks above, so the engine always
            // receives the endpoint and key given in this call.
            setEnvHandler(object : EngineEnvHandler {
                override fun obtainEndPoint(): String {
                    return endpoint;
                }
                override fun obtainPublicKey(): String {
                    return pub;
                }
            })
            // Each override first runs the interface's default behaviour. Only e, i and w are
            // forwarded to Dart through sendLocalLog. Debug lines go to the default only. The
            // two-argument e sends a null e, which sendLocalLog turns into an empty string.
            setLogger(object : ILogger {
                override fun e(tag: String, msg: String) {
                    super.e(tag, msg)
                    sendLocalLog("e", tag, msg, null);
                }
                override fun e(tag: String, msg: String?, e: Throwable) {
                    super.e(tag, msg, e)
                    sendLocalLog("e", tag, msg, throwableToString(e));
                }
                override fun d(tag: String?, msg: String?) {
                    super.d(tag, msg)
                }
                override fun i(tag: String, msg: String) {
                    super.i(tag, msg)
                    sendLocalLog("i", tag, msg, null);
                }

                override fun w(tag: String, msg: String) {
                    super.w(tag, msg)
                    sendLocalLog("w", tag, msg, null);
                }
            })
            // These values are read from the captured call each time the engine asks for them, and
            // defaults fill any missing argument. For example, a call without "appId" reports the
            // name "DrareTra", and a call without "userId" reports user 0.
            setAppInfoHandler(object : AppInfoHandler {
                override fun obtainAppName(): String {
                    return call.argument<String>("appId") ?: "DrareTra"
                }

                override fun obtainAppVersion(): String {
                    return call.argument<String>("appVersion") ?: "0.1"
                }

                override fun obtainBuild(): String {
                    return call.argument<String>("buildVersion") ?: "100"
                }

                override fun obtainChannel(): String? {
                    return null
                }

                override fun obtainUserId(): Int {
                    return call.argument<Int>("userId") ?: 0;
                }
            })
            // Each Lua report map is passed to Dart unchanged as "handlerLog", on the main thread.
            setLuaReportHttpListener(object : LuaReportHttpListener {
                override fun onExecute(result: MutableMap<Any?, Any?>) {
                    MainScope().launch {
                        channel.invokeMethod("handlerLog", result);
                    }
                    Log.i(logTag, "lua report onExecute: $result");
                }
            });
            // The JSONObject goes through its string form into a Gson map, because the channel
            // codec encodes maps but not JSONObject. Gson gives untyped JSON numbers back as
            // Double, so an id of 5 reaches Dart as 5.0.
            setServiceTrackListener(object : ServiceTrackListener {
                override fun onTrack(jo: JSONObject) {
                    MainScope().launch {
                        val map = GsonBuilder().create().fromJson(jo.toString(), Map::class.java)
                        channel.invokeMethod("handlerDataTrack", map);
                    }
                    Log.i(logTag, "onTrack: $jo");
                }
            });
            setDebugMode(debugMode)
            // The speech log path is set only when the caller gives one, so a missing path leaves
            // the builder's own setting in place.
            if (speechLogPath != null) {
                setMsSpeechLogPath(speechLogPath);
            }
        }.also {
            // Initialises the SDK with the fully configured builder before the config request
            // below is launched.
            EngineSDK.initSDK(application, it);
        }
        // The Dart future completes only after askConfig returns inside the coroutine.
        MainScope().launch {
            TranslationApi.askConfig();
            result.success(null)
        }
    }

    /**
     * Needs "audioPath" (error "-3") and "targetLang" (error "-4"), checked in that order. A
     * missing duration is sent as 0, and a missing scenario as "Unknown".
     */
    private fun speechToText(call: MethodCall, result: Result) {
        val audioPath = call.argument<String>("audioPath");
        if (audioPath == null) {
            result.error("-3", "audio path is null", null);
            return;
        }

        val targetLang = call.argument<String>("targetLang");
        if (targetLang == null) {
            result.error("-4", "targetLang is null", null);
            return;
        }

        val duration = call.argument<Int?>("duration") ?: 0;
        val serviceScenario = call.argument<String?>("serviceScenario") ?: "Unknown";
        MainScope().launch {
            val resultStr = TranslationApi.doSpeakToText(audioPath, targetLang, duration, serviceScenario);
            Log.i(logTag, "stt result:$resultStr");
            // The engine's JSON string is decoded into a map so that the channel codec can send
            // it.
            val mapResult = GsonBuilder().create().fromJson(resultStr, Map::class.java);
            result.success(mapResult);
        }
    }

    /**
     * Only "text" is required (error "-2"). The other arguments have defaults: language "en", rate
     * 1.0, engine "" and scenario "Unknown". voiceName is passed on as given, even if it is null.
     */
    private fun textToSpeech(call: MethodCall, result: Result) {
        val text = call.argument<String>("text");
        if (text == null) {
            result.error("-2", "no text", null);
            return;
        }
        val lang = call.argument<String>("targetLang") ?: "en";
        val serviceScenario = call.argument<String>("serviceScenario") ?: "Unknown";
        val voiceName = call.argument<String>("voiceName");
        val rate = call.argument<Double>("voiceRate") ?: 1.0;
        val engine = call.argument<String>("engine") ?: "";
        Log.i(logTag, "doTTS text:$text targetLang:$lang serviceScenario: $serviceScenario voiceName: $voiceName engine: $engine");

        // Used only to log the elapsed time in milliseconds of the engine call.
        val start = System.currentTimeMillis();
        MainScope().launch {
            val resultStr = TranslationApi.doTextToSpeech(text, lang, serviceScenario, voiceName, rate, engine);
            Log.i(logTag, "tts(${System.currentTimeMillis() - start} ms) result:$resultStr");
            val mapResult = GsonBuilder().create().fromJson(resultStr, Map::class.java);
            result.success(mapResult);
        }
    }

    /**
     * Requires "text". The target language defaults to "en". The source language is passed as null
     * to doTranslate.
     */
    private fun translateText(call: MethodCall, result: Result) {
        val text = call.argument<String>("text");
        if (text == null) {
            result.error("-2", "no text", null);
            return;
        }
        val tagLang = call.argument<String>("targetLang") ?: "en";
        val serviceScenario = call.argument<String>("serviceScenario") ?: "Unknown";
        Log.i(logTag, "translate text:$text targetLang:$tagLang serviceScenario: $serviceScenario");

        MainScope().launch {
            val resultStr = TranslationApi.doTranslate(text, null, tagLang, serviceScenario);
            Log.i(logTag, "translate result:$resultStr");
            val mapResult = GsonBuilder().create().fromJson(resultStr, Map::class.java);
            result.success(mapResult);
        }
    }

    /**
     * Requires "text" only. No language argument is read or passed; only the text and the scenario
     * reach the engine.
     */
    private fun transliterate(call: MethodCall, result: Result) {
        val text = call.argument<String>("text");
        if (text == null) {
            result.error("-2", "no text", null);
            return;
        }
        val serviceScenario = call.argument<String>("serviceScenario") ?: "Unknown";
        Log.i(logTag, "transliterate text:$text , serviceScenario: $serviceScenario");

        MainScope().launch {
            val resultStr = TranslationApi.doTransliteration(text, serviceScenario);
            Log.i(logTag, "transliteration result:$resultStr");
            val mapResult = GsonBuilder().create().fromJson(resultStr, Map::class.java);
            result.success(mapResult);
        }
    }

    /**
     * Answers success even when no session exists, because the safe call turns pause into a no-op.
     */
    private fun pauseRecognition(call: MethodCall, result: Result) {
        MainScope().launch {
            speechManager?.pause()
            result.success(null);
        }
    }

    /**
     * Like pauseRecognition, this answers success whether or not a session is running.
     */
    private fun resumeRecognition(call: MethodCall, result: Result) {
        MainScope().launch {
            speechManager?.resume()
            result.success(null);
        }
    }

    /**
     * The running-session check comes before the argument checks, so a second start fails with
     * "-21" even if its arguments are also missing. endSilenceTimeoutMs is read as a string and
     * may be null.
     */
    private fun startRecognition(call: MethodCall, result: Result) {
        if (speechManager != null) {
            result.error("-21", "task is running, please stop it first", null);
            return;
        }

        val targetLang = call.argument<String>("targetLang")
        val endSilenceTimeoutMs = call.argument<String?>("endSilenceTimeoutMs")

        if (targetLang == null) {
            result.error("-4", "targetLang is null", null);
            return;
        }

        // The Dart future of this call stays pending for the whole session. It completes with
        // success from onEnded, or with "-1" from onStartFailed. Everything in between reaches
        // Dart only as eventSink events, each posted to the main thread, with an "event" key
        // naming the callback.
        speechManager = SpeechRecognitionManager(targetLang, endSilenceTimeoutMs).apply {
            start(
                onStart = {
                    MainScope().launch {
                        eventSink?.success(mapOf(Pair("event", "onStart")))
                    }
                },
                onRecognizing = { singleText ->
                    MainScope().launch {
                        eventSink?.success(mapOf(Pair("event", "onRecognizing"), Pair("text", singleText)))
                    }
                },
                onRecognized = { recognizingReason, text, filePath ->
                    MainScope().launch {
                        eventSink?.success(
                            mapOf(
                                Pair("event", "onRecognized"),
                                Pair("text", text),
                                Pair("reason", recognizingReason),
                                Pair("path", filePath)))
                    }
                },
                onError = { errorDetail ->
                    MainScope().launch {
                        eventSink?.success(mapOf(Pair("event", "onError"), Pair("error", errorDetail)))
                    }
                },
                onEnded = {
                    MainScope().launch {
                        result.success(null)
                    }
                },
                onStartFailed = { errorDetail ->
                    MainScope().launch {
                        result.error("-1", errorDetail, null)
                    }
                }
            )
        }
    }
    /**
     * Stops the session and clears the field, so a later startRecognition is accepted. It answers
     * success even if nothing was running.
     */
    private fun stopContinuousRecognition(call: MethodCall, result: Result) {
        MainScope().launch {
            speechManager?.stop()
            speechManager = null
            result.success(null);
        }
    }

    /**
     * Requires "voicePath", "targetLang" and "text" (errors "-3", "-4", "-2"), checked in that
     * order. Inside the coroutine, a missing file gives "-5". Any exception while reading the file
     * or starting the engine call gives "-6".
     */
    private fun voiceTestRecognize(call: MethodCall, result: Result) {
        val audioPath = call.argument<String>("voicePath");
        if (audioPath == null) {
            result.error("-3", "voice path is null", null);
            return;
        }
        val targetLang = call.argument<String>("targetLang");
        if (targetLang == null) {
            result.error("-4", "targetLang is null", null);
            return;
        }
        val text = call.argument<String>("text");
        if (text == null) {
            result.error("-2", "no text", null);
            return;
        }
        val serviceScenario = call.argument<String?>("serviceScenario") ?: "Unknown";

        val start = System.currentTimeMillis();
        MainScope().launch {
            try {
                val file = File(audioPath)
                if (!file.exists()) {
                    result.error("-5", "voice file does not exist", null);
                    return@launch;
                }

                // The whole file is read into memory, and the engine reads it from this byte
                // stream rather than from the path.
                val bytes = file.readBytes()
                val stream: InputStream = ByteArrayInputStream(bytes)
                // The start time is taken before the launch and handed to the engine with the
                // stream.
                // The result comes on a speech SDK thread; Flutter takes the answer on the main
                // thread only.
                TranslationApi.doVoiceTestRecognizerByStream(text, targetLang, stream, serviceScenario, start){
                    MainScope().launch {
                        try {
                            val mapResult = GsonBuilder().create().fromJson(it, Map::class.java);
                            result.success(mapResult);
                        } catch (e: Exception) {
                            Log.i(logTag, "doVoiceTestRecognizer error:${e.message}");
                            result.error("-1", "doVoiceTestRecognizer error:${e.message}", null);
                        }
                    }
                };
            } catch (e: Exception) {
                Log.e(logTag, "Failed to read voice file: ${e.message}");
                result.error("-6", "Failed to read voice file: ${e.message}", null);
            }
        }
    }

    /**
     * Only "targetLang" is required. "text" may be null and is passed to the engine as it is.
     */
    private fun recognizeFromMicrophone(call: MethodCall, result: Result) {
        val text = call.argument<String>("text")
        val targetLang = call.argument<String>("targetLang");
        if (targetLang == null) {
            result.error("-4", "targetLang is null", null);
            return;
        }
        val serviceScenario = call.argument<String?>("serviceScenario") ?: "Unknown"

        MainScope().launch {
            // The handle is kept so stopRecognize can end the assessment. It is cleared once a
            // result or a parse error is sent, on the main thread, as Flutter takes the answer
            // there only (the result comes on a speech SDK thread).
            assessment = TranslationApi.startMicroAssessment(text, targetLang, serviceScenario, { assessResult ->
                MainScope().launch {
                    try {
                        val mapResult = GsonBuilder().create().fromJson(assessResult, Map::class.java)
                        result.success(mapResult)
                        assessment = null
                    } catch (e: Exception) {
                        Log.i(logTag, "doVoiceTestRecognizerAsync error:${e.message}")
                        assessment = null
                        result.error("-1", "doVoiceTestRecognizerAsync error:${e.message}", null)
                    }
                }
            }) {
                // This trailing callback tells Dart through the "startRecognize" channel method;
                // it carries no arguments.
                channel.invokeMethod("startRecognize", null);
            }
        }
    }

    /**
     * Passes the current handle, which may be null, and answers success as soon as the stop call
     * returns. It does not clear assessment; the result callback in recognizeFromMicrophone does
     * that.
     */
    private fun stopRecognize(call: MethodCall, result: Result) {
        MainScope().launch {
            TranslationApi.stopMicroAssessment(assessment)
            result.success(null);
        }
    }

    /**
     * Method names must match the Dart side exactly, including "luaSetup" for engine setup and the
     * spelling "recognizeFromMicroPhone". Any other name is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.i(logTag, "onMethodCall method:${call.method}");
        when (call.method) {
            "luaSetup" -> setupEngine(call, result)
            "tts" -> textToSpeech(call, result)
            "translate" -> translateText(call, result)
            "transliterate" -> transliterate(call, result)
            "stt" -> speechToText(call, result)
            "voiceTestRecognizer" -> voiceTestRecognize(call, result)
            "startContinuousRecognition" -> startRecognition(call, result)
            "stopContinuousRecognition" -> stopContinuousRecognition(call, result)
            "pauseContinuousRecognition" -> pauseRecognition(call, result)
            "resumeContinuousRecognition" -> resumeRecognition(call, result)
            "recognizeFromMicroPhone" -> recognizeFromMicrophone(call, result)
            "stopRecognize" -> stopRecognize(call, result)
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Keeps only the latest sink. A second listen replaces the first, so events go to one Dart
     * listener at a time.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        Log.i(logTag, "监听语音识别" + events + "," + arguments)
        eventSink = events
    }

    /**
     * Clears the sink, so recognition events sent after cancellation are silently dropped.
     */
    override fun onCancel(arguments: Any?) {
        Log.i(logTag, "移除监听语音识别" + arguments)
        eventSink = null;
    }
}
