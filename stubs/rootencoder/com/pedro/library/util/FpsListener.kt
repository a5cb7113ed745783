// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.library.util

/** Counts frames and reports the count once a second. */
class FpsListener {
    interface Callback { fun onFps(fps: Int) }

    private var callback: Callback? = null
    private var frames = 0
    private var windowStart = System.currentTimeMillis()

    fun setCallback(callback: Callback?) { this.callback = callback }

    fun calculateFps() {
        frames++
        val now = System.currentTimeMillis()
        if (now - windowStart >= 1000) {
            callback?.onFps(frames)
            frames = 0
            windowStart = now
        }
    }
}
