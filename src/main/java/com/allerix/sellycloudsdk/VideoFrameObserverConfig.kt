/*
 * Observer settings that default to CPU I420 frames at the CAPTURE_PRE_ENCODE stage.
 */
package com.allerix.sellycloudsdk

data class VideoFrameObserverConfig(
    val preferredFormat: VideoProcessFormat = VideoProcessFormat.I420,
    val stage: VideoStage = VideoStage.CAPTURE_PRE_ENCODE
)
