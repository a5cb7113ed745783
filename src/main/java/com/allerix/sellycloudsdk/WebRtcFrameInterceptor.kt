package com.allerix.sellycloudsdk

import org.webrtc.VideoFrame

/**
 * WebRTC 视频帧拦截器接口，允许在编码前对原始 VideoFrame 做二次处理。
 */
fun interface WebRtcFrameInterceptor {

    /**
     * 处理传入的视频帧后返回新的 VideoFrame。
     * 返回 null 表示保持原帧。
     */
    fun process(frame: VideoFrame): VideoFrame?
}
