/*
 * Runs named methods of a LuaContext on one dedicated HandlerThread, so all Lua calls from any
 * thread are queued on a single looper. The suspending entry point waits for the result inside a
 * coroutine; the blocking one waits on a latch. Both reach executeMethodInternal, which normalizes
 * the arguments, converts them to LuaValue, calls the method, and retries on failure. The thread
 * and handler are created on first access behind synchronized getters, and destroy discards them.
 * Calling initialize is not required before executing.
 */
package com.draretra.lib.lua.bridge

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.utils.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object LuaSafeExecutor {

    private const val TAG = "LuaSafeExecutor"

    /**
     * Counts retries, not attempts: with 2, a failing call runs at most three times (retry 0, 1,
     * 2).
     */
    private const val MAX_RETRY_COUNT = 2

    /**
     * In milliseconds, and used both as the coroutine timeout and as the latch wait.
     */
    private const val DEFAULT_TIMEOUT = 15000L

    /**
     * Only initialize sets this to true, and destroy acts only while it is true.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Never throws for a failed call: an empty method name, any Throwable from the Lua side, or
     * the timeout all produce null.
     */
    @JvmStatic
    @JvmOverloads
    suspend fun executeMethodAsync(context: LuaContext, method: String, args: Array<out Any?>? = null, timeout: Long = DEFAULT_TIMEOUT): LuaValue? {
        if (method.isEmpty()) {
            Logger.w(TAG, "executeMethodAsync: method is empty")
            return null
        }
        // On timeout this returns null, but the block already posted to the looper stays queued
        // and can still run.
        return withTimeoutOrNull(timeout) {
            suspendCancellableCoroutine<LuaValue?> { continuation ->
                luaHandler.post {
                    try {
                        val result = executeMethodInternal(context, method, args, 0)
                        continuation.resume(result)
                    } catch (e: Throwable) {
                        Logger.e(TAG, "executeMethodAsync error: $method", e)
                        continuation.resume(null)
                    }
                }
                // Only logs; the cancellation does not remove the posted work from the handler.
                continuation.invokeOnCancellation {
                    Logger.w(TAG, "executeMethodAsync cancelled: $method")
                }
            }
        }
    }

    /**
     * A failed call is logged and null is returned; only an interrupt while waiting on the latch
     * propagates to the caller.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(InterruptedException::class)
    fun executeMethodSync(context: LuaContext, method: String, args: Array<out Any?>? = null, timeout: Long = DEFAULT_TIMEOUT): LuaValue? {
        if (method.isEmpty()) {
            Logger.w(TAG, "executeMethodSync: method is empty")
            return null
        }
        val currentThreadId = Thread.currentThread().id
        val luaThreadId = luaThread.id

        // Already on the Lua thread: run directly to avoid waiting on ourselves
        if (currentThreadId == luaThreadId) {
            return executeMethodInternal(context, method, args, 0)
        }
        // The latch of one is released in the finally block, so await returns early on both
        // success and failure.
        val countDownLatch = CountDownLatch(1)
        var result: LuaValue? = null
        var error: Throwable? = null
        luaHandler.post {
            try {
                result = executeMethodInternal(context, method, args, 0)
            } catch (e: Throwable) {
                error = e
                Logger.e(TAG, "executeMethodSync error", e)
            } finally {
                countDownLatch.countDown()
            }
        }
        // On a timeout the posted task is not removed, so the Lua call may still finish later.
        return if (countDownLatch.await(timeout, TimeUnit.MILLISECONDS)) {
            val failure = error
            if (failure != null) {
                Logger.e(TAG, "executeMethodSync failed: $method", failure)
            }
            result
        } else {
            Logger.e(TAG, "executeMethodSync timeout: $method, timeout=${timeout}ms")
            null
        }
    }

    /**
     * Each retry repeats the whole conversion from the original args, because the converted values
     * belong to a single attempt.
     */
    @Throws(InterruptedException::class)
    private fun executeMethodInternal(context: LuaContext, method: String, args: Array<out Any?>?, retryCount: Int): LuaValue? {
        var safeArgs: Array<LuaValue?>? = null
        try {
            // For both null and empty args, callMethod gets null rather than an empty array.
            if (!args.isNullOrEmpty()) {
                val flattenedArgs = flattenArguments(args)
                safeArgs = convertToSafeLuaValues(flattenedArgs)
            }
            Logger.d(TAG, "executeMethodInternal: method=$method, args=${safeArgs?.size ?: 0}, retry=${retryCount}")
            val result = context.callMethod(method, safeArgs)
            if (safeArgs != null) {
                for (arg in safeArgs) {
                    if (arg != null) {
                        releaseValueSafely(arg)
                    }
                }
            }
            return result
        } catch (e: Throwable) {
            Logger.e(TAG, "executeMethodInternal error: $method, retry=${retryCount}", e)
            // Native failures are not retried
            if (retryCount >= MAX_RETRY_COUNT || isNativeCrash(e)) {
                throw e
            }
            val newCount = retryCount + 1
            Logger.w(TAG, "Retrying method: $method, attempt=$newCount")
            // Blocks the Lua thread for 100 ms, which also delays every other queued call.
            Thread.sleep(100)
            return executeMethodInternal(context, method, args, newCount)
        }
    }

    /**
     * The result always has the same length and positions as the input, so argument order is
     * preserved.
     */
    private fun convertToSafeLuaValues(args: Array<Any?>): Array<LuaValue?> {
        val safeArgs: Array<LuaValue?> = arrayOfNulls(args.size)
        for (i in args.indices) {
            try {
                // Long and Float become Double, so 3L arrives in Lua as 3.0, and null becomes an
                // empty LuaValue.
                safeArgs[i] = when (val arg = args[i]) {
                    null -> LuaValue()

                    is String -> LuaValue(arg)

                    is Int -> LuaValue(arg)

                    is Long -> LuaValue(arg.toDouble())

                    is Float -> LuaValue(arg.toDouble())

                    is Double -> LuaValue(arg)

                    is Boolean -> LuaValue(arg)

                    is ByteArray -> LuaValue(arg)

                    is Map<*, *> -> LuaValue(arg)

                    is List<*> -> LuaValue(arg)

                    is LuaValue -> arg

                    else -> LuaValue(arg.toString())
                }
            } catch (e: Throwable) {
                // A slot that fails conversion becomes an empty LuaValue, so the argument count
                // does not change.
                Logger.e(TAG, "Error converting arg[$i] to LuaValue", e)
                safeArgs[i] = LuaValue()
            }
        }
        return safeArgs
    }

    /**
     * At the top level only the listed types and LuaValue pass unchanged. Any other Number, such
     * as a Short, is turned into its string.
     */
    private fun flattenArguments(args: Array<out Any?>): Array<Any?> {
        val flattened = ArrayList<Any?>(args.size)
        for (arg in args) {
            val safeArg = if (arg == null) {
                null
            } else when (arg) {
                is String, is Int, is Long, is Float, is Double, is Boolean, is ByteArray -> arg
                is Map<*, *> -> flattenMap(arg)
                is List<*> -> flattenList(arg)
                else -> {
                    if (arg is LuaValue) {
                        arg
                    } else {
                        Logger.w(TAG, "Complex object converted to string: ${arg.javaClass.simpleName}")
                        arg.toString()
                    }
                }
            }
            flattened.add(safeArg)
        }
        return flattened.toTypedArray()
    }

    /**
     * Unlike the top level, any Number is kept here, while a nested LuaValue goes through
     * toString.
     */
    private fun flattenList(list: List<*>): List<Any?> {
        val safeList = ArrayList<Any?>(list.size)
        for (item in list) {
            val safeItem = if (item == null) {
                null
            } else if (item is String || item is Number || item is Boolean || item is ByteArray) {
                item
            } else if (item is Map<*, *>) {
                flattenMap(item)
            } else if (item is List<*>) {
                flattenList(item)
            } else {
                item.toString()
            }
            safeList.add(safeItem)
        }
        return safeList
    }

    /**
     * LinkedHashMap keeps the source iteration order for Lua.
     */
    private fun flattenMap(map: Map<*, *>): Map<String, Any?> {
        val safeMap = LinkedHashMap<String, Any?>()
        for ((key, value) in map) {
            // Null keys are dropped, and other keys become strings. Keys 1 and "1" therefore
            // collide, and the later entry's value replaces the earlier one.
            val safeKey = key?.toString() ?: continue

            val safeValue = if (value == null) {
                null
            } else if (value is String || value is Number || value is Boolean || value is ByteArray) {
                value
            } else if (value is Map<*, *>) {
                flattenMap(value)
            } else if (value is List<*>) {
                flattenList(value)
            } else {
                value.toString()
            }
            safeMap[safeKey] = safeValue
        }
        return safeMap
    }

    // Currently a no-op
    private fun releaseValueSafely(value: LuaValue) {
    }

    /**
     * Decides by substring of the message alone, case-insensitively, so "Native method failed"
     * matches. A null message never matches.
     */
    private fun isNativeCrash(e: Throwable): Boolean {
        val message = e.message ?: ""
        return message.contains("JNI", ignoreCase = true) || message.contains(
            "native",
            ignoreCase = true
        ) || message.contains("SIGSEGV", ignoreCase = true) || message.contains(
            "SIGABRT",
            ignoreCase = true
        )
    }

    /**
     * Reading luaThread here starts the thread if none exists yet.
     */
    @JvmStatic
    fun isOnLuaThread(): Boolean {
        return Thread.currentThread().id == luaThread.id
    }

    @JvmStatic
    val luaLooper: Looper
        get() = luaThread.looper

    /**
     * The synchronized method shares the object monitor with the thread and handler getters, so a
     * teardown cannot interleave with lazy creation.
     */
    @Synchronized
    fun destroy() {
        // Pending callbacks are removed before quitSafely, so queued calls are dropped rather than
        // run.
        if (isInitialized.compareAndSet(true, false)) {
            luaHandler.removeCallbacksAndMessages(null)
            luaThread.quitSafely()
            thread = null
            handler = null
            Logger.i(TAG, "LuaSafeExecutor destroyed")
        }
    }

    /**
     * The thread starts on first use of luaThread, whether or not initialize ran. initialize reads
     * its name and so starts it. destroy drops the thread and its handler, so the next use starts
     * a new one.
     */
    private var thread: HandlerThread? = null
    /**
     * HandlerThread is started here, and its looper is read later by luaHandler and luaLooper.
     */
    private val luaThread: HandlerThread
        @Synchronized get() = thread ?: HandlerThread("LuaExecutorThread").apply { start() }.also { thread = it }

    private var handler: Handler? = null
    /**
     * Reading looper waits until the freshly started thread has prepared its looper.
     */
    private val luaHandler: Handler
        @Synchronized get() = handler ?: Handler(luaThread.looper).also { handler = it }

    /**
     * Only logs and sets the flag; touching luaThread.name is what creates the thread.
     */
    fun initialize() {
        if (isInitialized.compareAndSet(false, true)) {
            Logger.i(TAG, "LuaSafeExecutor initialized on thread: ${luaThread.name}")
        }
    }
}
