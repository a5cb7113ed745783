/*
 * Extends SurfaceViewRenderer so a caller can replace its measuring with AspectRatioHelper under a
 * chosen scale policy. Frame resolution callbacks record the video size as displayed after
 * rotation and request a layout when it changes. onMeasure uses that size together with the
 * override policy, and otherwise defers to the superclass. Layout requests are moved to the main
 * thread when needed.
 */
package com.allerix.sellycloudsdk.widget

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import com.allerix.sellycloudsdk.render.AspectRatioHelper
import org.webrtc.SurfaceViewRenderer

/**
 * 基于 [SurfaceViewRenderer] 的渲染视图，支持通过 [setScalePolicy] 显式覆盖竖屏/横屏适配策略。
 * 未调用 [setScalePolicy] 时行为与 [SurfaceViewRenderer] 完全一致。
 */
class AspectRatioSurfaceViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceViewRenderer(context, attrs) {

    /**
     * This is the video size after swapping for rotation, and it stays zero until the first frame
     * resolution callback.
     */
    private var displayVideoWidth = 0
    private var displayVideoHeight = 0

    private var scalePolicyOverride: AspectRatioHelper.ScalePolicy? = null

    /**
     * 强制覆盖缩放策略。
     * 传 null 恢复为 SurfaceViewRenderer 默认的测量行为。
     * 布局请求会自动切到主线程执行。
     */
    fun setScalePolicy(scalePolicy: AspectRatioHelper.ScalePolicy?) {
        // Unlike the other views here, the comparison and the store happen on the calling thread;
        // only requestLayout is moved to the main thread.
        if (scalePolicyOverride == scalePolicy) return
        scalePolicyOverride = scalePolicy
        requestLayoutSafely()
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        // The superclass handles the callback first. The display size is then recomputed, so
        // 640x480 at rotation 270 becomes 480x640, and a layout is requested only if it differs
        // from the stored size.
        super.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
        val isRotated = rotation % 180 != 0
        val w = if (isRotated) videoHeight else videoWidth
        val h = if (isRotated) videoWidth else videoHeight
        if (w != displayVideoWidth || h != displayVideoHeight) {
            displayVideoWidth = w
            displayVideoHeight = h
            requestLayoutSafely()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val policy = scalePolicyOverride
        // 未设置策略或视频尺寸尚未就绪时，保持 SurfaceViewRenderer 原始行为
        if (policy == null || displayVideoWidth <= 0 || displayVideoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Under an unspecified spec, the display video size becomes the bound instead of the spec
        // size.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            displayVideoWidth
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        val maxHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            displayVideoHeight
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }

        // Only the rotated frame size is passed here; no pixel aspect ratio is given.
        val (measuredWidth, measuredHeight) = AspectRatioHelper.computeMeasuredSize(
            maxWidth = maxWidth,
            maxHeight = maxHeight,
            videoWidth = displayVideoWidth,
            videoHeight = displayVideoHeight,
            scalePolicy = policy
        )
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    private fun requestLayoutSafely() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLayout()
        } else {
            post { requestLayout() }
        }
    }
}
