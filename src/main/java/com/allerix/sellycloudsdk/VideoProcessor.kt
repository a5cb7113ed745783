package com.allerix.sellycloudsdk

/**
 * 视频处理器接口，适用于采集后编码前的旁路处理/渲染前的画面后处理。
 */
interface VideoProcessor {
    /**
     * preferredFormat selects the processing chain, and stage decides whether output reaches the
     * encoder or only the display.
     */
    val config: VideoProcessorConfig

    /**
     * GL 初始化完成后的回调，可在此执行 shader program/texture 的创建。
     */
    fun onGlContextCreated() {}

    /**
     * GL 释放前的回调，可在此释放 GL 相关资源。
     */
    fun onGlContextDestroyed() {}

    /**
     * GPU 链回调：在渲染线程调用，输入纹理并写入输出纹理。
     */
    fun processTexture(input: VideoTextureFrame, outputTextureId: Int) {}

    /**
     * CPU 链回调：基于通用的 SellyVideoFrame 进行处理，返回处理后的帧；返回 null 表示不改变原帧。
     */
    fun processCpu(frame: SellyVideoFrame): SellyVideoFrame? = null
}
