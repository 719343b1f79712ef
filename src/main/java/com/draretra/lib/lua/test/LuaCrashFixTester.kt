/*
 * Drives a LuaBridge through diagnostic scenarios and reports their outcomes only through Android
 * log lines. The scenarios are concurrent calls on the IO dispatcher, one call with nested map and
 * list arguments, back-to-back sequential calls, a call to a method name expected to be absent,
 * repeated calls with heap sampling, a long timed soak, and a time-limited call. runAllTests
 * chains five of these with a one-second pause between them. stressTest and testTimeout are
 * separate entry points.
 */
package com.draretra.lib.lua.test

import android.util.Log
import com.draretra.lib.lua.LuaBridge
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Holds no state of its own; the bridge is passed into each test, so one tester can exercise any
 * bridge instance.
 */
object LuaCrashFixTester {

    private const val TAG = "LuaCrashFixTester"

    /**
     * 运行所有测试
     */
    suspend fun runAllTests(luaBridge: LuaBridge) {
        Log.i(TAG, "========================================")
        Log.i(TAG, "开始运行Lua崩溃修复完整测试套件")
        Log.i(TAG, "========================================")

        // Tests run strictly in sequence, and each returns before the next starts. The tests catch
        // failures of their own calls, so this catch only sees what escapes them, and that skips
        // the remaining tests.
        try {
            // 1. 多线程并发测试
            testMultiThreadConcurrency(luaBridge)
            delay(1000)

            // 2. 复杂参数测试
            testComplexParameters(luaBridge)
            delay(1000)

            // 3. 快速连续调用测试
            testRapidCalls(luaBridge)
            delay(1000)

            // 4. 异常处理测试
            testExceptionHandling(luaBridge)
            delay(1000)

            // 5. 内存泄漏测试
            testMemoryLeak(luaBridge)

            Log.i(TAG, "========================================")
            Log.i(TAG, "所有测试完成！")
            Log.i(TAG, "========================================")

        } catch (e: Exception) {
            Log.e(TAG, "测试套件执行失败", e)
        }
    }

    /**
     * 压力测试 - 持续运行一段时间
     */
    suspend fun stressTest(luaBridge: LuaBridge, durationMinutes: Int = 60) {
        Log.i(TAG, "=== 开始压力测试，运行${durationMinutes}分钟 ===")

        // The deadline is in wall-clock milliseconds; for example, 60 minutes gives now plus
        // 3,600,000.
        val endTime = System.currentTimeMillis() + durationMinutes * 60 * 1000
        var iterations = 0
        val errors = AtomicInteger(0)

        while (System.currentTimeMillis() < endTime) {
            try {
                // coroutineScope suspends until all 10 launched tasks finish, so each loop pass is
                // one batch of 10 concurrent calls. iterations is not incremented while a batch is
                // still building its argument strings from it.
                coroutineScope {
                    // 并发执行10个任务
                    List(10) { i ->
                        launch(Dispatchers.IO) {
                            try {
                                luaBridge.executeMethod("stressTest", "iteration_${iterations}_$i")
                            } catch (e: Exception) {
                                // A failed call is counted here and does not cancel its sibling
                                // tasks, because it is caught inside its own task.
                                errors.incrementAndGet()
                                Log.e(TAG, "Stress test error", e)
                            }
                        }
                    }
                }

                iterations++

                if (iterations % 100 == 0) {
                    // Elapsed minutes come from rebuilding the start time as endTime minus the
                    // full duration, with integer division, so the value only steps after each
                    // whole minute.
                    Log.i(TAG, "压力测试进度: ${(System.currentTimeMillis() - (endTime - durationMinutes * 60 * 1000)) / 1000 / 60}分钟, " +
                               "迭代: $iterations, 错误: $errors")
                }

                delay(100)

            } catch (e: Exception) {
                Log.e(TAG, "压力测试迭代失败", e)
                // Errors escaping a whole batch are counted too, so the total can include failures
                // that are not single calls.
                errors.incrementAndGet()
            }
        }

        // The success rate assumes 10 calls per iteration. For example, 500 iterations with 12
        // errors gives (5000 − 12) × 100.0 / 5000 = 99.76%.
        Log.i(TAG, """
            压力测试完成:
            - 运行时长: ${durationMinutes}分钟
            - 总迭代次数: $iterations
            - 总调用次数: ${iterations * 10}
            - 错误次数: $errors
            - 成功率: ${((iterations * 10 - errors.get()) * 100.0 / (iterations * 10))}%
        """.trimIndent())
    }

    /**
     * 测试复杂参数传递
     */
    fun testComplexParameters(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始复杂参数测试 ===")

        try {
            // 测试嵌套Map和List
            val complexData = mapOf(
                "level1" to mapOf(
                    "level2" to mapOf(
                        "level3" to "deep value",
                        "number" to 123
                    ),
                    "list" to listOf(1, 2, 3, 4, 5)
                ),
                "simpleValue" to "test",
                "boolValue" to true
            )

            // The whole nested Map is handed to the bridge as a single argument; its conversion is
            // up to executeMethod.
            val result = luaBridge.executeMethod("testComplexArgs", complexData)
            Log.i(TAG, "复杂参数测试结果: $result")

        } catch (e: Exception) {
            Log.e(TAG, "复杂参数测试失败", e)
        }
    }

