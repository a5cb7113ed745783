package com.allerix.sellycloudsdk

import com.pedro.encoder.input.video.CameraHelper

/**
 * RTMP push settings: every property reads streamConfig on each access, as WhipConfig does.
 */
data class PushConfig(
    val streamConfig: StreamConfig
) {
    val host: String get() = streamConfig.host
    val appName: String get() = streamConfig.appName
    val streamName: String get() = streamConfig.streamName
    val streamKey: String get() = streamConfig.streamKey
    val fps: Int get() = streamConfig.fps
    val videoBitrate: Int get() = streamConfig.videoBitrate
    val iFrameInterval: Int get() = streamConfig.iFrameInterval
    val width: Int get() = streamConfig.width
    val height: Int get() = streamConfig.height
    val audioBitrate: Int get() = streamConfig.audioBitrate
    /** Only "front" selects the front camera; anything else is BACK. */
    val facing: CameraHelper.Facing get() = if (streamConfig.facing == "front") CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
}
