package com.allerix.sellycloudsdk

/**
 * 播放画面观察者：在渲染线程上只读地获得每一帧解码后的纹理（texture render targets only).
 * Every callback defaults to a no-op, so override only those needed.
 */
interface PlaybackFrameObserver {
    val config: PlaybackFrameObserverConfig

    fun onTextureFrame(frame: VideoTextureFrame) {}

    fun onGlContextCreated() {}

    fun onGlContextDestroyed() {}
}
