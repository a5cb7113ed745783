/*
 * Detaches a video track from rendering during cleanup. With a ProxyVideoSink, it removes that
 * sink and clears the sink's target; without one, it removes renderTarget.videoSink. Errors are
 * logged at error level with the stack trace and are not rethrown.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import com.allerix.sellycloudsdk.render.ProxyVideoSink
import org.webrtc.VideoTrack

/**
 * Safely remove video tracks from renderer during cleanup
 */
internal fun WhepClient.removeVideoSinkOnCleanup(
    sinkToRemove: ProxyVideoSink?,
    trackToRemove: VideoTrack
) {
    try {
        if (sinkToRemove != null) {
            trackToRemove.removeSink(sinkToRemove)
            sinkToRemove.target = null
        } else {
            trackToRemove.removeSink(renderTarget.videoSink)
        }
        SdkLog.d("WhepClient", "Video track removed from renderer")
    } catch (e: Exception) {
        Log.e("WhepClient", "Error removing video track from renderer", e)
    }
}
