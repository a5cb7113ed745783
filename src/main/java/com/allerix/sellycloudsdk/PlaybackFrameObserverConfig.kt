package com.allerix.sellycloudsdk

/**
 * 播放器帧观察配置。Playback observers are only served TEXTURE_2D at RENDER_PRE_DISPLAY, which
 * are the defaults.
 */
data class PlaybackFrameObserverConfig(
    val preferredFormat: VideoProcessFormat = VideoProcessFormat.TEXTURE_2D,
    val stage: VideoStage = VideoStage.RENDER_PRE_DISPLAY
)
