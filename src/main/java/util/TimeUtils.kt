/*
 * Gives the current wall-clock time in milliseconds through one call.
 */
package util

object TimeUtils {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
