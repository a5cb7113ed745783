/*
 * Computes a jittered reconnect delay in milliseconds from the attempt number and never returns
 * less than 1000.
 */
package com.allerix.sellycloudsdk

import kotlin.math.max
import kotlin.math.pow

/**
 * 统一的重连退避策略：
 * - 基础延迟：2 + 2^(n-1) / 10 秒（转换为毫秒）
 * - 限制区间：[1000ms, maxDelayMs]
 * - 抖动：±200ms
 */
object ReconnectBackoff {
    fun delayMs(attempt: Int, maxDelayMs: Long = 4000L): Long {
        val n = max(1, attempt)
        // Attempt 3 gives 2 + 4/10 = 2.4 s, or 2400 ms before jitter.
        val baseSec = 2.0 + 2.0.pow(n - 1) / 10.0
        val raw = baseSec * 1000.0
        val clamped = raw.coerceIn(1000.0, maxDelayMs.toDouble())
        val jitter = (Math.random() - 0.5) * 400.0
        return max(1000L, (clamped + jitter).toLong())
    }
}
