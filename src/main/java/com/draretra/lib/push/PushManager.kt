/*
 * Coordinates a set of registered IPush plugins behind one lazily created instance. request loads
 * a JSON config from assets, asks the high-priority plugins that accept the area code for tokens,
 * and falls back to the low-priority ones only when none succeeded. Results land in two shared
 * lists: cacheResult holds every outcome and successResult holds successes with a non-empty token.
 * Both lists go to pushCallback and waitingPushCallback. Plugins later report new tokens through
 * pluginCallback, which patches or extends those lists by type and notifies pushCallback again.
 */
package com.draretra.lib.push

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.draretra.lib.push.core.LogUtils

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONObject

class PushManager {
    /**
     * CopyOnWriteArrayList gives each forEach a snapshot, so loops over plugins are not disturbed
     * by a concurrent registerPlugin.
     */
    private val pushPlugins = CopyOnWriteArrayList<IPush>()
    /**
     * Filled by readConfig inside request, so getPushConfig returns null until request has run.
     */
    var configJSON: JSONObject? = null
    /**
     * Receives only the final update at the end of request, while pushCallback also gets later
     * token updates.
     */
    var waitingPushCallback: IPushCallback? = null
    var pushCallback: IPushCallback? = null

    val onlineMessageNotifyLive: MutableLiveData<Map<String, String>> by lazy {
        MutableLiveData<Map<String, String>>()
    }

    /**
     * postValue may be called from any thread, and if several values are posted before the main
     * thread runs, observers see only the last one.
     */
    fun notifyOnlineMessage(data: Map<String, String>) {
        onlineMessageNotifyLive.postValue(data)
    }

    fun onGeTuiWatchCallback(bundle: Bundle?) {
        pushCallback?.onGeTuiWatchCallBack(bundle)
    }

    /**
     * One instance is shared by every registered plugin and funnels token pushes into the
     * synchronized onPluginTokenUpdate.
     */
    private val pluginCallback = object : IPluginCallback {
        override fun onNewToken(result: PushResult?) {
            onPluginTokenUpdate(result)
        }

    }

    /**
     * observeForever is not tied to a lifecycle, so the observer keeps receiving until it is
     * removed.
     */
    fun registerOnlineMessageLive(observer: Observer<Map<String, String>>) {
        onlineMessageNotifyLive.observeForever(observer)
    }

    fun unRegisterOnlineMessageLive(observer: Observer<Map<String, String?>>) {
        onlineMessageNotifyLive.removeObserver(observer)
    }

    /**
     * Reads the whole asset in 1024-byte chunks. A missing asset becomes a RuntimeException, and a
     * parse error is only logged, leaving configJSON as it was.
     */
    private fun readConfig(context: Context) {
        try {
            val inputStream = context.assets.open("ht-other-push.json")
            try {
                var len = 0
                val buffer = ByteArray(1024)
                val bos = ByteArrayOutputStream()
                while (true) {
                    len = inputStream.read(buffer)
                    // read returns -1 at end of stream, and a zero-length read also ends the loop.
                    if (len <= 0) break
                    bos.write(buffer, 0, len)
                }
                val content = bos.toByteArray().toString(Charsets.UTF_8)
                configJSON = JSONObject(content)
                bos.flush()
                bos.close()
            } catch (e: java.lang.Exception) {
                LogUtils.e(TAG, e)
            } finally {
                inputStream.close()
            }
        } catch (e: FileNotFoundException) {
            throw RuntimeException("You have not create a ht-other-push.json to your assets folder.")
        }
    }

    fun registerPlugin(plugin: IPush) {
        // contains uses equals, so registering the same plugin twice is ignored, and the shared
        // callback is attached before the plugin becomes visible in the list.
        if (!pushPlugins.contains(plugin)) {
            plugin.pluginCallback = pluginCallback
            pushPlugins.add(plugin)
        }
    }

