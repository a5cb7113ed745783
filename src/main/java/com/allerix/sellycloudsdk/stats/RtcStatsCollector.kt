/*
 * Runs a polling loop in the supplied scope. Each round it fetches a PeerConnection's stats report
 * and pairs it with the previous one, turning counter differences into per-second rates. The first
 * successful report only sets the baseline, so the listener first hears from the second one. start
 * cancels any running loop before launching a new one. The connection is looked up through the
 * provider every round, so it may change or become null between polls.
 */
package com.allerix.sellycloudsdk.stats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.PeerConnection
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import kotlin.coroutines.resume

/**
 * Polls a PeerConnection's stats about once a second and reports rates computed from the
 * difference between two reports.
 */
class RtcStatsCollector(private val scope: CoroutineScope) {

    interface Listener {
        fun onStats(report: RtcStatsSnapshot)
    }

    data class DirectionStats(
        val fps: Double?,
        val width: Int?,
        val height: Int?,
        val videoBitrateKbps: Int,
        val audioBitrateKbps: Int,
        val videoCodec: String?,
        val audioCodec: String?,
        val packetLossRate: Double? = null,
        val framesDecoded: Long? = null
    )

    data class RtcStatsSnapshot(
        val timestampNs: Long,
        val uplink: DirectionStats,
        val downlink: DirectionStats,
        val rttMs: Double?
    )

    private var job: Job? = null

    fun start(pcProvider: () -> PeerConnection?, listener: Listener) {
        stop()
        job = scope.launch {
            // Kept across rounds; a failed or timed-out fetch leaves it unchanged, so the next
            // rate spans the whole gap.
            var previous: RTCStatsReport? = null
            while (isActive) {
                val pc = pcProvider()
                // A connection closed meanwhile may never answer.
                val report = pc?.let { withTimeoutOrNull(INTERVAL_MS) { fetch(it) } }
                if (report != null) {
                    previous?.let { listener.onStats(snapshot(previous = it, current = report)) }
                    previous = report
                }
                // The delay follows the fetch, so a round that times out takes about two seconds.
                delay(INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun fetch(pc: PeerConnection): RTCStatsReport? =
        suspendCancellableCoroutine { cont ->
            runCatching { pc.getStats { cont.resume(it) } }.onFailure { cont.resume(null) }
        }

    private fun snapshot(previous: RTCStatsReport, current: RTCStatsReport): RtcStatsSnapshot {
        // RTT comes from the nominated candidate pair, converted from seconds to ms; for example,
        // 0.045 becomes 45.0.
        val rtt = current.statsMap.values
            .firstOrNull { it.type == "candidate-pair" && it.members["nominated"] == true }
            ?.number("currentRoundTripTime")?.let { it * 1000.0 }
        return RtcStatsSnapshot(
            timestampNs = System.nanoTime(),
            uplink = direction(previous, current, "outbound-rtp", "bytesSent", "framesEncoded"),
            downlink = direction(previous, current, "inbound-rtp", "bytesReceived", "framesDecoded"),
            rttMs = rtt
        )
    }

    private fun direction(
        previous: RTCStatsReport,
        current: RTCStatsReport,
        type: String,
        bytesKey: String,
        framesKey: String
    ): DirectionStats {
        val video = current.find(type, "video")
        val audio = current.find(type, "audio")
        // Elapsed time comes from the reports' own timestamps; for example, 1,000,000 µs apart
        // gives 1.0 s.
        val seconds = (current.timestampUs - previous.timestampUs) / 1_000_000.0
        fun kbps(stats: RTCStats?): Int {
            // A stream missing from the previous report has no baseline and reports 0.
            val before = stats?.let { previous.statsMap[it.id] } ?: return 0
            if (seconds <= 0) return 0
            val bytes = (stats.number(bytesKey) ?: 0.0) - (before.number(bytesKey) ?: 0.0)
            // For example, 312,500 more bytes over 1.0 s gives 312,500 × 8 / 1000 = 2500 kbps; a
            // negative difference, as after a counter reset, is clamped to 0.
            return (bytes * 8 / 1000 / seconds).toInt().coerceAtLeast(0)
        }
        val fps = video?.let { v ->
            val before = previous.statsMap[v.id]?.number(framesKey) ?: return@let null
            val frames = v.number(framesKey) ?: return@let null
            // For example, 930 to 960 frames over 1.0 s gives 30.0 fps; the result is null when
            // either count is missing or no time has passed.
            if (seconds > 0) (frames - before) / seconds else null
        }
        val lossRate = video?.number("packetsLost")?.let { lost ->
            val received = video.number("packetsReceived") ?: 0.0
            // Uses cumulative totals, not a per-interval change: 5 lost and 995 received gives
            // 0.005.
            if (lost + received > 0) lost / (lost + received) else 0.0
        }
        return DirectionStats(
            fps = fps,
            width = video?.number("frameWidth")?.toInt(),
            height = video?.number("frameHeight")?.toInt(),
            videoBitrateKbps = kbps(video),
            audioBitrateKbps = kbps(audio),
            videoCodec = current.codecName(video),
            audioCodec = current.codecName(audio),
            packetLossRate = lossRate,
            framesDecoded = video?.number("framesDecoded")?.toLong()
        )
    }

    private fun RTCStatsReport.find(type: String, kind: String): RTCStats? =
        statsMap.values.firstOrNull {
            // Matches on kind, falling back to mediaType when kind is absent; when several streams
            // share a type, the first match wins.
            it.type == type && (it.members["kind"] ?: it.members["mediaType"]) == kind
        }

    private fun RTCStatsReport.codecName(stats: RTCStats?): String? {
        val codecId = stats?.members?.get("codecId") as? String ?: return null
        // Keeps the part of the mimeType after the slash; for example, video/VP8 gives VP8.
        return (statsMap[codecId]?.members?.get("mimeType") as? String)?.substringAfter('/')
    }

    /**
     * Any numeric member, integer or floating point, is widened to Double; a missing or
     * non-numeric member gives null.
     */
    private fun RTCStats.number(key: String): Double? = (members[key] as? Number)?.toDouble()

    private companion object {
        const val INTERVAL_MS = 1000L
    }
}
