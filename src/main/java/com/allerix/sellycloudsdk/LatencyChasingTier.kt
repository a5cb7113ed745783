package com.allerix.sellycloudsdk

/**
 * Defines a latency tier for latency chasing.
 *
 * @param maxLatencyMs Upper latency bound of this tier, in milliseconds.
 * @param speed        Playback speed associated with this tier.
 */
data class LatencyChasingTier(
    val maxLatencyMs: Long,
    val speed: Float,
)
