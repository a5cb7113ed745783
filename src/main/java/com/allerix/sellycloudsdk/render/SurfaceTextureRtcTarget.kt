/*
 * Adapts a caller-supplied SurfaceTexture into a WebRTC render target, with a TextureRtcRenderer
 * serving as the video sink that writes frames into it. init hands the EGL context and events to
 * the renderer first, then attaches the texture. Mirroring, frame listeners, pausing and FPS
 * settings pass straight to the renderer.
 */
package com.allerix.sellycloudsdk.render

import android.graphics.SurfaceTexture
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

/**
 * WebRTC 渲染目标：以现成 [SurfaceTexture] 为输出，使用 [TextureRtcRenderer] 将视频帧写入。
 */
class SurfaceTextureRtcTarget(
    private val surfaceTexture: SurfaceTexture
) : RtcRenderTarget {

    /**
     * The renderer name and targetId both come from the texture's identity hash, so two targets
     * over one texture share an id.
     */
    private val renderer = TextureRtcRenderer("SurfaceTextureRtcTarget-${System.identityHashCode(surfaceTexture)}")
    override val targetId: String = "strt-${System.identityHashCode(surfaceTexture)}"

    override val videoSink: VideoSink get() = renderer

    override fun init(
        eglContext: EglBase.Context,
        rendererEvents: RendererCommon.RendererEvents?
    ) {
        renderer.init(eglContext, rendererEvents)
        renderer.attachSurfaceTexture(surfaceTexture)
    }

    /**
     * Scaling and hardware-scaler settings are accepted but have no effect for this target.
     */
    override fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    override fun setScalingType(
        scalingTypeMatch: RendererCommon.ScalingType,
        scalingTypeMismatch: RendererCommon.ScalingType
    ) {}

    override fun setEnableHardwareScaler(enabled: Boolean) {}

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

    /**
     * Releases only the renderer; the SurfaceTexture stays with its caller.
     */
    override fun release() {
        renderer.release()
    }
}
