package com.allerix.sellycloudsdk

/**
 * 追帧参数，由 [PlayerConfig.applyTo] 传给播放器（阈值不低于 500 ms，目标须小于阈值）。
 * The defaults are the values of [PlayerConfig.forRtmpLive].
 *
 * @param chasingThresholdMs 延迟超过该值（毫秒）开始追帧。
 * @param chasingTargetMs 追帧的目标延迟（毫秒）。
 * @param chasingDropFrames 追帧时是否允许丢帧。
 * @param chasingCheckIntervalMs 延迟检测间隔（毫秒）。
 * @param chasingSoundtouch 倍速播放时是否用 soundtouch 保持音调。
 */
data class LatencyChasingOptions(
    val chasingThresholdMs: Long = 3000L,
    val chasingTargetMs: Long = 2000L,
    val chasingDropFrames: Boolean = true,
    val chasingCheckIntervalMs: Long = 1000L,
    val chasingSoundtouch: Boolean = true,
)
