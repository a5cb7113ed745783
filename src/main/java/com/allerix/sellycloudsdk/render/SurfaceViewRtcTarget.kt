/*
 * Wraps an existing SurfaceViewRenderer as a WebRTC render target and forwards scaling, mirroring,
 * frame-listener, pause and FPS calls straight to it. The renderer also serves as the view and the
 * video sink. init runs the renderer's init at most once until release. release disposes of the
 * renderer only when ownedBySdk is true.
 */
package com.allerix.sellycloudsdk.render

import android.view.View
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink

/**
 * RTC 渲染目标：以现成 [SurfaceViewRenderer] 包装，供 WebRTC 流直接渲染到现有 SurfaceView。
 * ownedBySdk 默认为 false，release() 不销毁 renderer。
 */
class SurfaceViewRtcTarget(
    val renderer: SurfaceViewRenderer,
    override val ownedBySdk: Boolean = false
) : RtcRenderTarget {

    /**
     * targetId follows the renderer's identity hash, so wrapping the same renderer twice gives the
     * same id.
     */
    override val targetId: String = "svr-${System.identityHashCode(renderer)}"
    override val view: View get() = renderer
    override val videoSink: VideoSink get() = renderer

    /**
     * Blocks a second renderer init, and makes release do nothing before init or after an earlier
     * release.
     */
    private var initialized = false

    override fun init(
        eglContext: EglBase.Context,
        rendererEvents: RendererCommon.RendererEvents?
    ) {
        // Repeated calls keep the first EGL context and events; later arguments are ignored.
        if (!initialized) {
            renderer.init(eglContext, rendererEvents)
            initialized = true
        }
    }

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        renderer.setScalingType(scalingType)
    }

    override fun setScalingType(
        scalingTypeMatch: RendererCommon.ScalingType,
        scalingTypeMismatch: RendererCommon.ScalingType
    ) {
        renderer.setScalingType(scalingTypeMatch, scalingTypeMismatch)
    }

    override fun setEnableHardwareScaler(enabled: Boolean) {
        renderer.setEnableHardwareScaler(enabled)
    }

    override fun setMirror(mirror: Boolean) {
        renderer.setMirror(mirror)
    }

    override fun addFrameListener(
        listener: EglRenderer.FrameListener,
        scale: Float
    ) {
        renderer.addFrameListener(listener, scale)
    }

    override fun removeFrameListener(listener: EglRenderer.FrameListener) {
        renderer.removeFrameListener(listener)
    }

    override fun pauseVideo() {
        renderer.pauseVideo()
    }

    override fun disableFpsReduction() {
        renderer.disableFpsReduction()
    }

    override fun release() {
        if (!initialized) return
        initialized = false
        // A caller-owned renderer is left initialised for its caller to release.
        if (ownedBySdk) {
            try {
                // Any Throwable from the renderer's release is discarded, so it does not escape
                // this method.
                renderer.release()
            } catch (_: Throwable) {
            }
        }
    }
}
