package metrics

import util.DebugLog

/** Campaign page load timings, kept in memory by campaign key. */
object TimingTracker {
    private class Timing(val loadMs: Long, val totalMs: Long)

    private val timings = LinkedHashMap<String, Timing>()

    @Synchronized
    fun record(key: String, loadMs: Long, totalMs: Long) {
        timings[key] = Timing(loadMs, totalMs)
        DebugLog.log("Campaign $key loaded in $loadMs ms, shown after $totalMs ms")
    }
}
