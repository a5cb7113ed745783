/*
 * Declares the surface a player draws into. The player registers a Callback to learn when a
 * Surface becomes usable or is destroyed, and optionally when the first frame is shown. The player
 * reports video dimensions through setVideoSize.
 */
package com.allerix.sellycloudsdk.render

import android.view.Surface
import android.view.View
import androidx.annotation.MainThread

interface PlayerRenderTarget {
    val view: View?
        get() = null

    val surface: Surface?

    /**
     * Player 侧可用性判断。
     */
    val isReady: Boolean

    /**
     * 首帧语义：是否需要等待首帧真正画出后再回调 onFirstFramePresented。
     */
    val waitsForPresentedFirstFrame: Boolean
        get() = false

    @MainThread
    fun addCallback(callback: Callback)

    @MainThread
    fun removeCallback(callback: Callback)

    /**
     * sarNum and sarDen default to 0, matching the zero defaults that computeMeasuredSize reads as
     * square pixels.
     */
    @MainThread
    fun setVideoSize(
        width: Int,
        height: Int,
        sarNum: Int = 0,
        sarDen: Int = 0
    )

    @MainThread
    fun release()

    interface Callback {
        fun onSurfaceReady(target: PlayerRenderTarget, surface: Surface)

        fun onSurfaceDestroyed(target: PlayerRenderTarget)

        fun onFirstFramePresented(target: PlayerRenderTarget) = Unit
    }
}
