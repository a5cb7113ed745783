/*
 * Frame callback interface in which each of the four callbacks has an empty default body, so
 * implementers override only the ones they need; only config must be supplied.
 */
package com.allerix.sellycloudsdk

interface VideoFrameObserver {
    val config: VideoFrameObserverConfig

    fun onFrame(frame: SellyVideoFrame) {}

    fun onTextureFrame(frame: VideoTextureFrame) {}

    fun onGlContextCreated() {}

    fun onGlContextDestroyed() {}
}
