package com.allerix.sellycloudsdk.live.api

/**
 * Bounded automatic reconnect policy for engine-managed live recovery.
 */
data class LiveReconnectPolicy(
    val maxRecoveryWindowMs: Long = 30_000L,
    val maxRecoveryAttempts: Int = 8,
    val iceRestartEscalationThreshold: Int = 3,
    val retryOnNetworkRestore: Boolean = true,
    val backoffMaxDelayMs: Long = 4_000L
)
