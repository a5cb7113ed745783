/*
 * Adapts a TextureView to the RtcRenderTarget contract by handing frames, mirroring, frame
 * listeners, pausing and release to a TextureRtcRenderer, and keeps the renderer's layout hint up
 * to date. When the renderer reports a frame resolution change, the new video size and rotation
 * are stored here. If measurement is managed, an AspectRatioTextureView is also sized, and the
 * event is then passed on to the caller's RendererEvents. Scaling-type setters, resolution
 * changes, view size changes and init all lead to applyScalingHint, which picks the match or
 * mismatch scaling type by comparing video and view orientation. The caller must run init before
 * frames are expected, and release undoes the layout listener and event wiring.
 */
package com.allerix.sellycloudsdk.render

import android.view.TextureView
import android.view.View
import com.allerix.sellycloudsdk.widget.AspectRatioTextureView
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

/**
 * 使用 [TextureView] 作为渲染载体的 [RtcRenderTarget] 实现。
 */
class TextureViewRtcTarget(
    private val textureView: TextureView,
    override val ownedBySdk: Boolean = false,
    private val manageViewMeasurement: Boolean = false
) : RtcRenderTarget {

    private val renderer = TextureRtcRenderer("TextureViewRtcTarget-${System.identityHashCode(textureView)}")
    /**
     * Two scaling types are kept: the first is used when video and view share an orientation or
     * either size is unknown, the second when one is landscape and the other portrait; both
     * default to fit.
     */
    private var scalingTypeMatch: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
    private var scalingTypeMismatch: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
    private var externalRendererEvents: RendererCommon.RendererEvents? = null
    /**
     * These hold the last reported frame size and rotation, and stay zero until the first
     * resolution callback; resolveScalingType treats zero as unknown.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var videoRotation = 0

    private val frameEvents = object : TextureRtcRenderer.FrameEvents {
        override fun onFirstFrameRendered() {
            externalRendererEvents?.onFirstFrameRendered()
        }

        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
            this@TextureViewRtcTarget.videoWidth = videoWidth
            this@TextureViewRtcTarget.videoHeight = videoHeight
            this@TextureViewRtcTarget.videoRotation = rotation
            // With measurement managed, the view gets the size as displayed, so 1280x720 at
            // rotation 90 becomes 720x1280 and a portrait view can size itself to portrait video.
            if (manageViewMeasurement && textureView is AspectRatioTextureView) {
                val isRotated = rotation % 180 != 0
                val displayWidth = if (isRotated) videoHeight else videoWidth
                val displayHeight = if (isRotated) videoWidth else videoHeight
                textureView.setVideoSize(displayWidth, displayHeight)
            }
            // This runs after the fields above are stored, because the orientation comparison
            // reads them; the caller's listener is told afterwards.
            applyScalingHint()
            externalRendererEvents?.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
        }
    }

    /**
     * Only a change in width or height triggers a new hint; a view that moves but keeps its size
     * is ignored.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
            applyScalingHint()
        }
    }

    init {
        // The listener is registered at construction rather than in init, so size changes are
        // tracked from the start; release removes it.
        textureView.addOnLayoutChangeListener(layoutChangeListener)
    }

    override val targetId: String = "tvrt-${System.identityHashCode(textureView)}"

    override val view: View
        get() = textureView

    override val videoSink: VideoSink
        get() = renderer

    override fun init(
        eglContext: EglBase.Context,
        rendererEvents: RendererCommon.RendererEvents?
    ) {
        externalRendererEvents = rendererEvents
        // The frame callback is installed before the renderer is initialised and attached, and the
        // hint is applied last so it reflects the current view size and scaling types.
        renderer.setFrameEvents(frameEvents)
        renderer.init(eglContext)
        renderer.attachTextureView(textureView)
        applyScalingHint()
    }

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        // Setting one type sets both, so the orientation comparison no longer changes the outcome.
        scalingTypeMatch = scalingType
        scalingTypeMismatch = scalingType
        applyScalingHint()
    }

    override fun setScalingType(
        scalingTypeMatch: RendererCommon.ScalingType,
        scalingTypeMismatch: RendererCommon.ScalingType
    ) {
        this.scalingTypeMatch = scalingTypeMatch
        this.scalingTypeMismatch = scalingTypeMismatch
        applyScalingHint()
    }

    override fun setEnableHardwareScaler(enabled: Boolean) {
        // TextureView 渲染不需要 SurfaceViewRenderer 的硬件缩放策略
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
        // The layout listener and both event hooks are cleared before the renderer is released, so
        // this object stops forwarding events from this point on.
        textureView.removeOnLayoutChangeListener(layoutChangeListener)
        externalRendererEvents = null
        renderer.setFrameEvents(null)
        renderer.release()
    }

    private fun applyScalingHint() {
        // 由 AspectRatioTextureView 管理 View 尺寸时，跳过 renderer 侧固定视频比例
        if (manageViewMeasurement && textureView is AspectRatioTextureView) {
            renderer.setLayoutAspectRatio(0f)
            return
        }

        // For fit, the hint is the view's own width over height, so 1080x1920 gives 0.5625; while
        // the view has a zero size this step is skipped and the previous hint stays. Fill and
        // balanced pass 0f.
        val scaling = resolveScalingType()
        when (scaling) {
            RendererCommon.ScalingType.SCALE_ASPECT_FIT -> {
                val viewWidth = textureView.width
                val viewHeight = textureView.height
                if (viewWidth > 0 && viewHeight > 0) {
                    renderer.setLayoutAspectRatio(viewWidth / viewHeight.toFloat())
                }
            }
            RendererCommon.ScalingType.SCALE_ASPECT_FILL,
            RendererCommon.ScalingType.SCALE_ASPECT_BALANCED -> {
                renderer.setLayoutAspectRatio(0f)
            }
        }
    }

    /**
     * Orientation is compared using the rotated video dimensions, so 1280x720 at rotation 90
     * counts as portrait and, in a 1080x1920 view, the match type is returned. A square counts as
     * portrait on either side, and any zero dimension falls back to the match type.
     */
    private fun resolveScalingType(): RendererCommon.ScalingType {
        val rotated = videoRotation % 180 != 0
        val displayVideoWidth = if (rotated) videoHeight else videoWidth
        val displayVideoHeight = if (rotated) videoWidth else videoHeight
        val viewWidth = textureView.width
        val viewHeight = textureView.height
        if (displayVideoWidth > 0 && displayVideoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            val videoIsLandscape = displayVideoWidth > displayVideoHeight
            val viewIsLandscape = viewWidth > viewHeight
            return if (videoIsLandscape == viewIsLandscape) {
                scalingTypeMatch
            } else {
                scalingTypeMismatch
            }
        }
        return scalingTypeMatch
    }
}
