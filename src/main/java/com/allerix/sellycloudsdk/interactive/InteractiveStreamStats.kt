package com.allerix.sellycloudsdk.interactive

/**
 * One direction's stats for one user, built from RtcStatsCollector's DirectionStats. Bitrates in
 * kbps, rtt in ms.
 */
data class InteractiveStreamStats(
    val userId: String,
    val width: Int?,
    val height: Int?,
    val frameRate: Double?,
    val videoCodecType: String?,
    val audioCodecType: String?,
    val videoBitrate: Int,
    val audioBitrate: Int,
    val rtt: Double?,
    val rxPacketsLost: Double?,
    val frameDecodeFailures: Long?,
)
