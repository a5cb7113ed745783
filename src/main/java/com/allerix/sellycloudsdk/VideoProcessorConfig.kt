package com.allerix.sellycloudsdk

/**
 * 视频处理器配置。
 * @param preferredFormat 首选处理格式，决定命中的处理链。
 * @param mode 只读/读写模式。
 * @param stage 处理阶段（采集前或渲染前）。
 * @param fullRewrite 是否要求全帧重渲染。
 */
data class VideoProcessorConfig(
    val preferredFormat: VideoProcessFormat = VideoProcessFormat.TEXTURE_2D,
    val mode: VideoProcessMode,
    val stage: VideoStage = VideoStage.CAPTURE_PRE_ENCODE,
    val fullRewrite: Boolean = false
)
