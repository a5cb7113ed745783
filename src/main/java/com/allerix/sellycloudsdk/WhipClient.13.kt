package com.allerix.sellycloudsdk

import android.annotation.SuppressLint
import android.content.Context
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.PeerConnection
import org.webrtc.RtpCapabilities
import org.webrtc.RtpParameters

@SuppressLint("MissingPermission")
class WhipClient (
    private val context: Context,
    private val videoProcessors: List<VideoProcessor> = emptyList(),
    private val videoFrameObservers: List<VideoFrameObserver> = emptyList(),
    private val defaultTurnServers: List<PeerConnection.IceServer> = emptyList(),
    private val forceRelay: Boolean = false,
    private val listener: Listener = Listener.NoOp
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var statsCollector: RtcStatsCollector? = null
    private var peerConnection: PeerConnection? = null
    private var iceRestartJob: Job? = null
    private var disconnectedRecoveryJob: Job? = null
    private fun startStatsCollection() {
        // Repeated starts are ignored; stopStatsCollection clears the field so a new collector can
        // start.
        if (statsCollector != null) return
        statsCollector = RtcStatsCollector(coroutineScope).apply {
            // The lambda rereads peerConnection on every poll, so the collector follows a
            // later-assigned or cleared connection.
            start({ peerConnection }, object : RtcStatsCollector.Listener {
                override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
                    val uplink = report.uplink
                    val extra = mapOf(
                        "protocol" to "whip",
                        "fps" to uplink.fps,
                        "rtt_ms" to report.rttMs,
                        "bitrate_kbps" to (uplink.videoBitrateKbps + uplink.audioBitrateKbps),
                        "video_bitrate_kbps" to uplink.videoBitrateKbps,
                        "audio_bitrate_kbps" to uplink.audioBitrateKbps,
                        "width" to uplink.width,
                        "height" to uplink.height,
                        "video_codec" to uplink.videoCodec,
                        "audio_codec" to uplink.audioCodec
                    )
                    dispatchState(LiveState.Publishing, "stats", extra)
                }
            })
        }
    }

    private fun stopStatsCollection() {
        statsCollector?.stop()
        statsCollector = null
    }

    // Lists the supported capture formats of every camera on the device, keyed by device name.
    fun listCameraFormats(): Map<String, List<CameraEnumerationAndroid.CaptureFormat>> {
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
        // LinkedHashMap keeps the enumerator's camera order.
        val result = LinkedHashMap<String, List<CameraEnumerationAndroid.CaptureFormat>>()
        enumerator.deviceNames.forEach { name ->
            val formats = enumerator.getSupportedFormats(name)
            // The !! throws if a camera reports null formats; ascending order puts the largest
            // format last.
            result[name] = formats!!.sortedWith(
                compareBy<CameraEnumerationAndroid.CaptureFormat> { it.width }
                    .thenBy { it.height }
                    .thenBy { it.framerate.max }
            )
        }
        return result
    }

    internal fun mapErrorToFriendlyMessage(e: Exception): String {
        // A null message becomes empty, matches no rule and falls through to the generic text.
        val msg = e.message?.lowercase() ?: ""
        // Rules are checked in order on lowercase substrings, so a message containing both
        // "timeout" and "ice failed" maps to the timeout text, and any "404" in the message
        // counts.
        return when {
            msg.contains("unknownhostexception") -> "无法解析服务器地址"
            msg.contains("sockettimeout") || msg.contains("timeout") -> "连接超时"
            msg.contains("connectexception") || msg.contains("failed to connect") -> "无法连接到服务器"
            msg.contains("401") || msg.contains("unauthorized") -> "鉴权失败，请检查推流密钥"
            msg.contains("403") || msg.contains("forbidden") -> "服务器拒绝访问"
            msg.contains("404") -> "WHIP端点不存在"
            msg.contains("ice") && msg.contains("fail") -> "ICE连接失败，请检查网络"
            else -> e.message ?: "未知错误"
        }
    }

    private data class CaptureDecision(
        val width: Int,
        val height: Int,
        val fps: Int,
        val reason: String
    )

    private data class CaptureState(
        val width: Int,
        val height: Int,
        val fps: Int
    )

    companion object

}

private fun h264BaselineCodecLabel(codec: RtpCapabilities.CodecCapability): String {
    val fmtp = codec.parameters["profile-level-id"].orEmpty()
    return "${codec.name}/${codec.preferredPayloadType}/$fmtp"
}

private fun buildSimulcastLayer(
    rid: String,
    maxKbps: Int?,
    minKbps: Int?,
    targetFps: Int?,
    scaleDown: Double,
    bitrateMultiplier: Double
): RtpParameters.Encoding = RtpParameters.Encoding(rid, true, null).apply {
    scaleResolutionDownBy = scaleDown
    maxFramerate = targetFps
    maxKbps?.let {
        val adjusted = (it * bitrateMultiplier).toInt()
        // Each bound is scaled by bitrateMultiplier and then floored at 200_000 for max and
        // 100_000 for min; a null bound leaves the field unset.
        maxBitrateBps = max(adjusted, 200_000)
    }
    minKbps?.let {
        val adjusted = (it * bitrateMultiplier).toInt()
        minBitrateBps = max(adjusted, 100_000)
    }
    numTemporalLayers = 1
}

internal fun longerSide(format: CameraEnumerationAndroid.CaptureFormat): Int =
    maxOf(format.width, format.height)

internal fun shorterSide(format: CameraEnumerationAndroid.CaptureFormat): Int =
    minOf(format.width, format.height)

/**
 * Widened to Long so the product cannot overflow Int.
 */
internal fun formatArea(format: CameraEnumerationAndroid.CaptureFormat): Long =
    format.width.toLong() * format.height.toLong()

// Frame rates are reported in thousandths of fps; a non-positive value means the rate is unknown.
private fun formatMaxFps(targetFps: Int, format: CameraEnumerationAndroid.CaptureFormat): Int {
    // Integer division truncates, so a format topping out at 29970 reports 29 fps and supportsFps
    // then rejects it for a 30 fps target.
    val maxFps = format.framerate.max / 1000
    return if (maxFps > 0) maxFps else targetFps
}

private fun supportsFps(targetFps: Int, format: CameraEnumerationAndroid.CaptureFormat): Boolean {
    val maxFps = format.framerate.max / 1000
    // A format with an unknown rate is accepted for any target rather than filtered out.
    return maxFps <= 0 || maxFps >= targetFps
}
