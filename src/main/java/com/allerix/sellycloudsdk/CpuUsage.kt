/*
 * Returns the cached value until minIntervalMs has passed since the last stored sample, then reads
 * process ticks and total system ticks and reports the ratio of their changes. The first
 * successful read only sets the baseline and yields 0.0, and a failed read returns the cached
 * value without moving the baseline.
 */
package com.allerix.sellycloudsdk

import android.os.SystemClock
import java.io.File

/**
 * The process's CPU share since the previous sample, from /proc/self/stat and /proc/stat.
 */
object CpuUsage {

    data class Usage(val processPercent: Double)

    private var lastSampleMs = 0L
    private var lastProcessTicks = 0L
    private var lastTotalTicks = 0L
    private var lastUsage = Usage(0.0)

    @Synchronized
    fun get(minIntervalMs: Long): Usage {
        val now = SystemClock.elapsedRealtime()
        if (lastSampleMs != 0L && now - lastSampleMs < minIntervalMs) return lastUsage
        val processTicks = runCatching {
            // Fields after the command name: utime and stime are the 12th and 13th.
            val stat = File("/proc/self/stat").readText().substringAfterLast(')').trim().split(" ")
            stat[11].toLong() + stat[12].toLong()
        }.getOrNull() ?: return lastUsage
        val totalTicks = runCatching {
            File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+")).drop(1).sumOf { it.toLong() }
        }.getOrNull() ?: return lastUsage
        val totalDelta = totalTicks - lastTotalTicks
        if (lastTotalTicks != 0L && totalDelta > 0) {
            // Example: 50 process ticks over 1000 total ticks gives 5.0; the total sums every CPU
            // on the first line.
            lastUsage = Usage(100.0 * (processTicks - lastProcessTicks) / totalDelta)
        }
        lastSampleMs = now
        lastProcessTicks = processTicks
        lastTotalTicks = totalTicks
        return lastUsage
    }
}
