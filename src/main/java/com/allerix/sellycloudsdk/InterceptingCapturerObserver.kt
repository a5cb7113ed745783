/*
 * Forwards capturer start and stop events unchanged and passes each captured frame through an
 * optional interceptor, which is fetched fresh for every frame. If the provider or the interceptor
 * throws or yields null, the original frame goes downstream. A distinct processed frame is
 * delivered instead and then released here.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

/**
 * Wraps a [CapturerObserver] so that frames can be intercepted before propagation.
 */
internal class InterceptingCapturerObserver(
    private val downstream: CapturerObserver,
    private val interceptorProvider: () -> WebRtcFrameInterceptor?,
) : CapturerObserver {

    override fun onCapturerStarted(success: Boolean) {
        downstream.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        downstream.onCapturerStopped()
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        val interceptor = runCatching { interceptorProvider() }.getOrNull()
        if (interceptor == null) {
            downstream.onFrameCaptured(frame)
            return
        }
        val processed = runCatching { interceptor.process(frame) }
            .onFailure { error ->
                Log.w("InterceptObserver", "process frame failed: ${error.message}")
            }
            .getOrNull()
        // Identity check: when the interceptor hands back the same frame object, this class does
        // not release it.
        if (processed != null && processed !== frame) {
            downstream.onFrameCaptured(processed)
            runCatching { processed.release() }
        } else {
            downstream.onFrameCaptured(frame)
        }
    }
}
