/*
 * Bridges a SurfaceView holder's lifecycle to player callbacks. A holder callback registered at
 * construction relays surface creation and destruction to every registered callback until release.
 * surface reports the holder's Surface only while it is valid, and addCallback reports an existing
 * one immediately. Video size reaches the view only when it is an AspectRatioSurfaceView.
 */
package com.allerix.sellycloudsdk.render

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView

/**
 * [SurfaceView] 适配器：在 Holder 创建/销毁时通知 [PlayerRenderTarget.Callback]。
 * 调用 [release] 后停止回调并取消 Holder 监听。
 */
class SurfaceViewPlayerTarget(private val surfaceView: SurfaceView) : PlayerRenderTarget {

    override val view: View get() = surfaceView

    /**
     * An invalid holder surface reads as null, so isReady is false between destruction and the
     * next creation.
     */
    override val surface: Surface?
        get() = surfaceView.holder.surface?.takeIf { it.isValid }

    override val isReady: Boolean get() = surface != null

    private val callbacks = mutableListOf<PlayerRenderTarget.Callback>()
    private var released = false

    private val holderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            if (released) return
            // A null holder surface sends no notification.
            val s = holder.surface ?: return
            callbacks.forEach { it.onSurfaceReady(this@SurfaceViewPlayerTarget, s) }
        }

        // Holder size changes trigger no callback.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            if (released) return
            callbacks.forEach { it.onSurfaceDestroyed(this@SurfaceViewPlayerTarget) }
        }
    }

    init {
        surfaceView.holder.addCallback(holderCallback)
    }

    override fun addCallback(callback: PlayerRenderTarget.Callback) {
        if (released) return
        callbacks += callback
        val s = surface
        if (s != null) {
            callback.onSurfaceReady(this, s)
        }
    }

    override fun removeCallback(callback: PlayerRenderTarget.Callback) {
        callbacks -= callback
    }

    override fun setVideoSize(width: Int, height: Int, sarNum: Int, sarDen: Int) {
        // 将视频尺寸和 SAR 同步到 AspectRatioSurfaceView 以调整显示比例。
        (surfaceView as? AspectRatioSurfaceView)?.setVideoSize(width, height, sarNum, sarDen)
    }

    /**
     * Sends no onSurfaceDestroyed and leaves the Surface alone, since the view owns it. It only
     * detaches from the holder and drops callbacks.
     */
    override fun release() {
        if (released) return
        released = true
        surfaceView.holder.removeCallback(holderCallback)
        callbacks.clear()
    }
}
