/*
 * Pairs a user id with the render target that draws that user's video, plus an integer render
 * mode. The deprecated constructor and view property let older callers pass and read a
 * SurfaceViewRenderer, which is wrapped in or unwrapped from a SurfaceViewRtcTarget.
 */
package com.allerix.sellycloudsdk.interactive

import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.render.SurfaceViewRtcTarget
import org.webrtc.SurfaceViewRenderer

data class InteractiveVideoCanvas(
    val renderTarget: RtcRenderTarget,
    val userId: String,
    val renderMode: Int = RENDER_MODE_HIDDEN
) {
    @Deprecated(
        message = "Use the primary constructor with RtcRenderTarget",
        replaceWith = ReplaceWith("InteractiveVideoCanvas(SurfaceViewRtcTarget(view), userId, renderMode)")
    )
    constructor(view: SurfaceViewRenderer, userId: String, renderMode: Int = RENDER_MODE_HIDDEN) : this(
        renderTarget = SurfaceViewRtcTarget(view),
        userId = userId,
        renderMode = renderMode
    )

    @Deprecated(
        message = "Use renderTarget instead",
        replaceWith = ReplaceWith("renderTarget")
    )
    /**
     * Gives null whenever the target is some other RtcRenderTarget, even though a target is always
     * present.
     */
    val view: SurfaceViewRenderer?
        get() = renderTarget.let { target ->
            (target as? SurfaceViewRtcTarget)?.renderer
        }

    companion object {
        const val RENDER_MODE_HIDDEN = 1
        const val RENDER_MODE_FIT = 2
    }
}
