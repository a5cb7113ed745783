package com.allerix.sellycloudsdk

/**
 * 播放器视频处理配置。
 */
data class PlaybackVideoProcessorConfig(
    /**
     * 偏好的数据格式，默认 [VideoProcessFormat.TEXTURE_2D]
     */
    val preferredFormat: VideoProcessFormat = VideoProcessFormat.TEXTURE_2D,

    /**
     * 处理模式
     */
    val mode: VideoProcessMode,

    /**
     * 处理阶段，默认 [VideoStage.RENDER_PRE_DISPLAY]
     */
    val stage: VideoStage = VideoStage.RENDER_PRE_DISPLAY,

    /**
     * 是否全量写回，默认 false
     */
    val fullRewrite: Boolean = false
)
