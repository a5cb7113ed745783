package com.allerix.sellycloudsdk

/**
 * 播放画面处理器：渲染前对解码后的画面做后处理（texture render targets only）。
 */
interface PlaybackVideoProcessor {
    val config: PlaybackVideoProcessorConfig

    /**
     * GL 初始化完成后的回调，可在此执行 shader program/texture 的创建。
     */
    fun onGlContextCreated() {}

    /**
     * GL 释放前的回调，可在此释放 GL 相关资源。
     */
    fun onGlContextDestroyed() {}

    /**
     * 在渲染线程调用：读取输入纹理，写入输出纹理。
     */
    fun processTexture(input: VideoTextureFrame, outputTextureId: Int) {}
}