    fun request(context: Context, areaCode: String?) {
        // Returns at once and delivers results only through the callbacks. Each run replaces both
        // result lists, so entries from an earlier run are dropped.
        GlobalScope.launch {
            readConfig(context)
            pushSp = initSp(context)

            cacheResult = CopyOnWriteArrayList()
            successResult = CopyOnWriteArrayList()
            requestByPriority(context, areaCode, PUSH_PRIORITY_HIGH)
            // The expression is true when the list is null or empty, so low-priority plugins run
            // only when no high-priority plugin produced a usable token.
            if (successResult?.isEmpty() != false) {
                requestByPriority(context, areaCode, PUSH_PRIORITY_LOW)
            }

            pushCallback?.onUpdated(cacheResult, successResult)
            waitingPushCallback?.onUpdated(cacheResult, successResult)
        }
    }

    var cacheResult: CopyOnWriteArrayList<PushResult>? = null
    var successResult: CopyOnWriteArrayList<PushResult>? = null

    /**
     * highPriority is the priority level being matched, not a flag. A plugin whose priority check
     * or guessConditional throws is logged and skipped. All selected requests start concurrently
     * but are awaited in registration order, so cacheResult follows plugin order.
     */
    private suspend fun requestByPriority(context: Context, areaCode: String?, highPriority: Int) {
        val requestTask = arrayListOf<Deferred<PushResult>>()
        pushPlugins.forEach {
            try {
                if (it.priority == highPriority && it.guessConditional(context, areaCode)) {
                    val task = GlobalScope.async {
                        it.request(context)
                    }
                    requestTask.add(task)
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, e)
            }
        }
        LogUtils.i(TAG, "request task list:${requestTask.size}")
        if (requestTask.isEmpty()) return
        requestTask.forEach {
            val result = it.await()
            if (result.isSuccess) {
                if (!TextUtils.isEmpty(result.token)) {
                    successResult?.add(result)
                } else {
                    // A success with an empty token is rewritten as failure code -1. It still goes
                    // into cacheResult but not successResult, and isSuccess is false from then on.
                    result.code = -1
                    result.reason = "token null"
                }
            }
            cacheResult?.add(result)
        }
    }

