package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.SCPlayerState
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.WhepClient
import com.allerix.sellycloudsdk.WhepConfig
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import kotlinx.coroutines.CoroutineScope
import org.webrtc.EglBase
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

// This file shows one part of the InteractiveCallClient class. This part holds the group
// session controller with its remote participants, a video sink wrapper and the listener
// interface. Members of the class that this part uses but does not show:
//   private fun notifyRemoteState(peerId: String, state: RemoteState, code: Int, message: String)
//   private fun processRenderVideoFrame(frame: VideoFrame, peerId: String)
//   private fun shouldRenderRemote(peerId: String): Boolean
//   private fun shouldPlayRemoteAudio(peerId: String): Boolean
//   fun handlePeerStats(peerId: String, stats: RtcStatsCollector.RtcStatsSnapshot)
//   private fun prepareRenderTarget(target: RtcRenderTarget, mirror: Boolean)
//   abstract sealed class CallState
//   private fun pausePublishing()
class InteractiveCallClient {

    companion object {
        private const val TAG = "InteractiveCallClient"
    }

    interface Listener {
        fun onStateChanged(state: CallState)
        fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long) {}
        fun onTokenExpired(tokenExpiresAt: Long) {}
        fun onRemoteParticipantJoined(peerId: String)
        fun onRemoteParticipantLeft(peerId: String, code: Int = 0)
        fun onRemoteVideoEnabled(peerId: String, enabled: Boolean) {}
        fun onRemoteAudioEnabled(peerId: String, enabled: Boolean) {}
        fun onLocalMediaReady()
        fun onError(message: String)
        fun onMessage(from: String, message: String) {}
        fun onLocalStats(stats: RtcStatsCollector.RtcStatsSnapshot) {}
        fun onRemoteStats(peerId: String, stats: RtcStatsCollector.RtcStatsSnapshot) {}
        fun onStreamStateChanged(peerId: String, state: RemoteState, code: Int, message: String? = null) {}
        fun onControl(from: String, audioEnabled: Boolean?, videoEnabled: Boolean?) {}
    }

    private inner class GroupSessionController {
        private inner class GroupRemoteParticipant(
            var info: InteractiveSignalingClient.ParticipantInfo
        ) {
            private var target: RtcRenderTarget? = null
            private var whepClient: WhepClient? = null
            @Volatile private var videoEnabled: Boolean = true
            @Volatile private var audioEnabled: Boolean = true

            /**
             * Remote video is never mirrored; playback begins as soon as a play URL is also known.
             */
            fun bindTarget(target: RtcRenderTarget) {
                this.target = target
                prepareRenderTarget(target, mirror = false)
                startIfPossible()
            }

            /**
             * Compared by identity so that unbinding a target that was already replaced leaves the
             * newer target's playback running.
             */
            fun unbindTarget(target: RtcRenderTarget) {
                if (this.target === target) {
                    whepClient?.stop()
                    whepClient = null
                    this.target = null
                }
            }

            /**
             * Needs both a play URL and a bound target; with either missing nothing starts. An
             * existing client is reused only for the same URL, otherwise it is stopped and
             * rebuilt.
             */
            fun startIfPossible() {
                val playUrl = info.playUrl ?: return
                val target = target ?: return
                val renderVideo = shouldRenderRemote(info.userId) && videoEnabled
                val playAudio = shouldPlayRemoteAudio(info.userId) && audioEnabled
                // With neither video nor audio wanted, the current client is muted but kept alive,
                // and no new client is created.
                if (!renderVideo && !playAudio) {
                    whepClient?.setVideoEnabled(false)
                    whepClient?.setAudioEnabled(false)
                    return
                }
                var client = whepClient
                if (client != null) {
                    if (client.currentPlayUrl() == playUrl) {
                        client.setVideoEnabled(renderVideo)
                        client.setAudioEnabled(playAudio)
                        return
                    }
                    client.stop()
                    whepClient = null
                }
                client =
                    WhepClient(
                        context = appContext,
                        scope = scope,
                        renderTarget = target,
                        sharedEglContext = eglBase?.eglBaseContext
                    ).also { created ->
                        created.setSCPlayerStateListener { state, message ->
                            when (state) {
                                // Periodic "stats" messages also arrive as Playing, so they are
                                // dropped to avoid re-reporting CONNECTED on every stats tick.
                                SCPlayerState.SCPlayerStatePlaying -> {
                                    when (message) {
                                        "stats" -> Unit
                                        else -> notifyRemoteState(info.userId, RemoteState.CONNECTED, 0, message ?: "playing")
                                    }
                                }
                                // Failure and stop/end both map to LOST with code 2, so listeners
                                // cannot tell them apart by code.
                                SCPlayerState.SCPlayerStateFailed,
                                SCPlayerState.SCPlayerStateStoppedOrEnded -> notifyRemoteState(info.userId, RemoteState.LOST, 2, message ?: "failed")
                                SCPlayerState.SCPlayerStateConnecting -> {
                                    val text = message ?: "connecting"
                                    // A Connecting update counts as connected only when its text
                                    // mentions "ICE connected" (any case); other connecting
                                    // messages are not reported.
                                    if (text.contains("ICE connected", ignoreCase = true)) {
                                        notifyRemoteState(info.userId, RemoteState.CONNECTED, 0, text)
                                    }
                                }
                                else -> { /* ignore */ }
                            }
                        }
                        created.setStatsListener { report ->
                            handlePeerStats(info.userId, report)
                        }
                    }
                val options =
                    WhepConfig(
                        enableHardwareDecoder = true,
                        enableStats = true
                    )
                // The idle timeout is applied only when positive; the default 0 leaves the
                // client's own setting untouched.
                if (whipIdleTimeoutMs > 0L) {
                    client.setIdleTimeoutMs(whipIdleTimeoutMs)
                }
                // Enable flags are set before play() so the session starts in the requested state;
                // the client is stored only after play() is called.
                client.setVideoEnabled(renderVideo)
                client.setAudioEnabled(playAudio)
                client.play(playUrl, options)
                whepClient = client
            }

            fun setVideoEnabled(enable: Boolean) {
                videoEnabled = enable
                whepClient?.setVideoEnabled(enable)
                // If both directions were off, no client may exist yet, so turning one on can
                // create and start one here.
                startIfPossible()
            }

            fun setAudioEnabled(enable: Boolean) {
                audioEnabled = enable
                whepClient?.setAudioEnabled(enable)
                startIfPossible()
            }

            fun dispose() {
                whepClient?.stop()
                whepClient = null
            }
        }
        private val remoteParticipants = ConcurrentHashMap<String, GroupRemoteParticipant>()
        private var whipIdleTimeoutMs: Long = 0L
        private var lastWhipUplink: RtcStatsCollector.DirectionStats? = null
        /**
         * Reads config at construction, so config must be initialized before this controller is
         * created.
         */
        @Volatile private var currentCameraFacing: CameraHelper.Facing = config.cameraFacing

        /**
         * Publishing is paused first, then every participant is disposed before the map is
         * cleared.
         */
        fun terminateAll(reason: String) {
            Log.w(TAG, "Terminate group session: $reason")
            pausePublishing()
            remoteParticipants.values.forEach { it.dispose() }
            remoteParticipants.clear()
        }

        fun participantCount(): Int = remoteParticipants.size

        private fun buildStreamConfig(url: String): StreamConfig {
            // Falls back to "localhost" when the URL cannot be parsed or has no host.
            val host = runCatching { URI(url).host }.getOrNull() ?: "localhost"
            // Only negative values fall back (100 and 400 kbps); 0 is passed through as is. For
            // example, a min of -1 becomes 100.
            val minBitrate = if (currentMinBitrateKbps >= 0) currentMinBitrateKbps else 100
            val maxBitrate = if (currentMaxBitrateKbps >= 0) currentMaxBitrateKbps else 400
            return StreamConfig(
                currentVideoWidth,
                currentVideoHeight,
                currentVideoFps,
                2,
                2_000_000,
                128_000,
                true,
                3,
                3000L,
                videoMinBitrateKbps = minBitrate,
                videoMaxBitrateKbps = maxBitrate,
                cameraFacing = if (currentCameraFacing == CameraHelper.Facing.FRONT) "front" else "back",
                remoteIp = host,
                appName = config.callId,
                streamName = "${config.callId}_${config.selfUserId}",
                userData = config.selfUserId,
                audioOnly = !localVideoEnabled
            )
        }

        /**
         * Each field takes a positive value from extras, otherwise the last reported value,
         * otherwise the configured size or fps; bitrates fall back to 0. For example, fps 0 in
         * extras with a last fps of 24 reports 24.
         */
        private fun handleWhipStats(extras: Map<String, Any?>) {
            val fallbackWidth = currentVideoWidth.takeIf { it > 0 }
            val fallbackHeight = currentVideoHeight.takeIf { it > 0 }
            val fallbackFps = currentVideoFps.takeIf { it > 0 }?.toDouble()
            val last = lastWhipUplink
            val uplink =
                RtcStatsCollector.DirectionStats(
                    fps = (extras["fps"] as? Number)?.toDouble()?.takeIf { it > 0 } ?: last?.fps ?: fallbackFps,
                    width = (extras["width"] as? Number)?.toInt()?.takeIf { it > 0 } ?: last?.width ?: fallbackWidth,
                    height = (extras["height"] as? Number)?.toInt()?.takeIf { it > 0 } ?: last?.height ?: fallbackHeight,
                    videoBitrateKbps = (extras["video_bitrate_kbps"] as? Number)?.toInt()
                        ?.takeIf { it > 0 } ?: last?.videoBitrateKbps ?: 0,
                    audioBitrateKbps = (extras["audio_bitrate_kbps"] as? Number)?.toInt()
                        ?.takeIf { it > 0 } ?: last?.audioBitrateKbps ?: 0,
                    videoCodec = extras["video_codec"] as? String ?: last?.videoCodec,
                    audioCodec = extras["audio_codec"] as? String ?: last?.audioCodec
                )
            // Stored before reporting so the next partial report can fill its gaps from this one.
            lastWhipUplink = uplink
            val snapshot =
                RtcStatsCollector.RtcStatsSnapshot(
                    timestampNs = System.nanoTime(),
                    uplink = uplink,
                    downlink = RtcStatsCollector.DirectionStats(
                        fps = null,
                        width = null,
                        height = null,
                        videoBitrateKbps = 0,
                        audioBitrateKbps = 0,
                        videoCodec = null,
                        audioCodec = null
                    ),
                    networkRttMs = (extras["rtt_ms"] as? Number)?.toDouble()
                )
            // Reported under the local user id, through the same path as remote peer stats.
            handlePeerStats(config.selfUserId, snapshot)
        }
    }

    private lateinit var config: InteractiveCallConfig
    private lateinit var listener: Listener
    private lateinit var appContext: Context
    private lateinit var scope: CoroutineScope

    private lateinit var state: AtomicBoolean
    private lateinit var currentCameraFacing: CameraHelper.Facing
    private var currentVideoWidth: Int = 0
    private var currentVideoHeight: Int = 0
    private var currentVideoFps: Int = 0
    private var currentMinBitrateKbps: Int = 0
    private var currentMaxBitrateKbps: Int = 0

    private var localVideoEnabled: Boolean = false
    private var eglBase: EglBase? = null

    // Passes each frame through the render-side frame processing before handing it to the target sink.
    private inner class InterceptingVideoSink(
        private val target: VideoSink,
        private val peerId: String
    ) : VideoSink {
        /**
         * Frame processing runs before the target sink sees the frame.
         */
        override fun onFrame(frame: VideoFrame) {
            processRenderVideoFrame(frame, peerId)
            target.onFrame(frame)
        }
    }

}
