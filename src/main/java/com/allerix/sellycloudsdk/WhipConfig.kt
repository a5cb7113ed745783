/*
 * Wraps a StreamConfig with WebRTC audio-processing switches, a Camera1 preference and an SDP
 * logging flag whose default is read from LiveRuntimeConfig when each instance is built. The other
 * properties are getters that read streamConfig on every access, so they keep no values of their
 * own.
 */
package com.allerix.sellycloudsdk

import com.pedro.encoder.input.video.CameraHelper

data class WhipConfig(
    val streamConfig: StreamConfig,
    val verboseSdpLog: Boolean = LiveRuntimeConfig.logEnabled,
    /** 是否允许 WebRTC 启用回声消除，默认启用 */
    val enableAudioEchoCancellation: Boolean = true,
    /** 是否允许 WebRTC 启用噪声抑制，默认启用 */
    val enableAudioNoiseSuppression: Boolean = true,
    /** 是否允许 WebRTC 启用自动增益控制，默认启用 */
    val enableAudioAutoGainControl: Boolean = true,
    /** 是否启用高通滤波（去除低频噪音），默认启用 */
    val enableAudioHighPassFilter: Boolean = true,
    /**
     * 是否强制使用 Camera1 API，默认 false。
     */
    val preferCamera1: Boolean = false
) {
    /**
     * Values come straight from streamConfig, so any ordering between minimum and maximum is
     * whatever StreamConfig holds.
     */
    val minBitrateKbps: Int get() = streamConfig.minVideoBitrateKbps
    val maxBitrateKbps: Int get() = streamConfig.maxVideoBitrateKbps
    val width: Int get() = streamConfig.width
    val height: Int get() = streamConfig.height
    val fps: Int get() = streamConfig.fps
    val iFrameInterval: Int get() = streamConfig.iFrameInterval
    /**
     * Only the exact, case-sensitive string "front" selects FRONT, while "Front" or any other
     * value gives BACK.
     */
    val facing: CameraHelper.Facing get() = if (streamConfig.facing == "front") CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    val maxRetry: Int get() = streamConfig.maxRetryCount
    val retryDelayMs: Long get() = streamConfig.retryDelayMs
    val host: String get() = streamConfig.host
    val appName: String get() = streamConfig.appName
    val streamName: String get() = streamConfig.streamName
    val streamKey: String get() = streamConfig.streamKey
    val isAudioOnly: Boolean get() = streamConfig.isAudioOnly
}