    /**
     * Synchronized serializes token updates arriving from several plugins. Updates that come
     * before request has created the lists are dropped.
     */
    @Synchronized
    fun onPluginTokenUpdate(result: PushResult?) {
        LogUtils.i(TAG, "onPluginTokenUpdate result:${result?.type}=>${result?.token}")
        if (cacheResult == null) {
            LogUtils.w(TAG, "onPluginTokenUpdate ignore when cacheResult is null")
            return
        }
        if (successResult == null) {
            LogUtils.w(TAG, "onPluginTokenUpdate ignore when successResult is null")
            return
        }

        // Only a successful update can match a cached entry of the same type. For example, a
        // cached type 2 entry with code -1 receiving a success token "x" becomes token "x", code
        // 0. A failed or unmatched non-null update is appended instead.
        cacheResult?.let {
            // 遍历找到并替换初始化的token
            var findInitToken = false
            for (initResult in it) {
                try {
                    when {
                        result != null && result.isSuccess && initResult.type == result.type -> {
                            findInitToken = true
                            LogUtils.i(
                                TAG,
                                "onPluginTokenUpdate type=${result.type},token=${result.token}"
                            )
                            initResult.token = result.token
                            initResult.code = 0
                            break
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, e)
                }
            }

            // 如果初始化找不到，则加入到缓存
            if (!findInitToken && result != null) {
                it.add(result)
            }
        }

        // A matching success entry gets the new token and pushCallback is notified. Otherwise a
        // successful update is appended, so a type whose first request failed now counts as a
        // success.
        if (successResult != null) {
            val finallySuccessResult = successResult ?: return
            // 成功列表查找
            val isUpdateToken = finallySuccessResult.let {
                var findInitToken = false
                // 遍历找到并替换初始化的token
                for (initResult in it) {
                    try {
                        when {
                            result != null && result.isSuccess && initResult.type == result.type -> {
                                findInitToken = true
                                LogUtils.i(
                                    TAG,
                                    "onPluginTokenUpdate successResult type=${result.type},token=${result.token}"
                                )
                                initResult.token = result.token
                                initResult.code = 0
                                pushCallback?.onUpdated(cacheResult, successResult)
                                break
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, e)
                    }
                }

                findInitToken
            }

            if (!isUpdateToken && result != null && result.isSuccess) {
                LogUtils.i(TAG, "onPluginTokenUpdate add a new updated token type=${result.type}")
                finallySuccessResult.add(result)
                pushCallback?.onUpdated(cacheResult, finallySuccessResult)
            }
        }
    }

    fun unRegister(context: Context) {
        if (pushPlugins.size > 0) {
            pushPlugins.forEach {
                it.unRegister(context)
            }
        }
    }

    fun setAutoInitEnable(autoInitEnable: Boolean) {
        if (pushPlugins.size > 0) {
            pushPlugins.forEach {
                it.setAutoInitEnable(autoInitEnable)
            }
        }
    }

    fun onTokenResult(result: PushResult) {
        pushPlugins.forEach {
            // The plugin's byte type is widened to Int for the comparison, and every plugin with
            // that type receives the result.
            if (it.type.toInt() == result.type) it.onTokenResult(result)
        }
    }

    /**
     * True as soon as any plugin is registered, whether or not request has run.
     */
    fun moduleInited(): Boolean {
        return pushPlugins.size > 0
    }

    companion object {
        const val TAG = "PushManager"
        /**
         * Plugins with priority 0 are tried first, and plugins with priority 1 only when none of
         * them succeeded.
         */
        const val PUSH_PRIORITY_HIGH = 0
        const val PUSH_PRIORITY_LOW = 1

        /**
         * Created on first access, when it also logs the init message.
         */
        val instance: PushManager by lazy {
            LogUtils.i("PushManager", "init PushManager")
            PushManager()
        }

        const val SP_KEY_GETUI_PUSH_RECEIVE = "gt_push_receive"
        const val SP_KEY_GETUI_PUSH_OPEN = "gt_push_open"
        const val SP_KEY_GETUI_WAKE_UP = "wake_up"

    }

    var pushSp: SharedPreferences? = null

    /**
     * Returns the cached preferences if present, or opens the "push" file from the application
     * context without storing it, so callers assign the result to pushSp.
     */
    fun initSp(context: Context): SharedPreferences {
        if (pushSp != null) return pushSp!!
        return context.applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE)
    }

    fun getPushConfig(type: String): JSONObject? {
        return configJSON?.optJSONObject(type)
    }

    /**
     * A null context makes this a no-op. commit writes synchronously on the calling thread.
     */
    fun putCacheToSp(context: Context?, key: String, value: String) {
        context ?: return

        if (pushSp == null) {
            pushSp = initSp(context)
        }
        pushSp?.let {
            it.edit().let { editor ->
                editor.putString(key, value)
                editor.commit()
            }
        } ?: LogUtils.i(TAG, "pushSp null")
    }

    /**
     * Removes every key in the "push" preferences file, not only the keys set by putCacheToSp.
     */
    fun clearSpCache(context: Context?) {
        context ?: return

        if (pushSp == null) {
            pushSp = initSp(context)
        }

        pushSp?.let {
            it.edit().let { editor ->
                editor.clear()
                editor.commit()
            }
        } ?: LogUtils.i(TAG, "pushSp null")
    }

    /**
     * The first plugin whose type equals the byte supplies the data. With no match,
     * an empty map is returned.
     */
    fun inflatePushDataFromBundle(type: Byte, bundle: Bundle?): Map<String, String> {
        var pushData: Map<String, String>? = null
        if (pushPlugins.size > 0) {
            for (plugin in pushPlugins) {
                if (type == plugin.type) {
                    pushData = plugin.inflatePushDataFromBundle(bundle)
                    break
                }
            }
        }

        // A matching plugin that returns null also yields a new empty LinkedHashMap.
        return pushData ?: LinkedHashMap()
    }

}
