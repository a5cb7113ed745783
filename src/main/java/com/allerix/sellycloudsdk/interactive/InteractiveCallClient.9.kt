package com.allerix.sellycloudsdk.interactive

import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessor
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.SessionDescription
import org.webrtc.VideoFrame

class InteractiveCallClient {
    sealed class CallState {
        object Idle : CallState()
        object Connecting : CallState()
        data class Connected(val participantCount: Int) : CallState()
        object Disconnecting : CallState()
        data class Failed(val reason: String) : CallState()
    }

    private fun prioritizeVideoCodec(
            sdp: SessionDescription,
            codecType: InteractiveVideoEncoderConfig.VideoCodecType
    ): SessionDescription {
        val preferred =
                when (codecType) {
                    InteractiveVideoEncoderConfig.VideoCodecType.H264 -> "H264"
                    InteractiveVideoEncoderConfig.VideoCodecType.VP8 -> "VP8"
                }
        return SessionDescription(sdp.type, prioritizeVideoCodec(sdp.description, preferred))
    }

    private fun prioritizeVideoCodec(sdp: String, preferredCodec: String): String {
        if (preferredCodec.isBlank()) return sdp
        // SDP lines end in CRLF, and the result is rejoined with the same separator.
        val lines = sdp.split("\r\n").toMutableList()
        // Only the first video m-line is reordered.
        val mLineIndex = lines.indexOfFirst { it.startsWith("m=video") }
        if (mLineIndex == -1) return sdp

        // Map payload type -> codec name from a=rtpmap
        val ptToCodec = mutableMapOf<String, String>()
        for (line in lines) {
            if (line.startsWith("a=rtpmap:")) {
                val rest = line.substringAfter("a=rtpmap:")
                val parts = rest.split(" ")
                if (parts.size >= 2) {
                    val pt = parts[0].trim()
                    val codec = parts[1].substringBefore("/").trim()
                    ptToCodec[pt] = codec
                }
            }
        }

        // Build set of preferred payload types
        val preferredPts = ptToCodec.filterValues { it.equals(preferredCodec, ignoreCase = true) }
                .keys.toMutableSet()
        // If no rtpmap names the preferred codec, the SDP is returned unchanged.
        if (preferredPts.isEmpty()) return sdp

        // Identify rtx pts whose apt refers to preferred pts
        for (line in lines) {
            if (line.startsWith("a=fmtp:")) {
                val rest = line.substringAfter("a=fmtp:")
                val pt = rest.substringBefore(" ").trim()
                val aptPart = line.substringAfter("apt=", "").takeIf { it.isNotEmpty() }
                if (aptPart != null) {
                    val aptPt = aptPart.substringBefore(";").trim()
                    if (preferredPts.contains(aptPt)) {
                        preferredPts.add(pt)
                    }
                }
            }
        }

        // Reorder m-line payloads: preferred first
        val mLine = lines[mLineIndex]
        val parts = mLine.split(" ").toMutableList()
        // The first three fields are media, port and protocol. With no payload list there is
        // nothing to reorder.
        if (parts.size <= 3) return sdp
        val prefix = parts.subList(0, 3)
        val payloads = parts.drop(3)
        val reordered = mutableListOf<String>()
        // Preferred payload types move to the front in their m-line order, and everything else
        // keeps its relative order. Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103", with 102
        // as H264 and 103 as RTX apt=102, becomes "... 102 103 96 97".
        for (pt in payloads) if (preferredPts.contains(pt) && !reordered.contains(pt)) reordered.add(pt)
        for (pt in payloads) if (!reordered.contains(pt)) reordered.add(pt)
        lines[mLineIndex] = (prefix + reordered).joinToString(" ")
        return lines.joinToString("\r\n")
    }

    private data class CaptureGlCallbackTargets(
            val processors: List<VideoProcessor> = emptyList(),
            val observers: List<VideoFrameObserver> = emptyList()
    ) {
        val isEmpty: Boolean
            get() = processors.isEmpty() && observers.isEmpty()
    }

    private fun notifyGlContextChanged(
            previous: CaptureGlCallbackTargets?,
            current: CaptureGlCallbackTargets?
    ) {
        // All destroyed callbacks run before any created callback. runCatching keeps one throwing
        // callback from skipping the rest.
        previous?.processors?.forEach { runCatching { it.onGlContextDestroyed() } }
        previous?.observers?.forEach { runCatching { it.onGlContextDestroyed() } }
        current?.processors?.forEach { runCatching { it.onGlContextCreated() } }
        current?.observers?.forEach { runCatching { it.onGlContextCreated() } }
    }

    private val VideoFrameObserver.captureFormatName: String
        get() = config.preferredFormat.name

    private val VideoFrameObserver.renderFormatName: String
        get() = config.preferredFormat.name

    private val VideoFrame.interceptForCapture: VideoFrame
        get() {
            return processCaptureVideoFrame(this)
        }

    /**
     * A negative byte is formatted as unsigned, so -1 gives "ff".
     */
    private val Byte.hex: String
        get() = "%02x".format(this)

    private fun selectCameraByFacing(
            deviceNames: Array<String>,
            enumerator: CameraEnumerator,
            eventsHandler: CameraVideoCapturer.CameraEventsHandler,
            desired: CameraHelper.Facing
    ): CameraVideoCapturer? {
        // This picks the first device with the requested facing, or returns null if none matches.
        val target =
                deviceNames.firstOrNull { name ->
                    when (desired) {
                        CameraHelper.Facing.FRONT -> enumerator.isFrontFacing(name)
                        CameraHelper.Facing.BACK -> enumerator.isBackFacing(name)
                    }
                }
        return target?.let { enumerator.createCapturer(it, eventsHandler) }
    }
}
