package com.allerix.sellycloudsdk

/**
 * A latency-chasing report from the player, passed to
 * [SellyLiveVideoPlayerDelegate.onLatencyChasingUpdate].
 *
 * @param latencyMs Measured live latency, in milliseconds.
 * @param speed     Playback speed now in use (1.0 when not chasing).
 */
data class LatencyChasingUpdate(
    val latencyMs: Long,
    val speed: Float,
)
