/*
 * Computes the size a video view should measure to inside the space it is offered.
 * computeMeasuredSize folds the sample aspect ratio into the video's width-to-height ratio and
 * resolves the ScalePolicy into FIT or FILL. It then pins one side to a bound and derives the
 * other by rounding. The object holds no state.
 */
package com.allerix.sellycloudsdk.render

import android.content.res.Configuration
import kotlin.math.roundToInt

object AspectRatioHelper {

    enum class ScaleMode { FIT, FILL }

    sealed interface ScalePolicy {
        data class Fixed(val mode: ScaleMode) : ScalePolicy

        data class LivePlaybackDefault(
            val portraitVideoMode: ScaleMode = ScaleMode.FIT,
            val landscapeScreenMode: ScaleMode = ScaleMode.FILL,
            val portraitScreenLandscapeVideoMode: ScaleMode = ScaleMode.FIT
        ) : ScalePolicy

        data class AutoByOrientation(
            val screenOrientation: Int
        ) : ScalePolicy
    }

    /**
     * Compute measured size for a Surface-like view respecting the requested scale policy.
     * - FILL: scale to fill the maxWidth/maxHeight and allow cropping.
     * - FIT: scale to fit entirely within maxWidth/maxHeight with letterbox/pillarbox.
     */
    fun computeMeasuredSize(
        maxWidth: Int,
        maxHeight: Int,
        videoWidth: Int,
        videoHeight: Int,
        sarNum: Int = 0,
        sarDen: Int = 0,
        scalePolicy: ScalePolicy = ScalePolicy.AutoByOrientation(Configuration.ORIENTATION_PORTRAIT)
    ): Pair<Int, Int> {
        // Non-positive video or view dimensions return the bounds unchanged, which keeps the
        // divisions below from dividing by zero.
        if (videoWidth <= 0 || videoHeight <= 0) return maxWidth to maxHeight
        if (maxWidth <= 0 || maxHeight <= 0) return maxWidth to maxHeight

        // Effective video aspect considering SAR if available.
        val sar = if (sarNum > 0 && sarDen > 0) sarNum.toFloat() / sarDen else 1f
        val viewAspect = maxWidth.toFloat() / maxHeight
        // For a 1920x1080 video with sarNum 4 and sarDen 3, the aspect becomes about 2.37 instead
        // of 1.78.
        val videoAspect = videoWidth.toFloat() / videoHeight * sar

        val scaleMode = when (scalePolicy) {
            is ScalePolicy.Fixed -> scalePolicy.mode
            is ScalePolicy.LivePlaybackDefault -> {
                // A square video, with aspect exactly 1, counts as not portrait here and in
                // AutoByOrientation.
                val videoIsPortrait = videoAspect < 1f
                when {
                    videoIsPortrait -> scalePolicy.portraitVideoMode
                    // A square view counts as a landscape screen.
                    maxWidth >= maxHeight -> scalePolicy.landscapeScreenMode
                    else -> scalePolicy.portraitScreenLandscapeVideoMode
                }
            }
            is ScalePolicy.AutoByOrientation -> when {
                videoAspect < 1f -> ScaleMode.FIT
                // Uses the orientation constant that was passed in, not the view's own width and
                // height.
                scalePolicy.screenOrientation == Configuration.ORIENTATION_LANDSCAPE -> ScaleMode.FILL
                else -> ScaleMode.FIT
            }
        }

        return when (scaleMode) {
            ScaleMode.FIT -> {
                // A video wider than the view is pinned to maxWidth: bounds of 1000x2000 with a
                // 2000x1000 video give 1000x500.
                if (videoAspect > viewAspect) {
                    val w = maxWidth
                    val h = (w / videoAspect).roundToInt()
                    w to h
                } else {
                    val h = maxHeight
                    val w = (h * videoAspect).roundToInt()
                    w to h
                }
            }
            ScaleMode.FILL -> {
                // FILL pins the opposite side, so the result overflows the bounds: the same
                // 1000x2000 bounds and 2000x1000 video give 4000x2000.
                if (videoAspect > viewAspect) {
                    val h = maxHeight
                    val w = (h * videoAspect).roundToInt()
                    w to h
                } else {
                    val w = maxWidth
                    val h = (w / videoAspect).roundToInt()
                    w to h
                }
            }
        }
    }
}
