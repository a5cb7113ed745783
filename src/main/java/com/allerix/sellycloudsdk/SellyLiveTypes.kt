/*
 * Declares the public value types for live pushing: mode and status enums, an error record,
 * editable video and audio settings, camera and orientation choices, and a stats snapshot.
 */
package com.allerix.sellycloudsdk

import android.util.Size

enum class SellyLiveMode { RTMP, RTC }

enum class SellyLiveStatus { Idle, Connecting, Publishing, Reconnecting, Stopped, Failed }

data class SellyLiveError(
    val code: String,
    val message: String,
    val cause: Throwable? = null
)

/**
 * Fields are var, so a configuration can be changed in place; the defaults give a 720x1280
 * portrait stream at 2.5 Mbps and 30 fps.
 */
data class SellyLiveVideoConfiguration(
    var videoSize: Size = Size(720, 1280),
    var videoBitRate: Int = 2_500_000,
    var videoMinBitRate: Int = 1_500_000,
    var videoFrameRate: Int = 30,
    var videoMaxKeyframeInterval: Int = 1,
    var outputImageOrientation: SellyLiveOrientation = SellyLiveOrientation.PORTRAIT
)

data class SellyLiveAudioConfiguration(
    var audioBitRate: Int = 128_000
)

enum class SellyLiveCameraPosition { FRONT, BACK }

enum class SellyLiveOrientation { PORTRAIT, LANDSCAPE_LEFT, LANDSCAPE_RIGHT }

/**
 * Every field is nullable, so a value missing from a sample can stay unset.
 */
data class SellyLivePusherStats(
    val fps: Int?,
    val bitrateKbps: Int?,
    val audioBitrateKbps: Int?,
    val rttMs: Int?,
    val width: Int?,
    val height: Int?,
    val netSpeedKbps: Int?,
    val cpuUsage: Double?
)
