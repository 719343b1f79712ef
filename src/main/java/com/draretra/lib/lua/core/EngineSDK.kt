/*
 * Holds the process-wide setup for the Lua translation engine. initSDK copies the handlers and
 * listeners from a Builder into singleton fields and records the app cache directory, and the
 * obtain accessors hand these to the rest of the engine. initSDK must run before
 * obtainAppInfoHandler or obtainEnvHandler, which throw otherwise. HTTP reports pass through an
 * internal wrapper, which adds common fields on a background coroutine before forwarding to the
 * caller's listener.
 */
package com.draretra.lib.lua.core

import android.app.Application
import android.util.Log

import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.log.ILogger
import com.draretra.lib.lua.log.LogUtils

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object EngineSDK {

    private var appInfoHandler: AppInfoHandler? = null
    private var cacheFileDir: File? = null
    private var envHandler: EngineEnvHandler? = null
    private var msSpeechLogPath: String? = null
    private var reportHttpListener: LuaReportHttpListener? = null
    private var luaDataReportListener: LuaDataReportListener? = null
    private var logger: ILogger? = null
    private var serviceTrackListener: ServiceTrackListener? = null

    /**
     * Each call overwrites every field, so anything the builder leaves unset becomes null.
     * msSpeechLogPath is assigned only in debug mode, so it stays null, or keeps an earlier value
     * on a repeated call, when debugMode is false.
     */
    fun initSDK(application: Application, builder: Builder) {
        TranslationApi.initApp(application)
        envHandler = builder.envHandler
        appInfoHandler = builder.appInfoHandler
        reportHttpListener = builder.reportHttpListener
        serviceTrackListener = builder.serviceTrackListener
        luaDataReportListener = builder.dataReportListener
        logger = builder.logger
        cacheFileDir = application.cacheDir
        if (builder.debugMode) {
            // An explicit builder path wins. Otherwise, for package com.example, the path becomes
            // /sdcard/Android/data/com.example/cache/ms_speech_log.log.
            msSpeechLogPath = builder.msSpeechLogPath ?: File(
                "/sdcard/Android/data/${application.packageName}/cache/",
                "ms_speech_log.log"
            ).absolutePath
            Log.i("EngineSDK", "initSDK msSpeechLogPath: $msSpeechLogPath")
        }
    }

    /**
     * Fluent setters return the same Builder for chaining, and the properties are readable but
     * only settable through those setters. Unset handlers stay null and debugMode defaults to
     * false.
     */
    class Builder {

        var appInfoHandler: AppInfoHandler? = null
            private set

        var logger: ILogger? = null
            private set

        var debugMode: Boolean = false
            private set

        var envHandler: EngineEnvHandler? = null
            private set

        var msSpeechLogPath: String? = null
            private set

        var reportHttpListener: LuaReportHttpListener? = null
            private set

        var dataReportListener: LuaDataReportListener? = null
            private set

        var serviceTrackListener: ServiceTrackListener? = null
            private set

        fun setAppInfoHandler(appInfoHandler: AppInfoHandler): Builder {
            this.appInfoHandler = appInfoHandler
            return this
        }

        fun setDebugMode(debugMode: Boolean): Builder {
            this.debugMode = debugMode
            return this
        }

        fun setEnvHandler(envHandler: EngineEnvHandler): Builder {
            this.envHandler = envHandler
            return this
        }

        fun setLogger(logger: ILogger): Builder {
            this.logger = logger
            return this
        }

        fun setLuaDataReportListener(listener: LuaDataReportListener): Builder {
            this.dataReportListener = listener
            return this
        }

        fun setLuaReportHttpListener(reportHttpListener: LuaReportHttpListener): Builder {
            this.reportHttpListener = reportHttpListener
            return this
        }

        fun setMsSpeechLogPath(msSpeechLogPath: String): Builder {
            this.msSpeechLogPath = msSpeechLogPath
            return this
        }

        fun setServiceTrackListener(serviceTrackListener: ServiceTrackListener): Builder {
            this.serviceTrackListener = serviceTrackListener
            return this
        }

    }

    /**
     * Throws if initSDK has not run or the builder had no appInfoHandler.
     */
    fun obtainAppInfoHandler(): AppInfoHandler {
        return appInfoHandler ?: throw RuntimeException("please init EngineSDK first")
    }

    fun obtainCacheDir(): File? {
        return cacheFileDir
    }

    /**
     * Same contract as obtainAppInfoHandler: throws when no env handler was configured.
     */
    fun obtainEnvHandler() =
        envHandler ?: throw RuntimeException("please init EngineSDK first")

    fun obtainLogger() = logger

    fun obtainLuaDataReportListener() = luaDataReportListener

    fun obtainMsSpeechLogPath() = msSpeechLogPath

    /**
     * Returns the enriching wrapper rather than the registered listener, so callers always get a
     * non-null object even when no listener was set; in that case reports are dropped.
     */
    fun obtainReportHttpListener(): LuaReportHttpListener {
        return innerReportHttpListener
    }

    fun obtainServiceTrackListener(): ServiceTrackListener? {
        return serviceTrackListener
    }

    /**
     * 内部拦截reportHttpListener，统一添加一些通用参数
     */
    private val innerReportHttpListener = object : LuaReportHttpListener {
        // Returns at once. The work runs on a GlobalScope coroutine, so forwarding is asynchronous
        // and any exception is logged instead of reaching the caller.
        override fun onExecute(result: Map<*, *>) {
            GlobalScope.launch {
                try {
                    // Works on a copy so the caller's map is untouched. The fixed keys set below
                    // overwrite any same-named keys in the input.
                    val newResult = result.toMutableMap()
                    newResult["type"] = "translate"
                    newResult["lua_version"] = TranslateControl.getLuaVersion()
                    // Operator fields are added only when the application is available. If
                    // appInfoHandler is null, the keys are still written with null values.
                    TranslationApi.obtainApp()?.also { application ->
                        newResult["mobile_operator"] =
                            appInfoHandler?.obtainOperatorName(application)
                        newResult["operator_country"] = appInfoHandler?.obtainNetwork(application)
                    }
                    // The engine config is attached as a string only when a cached config exists.
                    EngineConfigHelper.requestConfigCache()?.also { value ->
                        newResult["engine_config"] = value.toString()
                    }
                    // The listener is read when the coroutine runs, so a later initSDK affects
                    // reports that are already pending.
                    reportHttpListener?.onExecute(newResult)
                } catch (e: Exception) {
                    LogUtils.e("EngineSDK", "report error", e)
                }
            }
        }
    }
}