    /**
     * 测试异常处理
     */
    fun testExceptionHandling(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始异常处理测试 ===")

        try {
            // 测试调用不存在的方法
            val result = luaBridge.executeMethod("nonExistentMethod", "arg1")
            Log.i(TAG, "异常处理测试结果: $result (应该为null)")

        } catch (e: Exception) {
            Log.e(TAG, "异常处理测试失败", e)
        }
    }

    /**
     * 测试内存泄漏
     */
    fun testMemoryLeak(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始内存泄漏测试 ===")

        val runtime = Runtime.getRuntime()
        // Used heap is total minus free, and every later sample is compared with this baseline.
        val startMemory = runtime.totalMemory() - runtime.freeMemory()

        // 执行1000次调用
        repeat(1000) { i ->
            try {
                luaBridge.executeMethod("memTest", "data_$i")
            } catch (e: Exception) {
                Log.e(TAG, "Memory test iteration $i failed", e)
            }

            // 每100次检查一次内存
            if (i % 100 == 0) {
                System.gc()
                Thread.sleep(100)

                val currentMemory = runtime.totalMemory() - runtime.freeMemory()
                val memoryGrowth = currentMemory - startMemory

                Log.i(TAG, "迭代 $i, 内存增长: ${memoryGrowth / 1024 / 1024}MB")
            }
        }

        // 最终内存检查
        System.gc()
        Thread.sleep(500)

        val endMemory = runtime.totalMemory() - runtime.freeMemory()
        val memoryGrowth = endMemory - startMemory

        // The verdict threshold is under 10 whole MB of growth: 9.99 MB truncates to 9 and counts
        // as normal, while 10 MB or more is flagged as a possible leak.
        Log.i(TAG, """
            内存泄漏测试完成:
            - 调用次数: 1000
            - 总内存增长: ${memoryGrowth / 1024 / 1024}MB
            - 结论: ${if (memoryGrowth / 1024 / 1024 < 10) "正常" else "可能存在泄漏"}
        """.trimIndent())
    }

    /**
     * 测试多线程并发
     */
    suspend fun testMultiThreadConcurrency(luaBridge: LuaBridge): Int = coroutineScope {
        Log.i(TAG, "=== 开始多线程并发测试 ===")

        // The counters are atomic because the 100 tasks update them from IO dispatcher threads at
        // the same time.
        val successCount = AtomicInteger(0)
        val failCount = AtomicInteger(0)
        val jobs = mutableListOf<Job>()
        val startTime = System.currentTimeMillis()

        // 100个并发任务
        repeat(100) { i ->
            jobs.add(
                launch(Dispatchers.IO) {
                    try {
                        // A null result counts as a failure, just like a thrown exception.
                        val result = luaBridge.executeMethod("testMethod", "arg$i", i)
                        if (result != null) {
                            successCount.incrementAndGet()
                        } else {
                            failCount.incrementAndGet()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Test $i failed", e)
                        failCount.incrementAndGet()
                    }
                }
            )
        }

        // 等待所有任务完成
        jobs.joinAll()

        // This is wall time for the whole concurrent batch. Dividing it by 100 gives throughput
        // per call, not the latency of one call; for example, 2,350 ms gives 23 ms.
        val duration = System.currentTimeMillis() - startTime

        Log.i(TAG, """
            并发测试完成:
            - 总数: 100
            - 成功: ${successCount.get()}
            - 失败: ${failCount.get()}
            - 耗时: ${duration}ms
            - 平均: ${duration / 100}ms/次
        """.trimIndent())
    }

    /**
     * 测试快速连续调用
     */
    fun testRapidCalls(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始快速连续调用测试 ===")

        val startTime = System.currentTimeMillis()
        // A plain Int is enough because the calls run one after another on the calling thread.
        // Only non-null results count, so failures are 100 minus this.
        var successCount = 0

        repeat(100) { i ->
            try {
                val result = luaBridge.executeMethod("quickTest", "call_$i")
                if (result != null) {
                    successCount++
                }
            } catch (e: Exception) {
                Log.e(TAG, "Quick call $i failed", e)
            }
        }

        val duration = System.currentTimeMillis() - startTime

        Log.i(TAG, """
            快速调用测试完成:
            - 总数: 100
            - 成功: $successCount
            - 总耗时: ${duration}ms
            - 平均: ${duration / 100}ms/次
        """.trimIndent())
    }

    /**
     * 超时保护测试
     */
    suspend fun testTimeout(luaBridge: LuaBridge) {
        Log.i(TAG, "=== 开始超时保护测试 ===")

        val startTime = System.currentTimeMillis()

        try {
            // 测试20秒超时
            withTimeout(20000) {
                val result = luaBridge.executeMethod("longRunningMethod")
                val duration = System.currentTimeMillis() - startTime
                Log.i(TAG, "超时测试完成，耗时: ${duration}ms, 结果: $result")
            }
        } catch (e: TimeoutCancellationException) {
            val duration = System.currentTimeMillis() - startTime
            Log.i(TAG, "超时测试按预期超时，耗时: ${duration}ms")
        } catch (e: Exception) {
            Log.e(TAG, "超时测试失败", e)
        }
    }
}
