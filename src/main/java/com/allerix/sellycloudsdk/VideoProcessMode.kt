package com.allerix.sellycloudsdk

/**
 * 视频处理模式。
 */
enum class VideoProcessMode {
    /**
     * 只读模式，适合检测/采样等不会修改画面的场景，可与其他只读处理器链式串联。
     */
    READ_ONLY,

    /**
     * 读写模式，处理链会按注册顺序串联，适合美颜等需要修改帧内容的处理器。
     */
    READ_WRITE
}
