/*
 * Detaches a video track from rendering. With a ProxyVideoSink, it removes that sink from the
 * track and clears the sink's target; without one, it removes renderTarget.videoSink directly.
 * Failures are logged as warnings with the message only and are not rethrown.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import com.allerix.sellycloudsdk.render.ProxyVideoSink
import org.webrtc.VideoTrack

/**
 * Safely remove previous video track from renderer
 */
internal fun WhepClient.removePreviousVideoSink(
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
        SdkLog.d("WhepClient", "Previous video track removed from renderer")
    } catch (e: Exception) {
        Log.w("WhepClient", "Error removing previous video sink: ${e.message}")
    }
}
