/*
 * Holds immutable encoder settings for interactive calls: resolution, frame rate, codec, a bitrate
 * range in kbps, preview mirroring and which of frame rate or quality to keep under pressure.
 */
package com.allerix.sellycloudsdk.interactive

/**
 * Video encoder settings for interactive calls.
 */
data class InteractiveVideoEncoderConfig(
    val width: Int = 640,
    val height: Int = 480,
    val fps: Int = 15,
    val codecType: VideoCodecType = VideoCodecType.H264,
    val minBitrateKbps: Int = 100,
    val maxBitrateKbps: Int = 400,
    val mirrorMode: MirrorMode = MirrorMode.AUTO,
    val degradationPreference: DegradationPreference = DegradationPreference.MAINTAIN_FRAMERATE,
) {
    enum class VideoCodecType {
        H264,
        VP8,
    }

    /** AUTO mirrors the front camera's preview only. */
    enum class MirrorMode {
        AUTO,
        ENABLED,
        DISABLED,
    }

    enum class DegradationPreference {
        MAINTAIN_FRAMERATE,
        MAINTAIN_QUALITY,
    }
}
