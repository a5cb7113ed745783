/*
 * Forwards each frame to whichever sink target holds; frames that arrive while target is null are
 * dropped.
 */
package com.allerix.sellycloudsdk.render

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

internal class ProxyVideoSink : VideoSink {
    @Volatile
    var target: VideoSink? = null

    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
    }
}
