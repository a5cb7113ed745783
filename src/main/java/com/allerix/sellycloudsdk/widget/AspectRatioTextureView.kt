/*
 * Sizes a TextureView to a video's frame size and optional pixel aspect ratio. The setters switch
 * to the main thread, skip unchanged values and request a layout. onMeasure passes the stored
 * size, the parent's limits, and either the override policy or an orientation-based one to
 * AspectRatioHelper. TextureViewRtcTarget calls setVideoSize with rotation-adjusted sizes when it
 * manages measurement.
 */
package com.allerix.sellycloudsdk.widget

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView
import com.allerix.sellycloudsdk.render.AspectRatioHelper

/**
 * A TextureView that supports scaling of video to a desired aspect ratio.
 *
 * [setScalePolicy] 用于强制覆盖竖屏/横屏适配策略，默认为 null，按屏幕方向自动切换。
 */
class AspectRatioTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {

    /**
     * These are written only inside main-thread blocks and read in onMeasure; a zero width or
     * height means there is no video size yet.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var videoSarNum = 0
    private var videoSarDen = 0

    // 强制覆盖的缩放策略；为 null 时按屏幕方向自动选择
    private var scalePolicyOverride: AspectRatioHelper.ScalePolicy? = null

    /**
     * Sizes of zero or less are ignored before any thread switch. sarNum and sarDen default to 0
     * and are passed to AspectRatioHelper unchanged.
     */
    fun setVideoSize(width: Int, height: Int, sarNum: Int = 0, sarDen: Int = 0) {
        if (width <= 0 || height <= 0) return
        runOnMainThread {
            // If all four values match the stored ones, including the pixel ratio parts,
            // requestLayout is skipped.
            if (videoWidth == width && videoHeight == height &&
                videoSarNum == sarNum && videoSarDen == sarDen
            ) {
                return@runOnMainThread
            }
            videoWidth = width
            videoHeight = height
            videoSarNum = sarNum
            videoSarDen = sarDen
            requestLayout()
        }
    }

    /**
     * 强制覆盖缩放策略。
     * 传 null 恢复为按屏幕方向自动选择。
     * 会自动切到主线程执行布局请求。
     */
    fun setScalePolicy(scalePolicy: AspectRatioHelper.ScalePolicy?) {
        // Reading, comparing and storing all happen on the main thread, and setting the same
        // policy again does nothing.
        runOnMainThread {
            if (scalePolicyOverride == scalePolicy) return@runOnMainThread
            scalePolicyOverride = scalePolicy
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no video size, the view accepts whatever sizes its parent's specs carry.
        if (videoWidth <= 0 || videoHeight <= 0) {
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            )
            return
        }

        // For an unspecified mode the video dimension is the limit, so a 1280x720 video with
        // unbounded height is measured against height 720.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            videoWidth
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        val maxHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            videoHeight
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }

        val videoW = videoWidth
        val videoH = videoHeight
        val sarNum = videoSarNum
        val sarDen = videoSarDen

        // 调用方指定了策略时直接使用，否则按屏幕方向自动选择
        val policy = scalePolicyOverride
            ?: AspectRatioHelper.ScalePolicy.AutoByOrientation(resources.configuration.orientation)

        // The orientation-based fallback is rebuilt on every measure pass from the current
        // configuration.
        val (measuredWidth, measuredHeight) = AspectRatioHelper.computeMeasuredSize(
            maxWidth = maxWidth,
            maxHeight = maxHeight,
            videoWidth = videoW,
            videoHeight = videoH,
            sarNum = sarNum,
            sarDen = sarDen,
            scalePolicy = policy
        )
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Off the main thread the block is posted to this view, so the change and its layout request
     * happen later on the main thread.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            post { block() }
        }
    }
}
