package com.allerix.sellycloudsdk

/**
 * 视频处理阶段。
 */
enum class VideoStage {
    /**
     * 采集后编码前进行处理，处理后会进入编码发送链路。
     */
    CAPTURE_PRE_ENCODE,

    /**
     * 渲染前对画面进行后处理，不影响编码。
     */
    RENDER_PRE_DISPLAY
}
