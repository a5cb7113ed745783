/*
 * Runs a group interactive call by pairing a signaling session with WebRTC media:
 * `SignalingEventsBridge` turns signaling callbacks into the connected flag, audio-focus changes,
 * stats-reporter start/stop and `Listener` calls. `GroupSessionController` owns one `WhipClient`
 * that publishes local capture and a concurrent map of `GroupRemoteParticipant` entries, each
 * pulling one peer through its own `WhepMeetingClient`. All of these clients share one EGL base
 * and the main-thread coroutine scope. On auth the bridge hands the payload to the controller
 * before media start is attempted, so the publish URL and participant list are recorded first.
 * Every failure or disconnect path stops group media and abandons audio focus before the listener
 * hears about it.
 */
package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.LiveState
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.WhipClient
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase

/**
 * Public entry point; only the application context is retained, so the client does not hold the
 * `Context` passed in.
 */
class InteractiveCallClient(
    context: Context,
    private val config: InteractiveCallConfig,
    private val listener: Listener
) {
    /**
     * Every callback has an empty default body, so implementers override only what they need; in
     * this code `onAuthOk` is always reported with `InteractiveCallMode.GROUP`.
     */
    interface Listener {
        fun onAuthOk(payload: InteractiveSignalingClient.AuthOkPayload, mode: InteractiveCallMode) {}
        fun onMediaConnected(mode: InteractiveCallMode) {}
        fun onRemoteParticipantJoined(participantId: String) {}
        fun onRemoteParticipantLeft(participantId: String, reason: Int) {}
        fun onError(code: Int, message: String) {}
        fun onDisconnected(code: Int, message: String) {}
    }

    /**
     * Set to `PUBLISH` when auth succeeds, just before `maybeStartGroupMedia` runs.
     */
    private enum class DesiredMediaState { NONE, PLAYBACK, PUBLISH }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The `SupervisorJob` keeps one failed child coroutine from cancelling the rest, and
     * `Main.immediate` runs work inline when already on the main thread; the same scope is handed
     * to every WHIP and WHEP client.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var eglBase: EglBase? = null
    private var localRenderTarget: RtcRenderTarget? = null
    /**
     * The token is resolved lazily through `resolveToken` each time the signaling client asks, and
     * all signaling events land in `SignalingEventsBridge`.
     */
    private val signalingClient = InteractiveSignalingClient(
        tokenProvider = { resolveToken() },
        config = config,
        listener = SignalingEventsBridge()
    )

    /**
     * True from a successful auth until an auth error, signaling error or disconnect clears it.
     */
    private val state = AtomicBoolean(false)
    private var currentMode = InteractiveCallMode.AUDIENCE
    private var localVideoEnabled = true
    private var localAudioEnabled = true
    private var captureVideoProcessor: VideoProcessor? = null
    private var captureVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    /**
     * `leaveRequestedByUser` and `pendingLeaveReason` are read once in `onDisconnected` and reset
     * there, so they affect only the next disconnect.
     */
    private var leaveRequestedByUser = false
    private var pendingLeaveReason: Int? = null

    /**
     * Because this is a constant false, each remote `WhepMeetingClient` is built with stats
     * reporting off and no `onStats` callback.
     */
    private val statsLoggingEnabled = false
    private var statsCollector: RtcStatsCollector? = null
    private var statsReporterJob: Job? = null
    private val statsIntervalMs = 10_000L
    private var sharedAudioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusActive = false
    private var desiredMediaState = DesiredMediaState.NONE
    private var groupController: GroupSessionController? = null

    /**
     * Splits capture processing into texture-path and CPU-path processors and observers; `isEmpty`
     * is true only when all four are absent.
     */
    private data class CaptureVideoProcessingPipeline(
        val textureProcessor: VideoProcessor? = null,
        val cpuProcessor: VideoProcessor? = null,
        val textureObservers: List<VideoFrameObserver> = emptyList(),
        val cpuObservers: List<VideoFrameObserver> = emptyList()
    ) {
        fun isEmpty(): Boolean =
            textureProcessor == null && cpuProcessor == null && textureObservers.isEmpty() && cpuObservers.isEmpty()
    }

    private data class GeneratedToken(
        val token: String,
        val expiresAtSec: Long
    )

    /**
     * Inner class, so it reads and writes the outer client's state and calls its helpers directly.
     */
    private inner class SignalingEventsBridge : InteractiveSignalingClient.Listener {
        /**
         * The order matters: the connected flag and audio focus come first, then `updateAuthInfo`
         * stores the publish URL and participants before `maybeStartGroupMedia` runs, and the app
         * listener is told last.
         */
        override fun onAuthOk(payload: InteractiveSignalingClient.AuthOkPayload) {
            logd { "group onAuthOk display=${payload.display_name}" }
            state.set(true)
            acquireAudioFocusIfNeeded()
            groupController?.updateAuthInfo(payload)
            desiredMediaState = DesiredMediaState.PUBLISH
            maybeStartGroupMedia()
            startStatsReporterIfNeeded()
            listener.onAuthOk(payload, InteractiveCallMode.GROUP)
        }

        /**
         * Stops media and releases audio focus, then reports the failure through `onError` rather
         * than `onDisconnected`.
         */
        override fun onAuthError(code: Int, message: String) {
            logd { "group onAuthError code=$code message=$message" }
            state.set(false)
            stopGroupMedia()
            abandonAudioFocusIfNeeded()
            listener.onError(code, message)
        }

        /**
         * Null-safe forward; while no controller exists the join is dropped.
         */
        override fun onRemoteParticipantJoined(info: InteractiveSignalingClient.ParticipantInfo) {
            groupController?.addOrUpdateParticipant(info)
        }

        override fun onRemoteParticipantLeft(userId: String, reason: Int) {
            groupController?.removeParticipant(userId, reason)
        }

        /**
         * Tears media down before reporting, so the listener never sees a disconnect while media
         * is still running.
         */
        override fun onDisconnected(code: Int, message: String) {
            logd { "group onDisconnected code=$code message=$message" }
            state.set(false)
            stopGroupMedia()
            stopStatsReporter()
            abandonAudioFocusIfNeeded()
            // Example: after a user leave with `pendingLeaveReason` = 3, a disconnect with code
            // 1000 and an empty message reports (3, "left"). With the user flag set but no reason
            // it reports 1000 and the message, or "left" if the message is empty. Without either,
            // code and message pass through unchanged.
            val disconnectReason = pendingLeaveReason
            pendingLeaveReason = null
            val suppress = leaveRequestedByUser || disconnectReason != null
            leaveRequestedByUser = false
            if (suppress) {
                listener.onDisconnected(disconnectReason ?: code, message.ifEmpty { "left" })
            } else {
                listener.onDisconnected(code, message)
            }
        }

        /**
         * Same teardown as a disconnect, but it leaves the leave flags untouched and reports
         * through `onError`.
         */
        override fun onSignalingError(code: Int, message: String) {
            logd { "group onSignalingError code=$code message=$message" }
            state.set(false)
            stopGroupMedia()
            stopStatsReporter()
            abandonAudioFocusIfNeeded()
            listener.onError(code, message)
        }
    }

    /**
     * Holds one publisher plus remote participants keyed by user id; the map is concurrent because
     * entries change on the caller's thread while `startIfPossible` runs later in main-thread
     * posts.
     */
    private inner class GroupSessionController {
        private val remoteParticipants = ConcurrentHashMap<String, GroupRemoteParticipant>()

        private var publishUrl: String? = null
        private var whipClient: WhipClient? = null
        private var lastWhipUplink: RtcStatsCollector.DirectionStats? = null
        /**
         * Shadows the outer `localAudioEnabled`; inside this class audio sending follows this
         * copy, while video follows the outer `localVideoEnabled`.
         */
        private var localAudioEnabled = true
        /**
         * Stays 0 until an auth payload carries a positive idle timeout.
         */
        private var whipIdleTimeoutMs: Long = 0L
        /**
         * Volatile so a facing written from the camera-switch callback is seen by readers on other
         * threads.
         */
        @Volatile
        var currentCameraFacing: CameraHelper.Facing = config.cameraFacing

        /**
         * Ensures the shared EGL context exists before any WHIP or WHEP client asks for it.
         */
        init {
            // Create the shared EGL context up front
            obtainOrCreateEglBase()
        }

        /**
         * A null or blank `publishUrl` keeps the current URL and publisher. With current URL A and
         * new URL B, the old client stops (keeping its preview) and is dropped, then a new one is
         * built for B. A repeated A just reapplies flags to the existing client. An idle timeout
         * of 30 s becomes 30000 ms; null or non-positive values keep the previous timeout.
         */
        fun updateAuthInfo(info: InteractiveSignalingClient.AuthOkPayload) {
            val newPublishUrl = info.publishUrl.takeIf { !it.isNullOrBlank() }
            val shouldRestartPublisher = newPublishUrl != null && newPublishUrl != publishUrl
            if (newPublishUrl != null) {
                publishUrl = newPublishUrl
                if (shouldRestartPublisher) {
                    whipClient?.stopPublishingKeepPreview()
                    whipClient = null
                }
                startPublishingIfNeeded()
            }
            if (info.participants.isNotEmpty()) {
                info.participants.forEach { addOrUpdateParticipant(it) }
            }
            val idleSeconds = info.idleTimeoutSeconds
            if (idleSeconds != null && idleSeconds > 0) {
                whipIdleTimeoutMs = TimeUnit.SECONDS.toMillis(idleSeconds)
                whipClient?.setIdleTimeoutMs(whipIdleTimeoutMs)
            }
        }

        /**
         * With a client present it only reapplies the send flags, idle timeout and processing.
         * Otherwise it builds a new publisher, but returns silently when there is no URL or no
         * local render target, so a later refresh or auth must retry.
         */
        private fun startPublishingIfNeeded() {
            val url = publishUrl ?: return
            val shouldSendVideo = localVideoEnabled
            val shouldSendAudio = localAudioEnabled
            whipClient?.let { client ->
                client.setVideoCaptureEnabled(shouldSendVideo)
                client.setVideoSendingEnabled(shouldSendVideo)
                client.setAudioSendingEnabled(shouldSendAudio)
                client.setIdleTimeoutMs(whipIdleTimeoutMs)
                syncCaptureVideoProcessing(client)
                return
            }
            val target = localRenderTarget ?: return
            val streamCfg = buildStreamConfig(url)
            val sharedContext = eglBase?.eglBaseContext
            // When video is off, the stream config is copied with `videoDisabled` set so the
            // publisher starts without video.
            val client = WhipClient(
                appContext,
                scope,
                target,
                sharedContext,
                streamCfg.copy(videoDisabled = !shouldSendVideo)
            ).also { syncCaptureVideoProcessing(it) }
            client.setAudioSendingEnabled(shouldSendAudio)
            client.setVideoCaptureEnabled(shouldSendVideo)
            client.setVideoSendingEnabled(shouldSendVideo)
            client.setIdleTimeoutMs(whipIdleTimeoutMs)
            // A `Publishing` event with message "stats" and extras goes to `handleWhipStats`.
            // Otherwise `Reconnecting` maps to `RECONNECTING` with code 1, `Failed` to `LOST` with
            // code 2, and `Publishing` to `CONNECTED` with code 0, all reported under
            // `selfUserId`; other states are ignored.
            client.setLiveStateListener { state, message, extras ->
                if (state == LiveState.Publishing && message == "stats" && extras != null) {
                    handleWhipStats(extras)
                } else when (state) {
                    LiveState.Reconnecting -> notifyRemoteState(
                        config.selfUserId,
                        RemoteState.RECONNECTING,
                        code = 1,
                        message = message ?: "unknown"
                    )
                    LiveState.Failed -> notifyRemoteState(
                        config.selfUserId,
                        RemoteState.LOST,
                        code = 2,
                        message = message ?: "unknown"
                    )
                    LiveState.Publishing -> notifyRemoteState(config.selfUserId, RemoteState.CONNECTED, code = 0, message = "publishing")
                    else -> Unit
                }
            }
            // Stored before `publishWithUrl`, so a repeat call while the publish is in progress
            // takes the refresh path instead of building a second client.
            whipClient = client
            client.publishWithUrl(url)
        }

        /**
         * Public hook that pushes the current capture processor and observers onto an existing
         * publisher; it does nothing when none exists.
         */
        fun syncCaptureVideoProcessing() {
            whipClient?.let(::syncCaptureVideoProcessing)
        }

        private fun syncCaptureVideoProcessing(client: WhipClient) {
            client.setVideoProcessor(captureVideoProcessor)
            client.setVideoFrameObservers(captureVideoFrameObservers)
        }

        fun refreshPublishingState() {
            startPublishingIfNeeded()
        }

        /**
         * Records the flag first so the refresh that follows applies it to the existing publisher
         * or to a newly built one.
         */
        fun setLocalAudioEnabled(enable: Boolean) {
            localAudioEnabled = enable
            refreshPublishingState()
        }

        /**
         * Tries to create the publisher first, and returns false when none could be built because
         * the URL or render target is missing. On success it sets the outer video flag to true.
         */
        fun startScreenShare(data: Intent, width: Int? = null, height: Int? = null, fps: Int? = null): Boolean {
            startPublishingIfNeeded()
            val client = whipClient ?: return false
            val started = client.startScreenCapture(data, width, height, fps)
            if (started) {
                localVideoEnabled = true
            }
            return started
        }

        /**
         * With no publisher there is nothing to stop, so it reports true.
         */
        fun stopScreenShare(): Boolean {
            val client = whipClient ?: return true
            val stopped = client.stopScreenCapture()
            if (stopped) {
                localVideoEnabled = true
            }
            return stopped
        }

        /**
         * A full stop, unlike the keep-preview stop used on a URL change; the reference is dropped
         * so the next start builds a fresh client.
         */
        private fun pausePublishing() {
            whipClient?.stop()
            whipClient = null
        }

        /**
         * Does nothing without a publisher; the facing is updated only on a successful switch, and
         * on a switch error it keeps its old value.
         */
        fun switchCamera() {
            whipClient?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    currentCameraFacing = if (isFrontCamera) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
                }

                override fun onCameraSwitchError(errorDescription: String?) {
                }
            })
        }

        fun addOrUpdateParticipant(info: InteractiveSignalingClient.ParticipantInfo) {
            // The local user's own entry is skipped, so the client never pulls its own stream.
            if (info.userId == config.selfUserId) return
            val participant = remoteParticipants[info.userId]
            // A first sighting registers and announces the participant and starts its media when
            // the info already carries pull info. An update for a known participant retries.
            if (participant == null) {
                val created = GroupRemoteParticipant(info)
                remoteParticipants[info.userId] = created
                mainHandler.post { listener.onRemoteParticipantJoined(info.userId) }
                mainHandler.post { created.startIfPossible() }
            } else {
                participant.setInfo(info)
                mainHandler.post { participant.startIfPossible() }
            }
        }

        /**
         * The local user is ignored. The left callback is posted even when the id was not in the
         * map, with code 0 unless a reason is given.
         */
        fun removeParticipant(userId: String, code: Int = 0) {
            if (userId == config.selfUserId) return
            remoteParticipants.remove(userId)?.dispose()
            mainHandler.post { listener.onRemoteParticipantLeft(userId, code) }
        }

        /**
         * Targets for ids not yet in the map are dropped, not queued.
         */
        fun attachTarget(userId: String, target: RtcRenderTarget) {
            remoteParticipants[userId]?.bindTarget(target)
        }

        fun detachTarget(userId: String, target: RtcRenderTarget) {
            remoteParticipants[userId]?.unbindTarget(target)
        }

        fun setRemoteVideoEnabled(userId: String, enable: Boolean) {
            remoteParticipants[userId]?.setVideoEnabled(enable)
        }

        fun setRemoteAudioEnabled(userId: String, enable: Boolean) {
            remoteParticipants[userId]?.setAudioEnabled(enable)
        }

        /**
         * Applies only to participants present now; later arrivals start with their own defaults
         * of true.
         */
        fun setAllRemoteVideoEnabled(enable: Boolean) {
            remoteParticipants.values.forEach { it.setVideoEnabled(enable) }
        }

        fun setAllRemoteAudioEnabled(enable: Boolean) {
            remoteParticipants.values.forEach { it.setAudioEnabled(enable) }
        }

        /**
         * Releases everything without posting any participant-left callbacks.
         */
        fun dispose() {
            pausePublishing()
            remoteParticipants.values.forEach { it.dispose() }
            remoteParticipants.clear()
        }
    }

    /**
     * Lazily creates one WHEP pull client per peer and remembers the render target and audio/video
     * flags, so settings made before the client exists are applied when it starts.
     */
    private inner class GroupRemoteParticipant(
        private var info: InteractiveSignalingClient.ParticipantInfo
    ) {
        private var meeting: WhepMeetingClient? = null
        private var target: RtcRenderTarget? = null
        private var videoEnabled: Boolean = true
        private var audioEnabled: Boolean = true

        /**
         * The target is remembered even while video is disabled, so re-enabling attaches it;
         * before a meeting exists it is only stored.
         */
        fun bindTarget(newTarget: RtcRenderTarget) {
            val previous = target
            if (previous != null && previous !== newTarget) {
                meeting?.removeRenderer(previous)
            }
            target = newTarget
            if (videoEnabled) {
                meeting?.setRenderer(newTarget)
            }
        }

        /**
         * Ignores a stale target, so unbinding an old view cannot detach the one bound after it.
         */
        fun unbindTarget(oldTarget: RtcRenderTarget) {
            if (target !== oldTarget) return
            meeting?.removeRenderer(oldTarget)
            target = null
        }

        /**
         * Disabling removes all renderers; enabling reattaches only the remembered target.
         */
        fun setVideoEnabled(enable: Boolean) {
            if (videoEnabled == enable) return
            videoEnabled = enable
            if (enable) {
                target?.let { meeting?.setRenderer(it) }
            } else {
                meeting?.removeAllRenderers()
            }
        }

        fun setAudioEnabled(enable: Boolean) {
            if (audioEnabled == enable) return
            audioEnabled = enable
            meeting?.setAudioEnabled(enable)
        }

        /**
         * Only stores the info; new pull info is used only if no meeting has started yet.
         */
        fun setInfo(info: InteractiveSignalingClient.ParticipantInfo) {
            this.info = info
        }

        /**
         * Returns early when a meeting already exists, or when the user id is blank or there is no
         * pull info; a later `startIfPossible` then retries. Errors and disconnects both map to
         * `LOST`, and reconnects map to `RECONNECTING` with code 1 and "whep". The target, audio
         * and video flags are applied before `start`.
         */
        fun startIfPossible() {
            if (meeting != null) return
            val participantId = info.userId
            val pull = info.pull
            if (participantId.isNullOrBlank() || pull == null) {
                return
            }
            val egl = obtainOrCreateEglBase()
            val url = pull.whepUrl
            val urlSource = "participant:${participantId}"
            logd { "GroupRemoteParticipant[$participantId] startIfPossible url=$url source=$urlSource" }
            val client = WhepMeetingClient(
                context = appContext,
                scope = scope,
                peerId = participantId,
                streamIdProvider = { url },
                streamIdSource = urlSource,
                config = WhepConfig(
                    strictSkipTls = config.strictSkipTls,
                    idleTimeoutMs = config.idleTimeoutMs,
                    extraParams = config.extraParams
                ),
                eglContext = egl.eglBaseContext,
                renderers = emptyList(),
                onError = { code, message -> notifyRemoteState(participantId, RemoteState.LOST, code, message) },
                onDisconnected = { code, message -> notifyRemoteState(participantId, RemoteState.LOST, code, message) },
                onMediaConnected = { notifyRemoteState(participantId, RemoteState.CONNECTED) },
                onRemoteVideoReady = { /* ignore */ },
                onReconnecting = { notifyRemoteState(participantId, RemoteState.RECONNECTING, code = 1, message = "whep") },
                enableStatsReporting = statsLoggingEnabled,
                onStats = if (statsLoggingEnabled) { stats -> logd { "GroupRemoteParticipant[$participantId] stats=$stats" } } else null
            )
            meeting = client
            target?.let { client.setRenderer(it) }
            client.setAudioEnabled(audioEnabled)
            client.setVideoRendererEnabled(videoEnabled)
            client.start()
        }

        fun dispose() {
            meeting?.release()
            meeting = null
            target = null
        }
    }

    /**
     * `capturedAtMs` defaults to wall-clock time when the snapshot is built; the null and empty
     * defaults mark metrics that were not measured.
     */
    data class GroupCallStatsSnapshot(
        val capturedAtMs: Long = System.currentTimeMillis(),
        val agoraWsRttMs: Long? = null,
        val uplinkRttMs: Long? = null,
        val localLossPct: Double? = null,
        val uplinkBitrateKbps: Long? = null,
        val uplinkAudioBitrateKbps: Long? = null,
        val uplinkVideoBitrateKbps: Long? = null,
        val downlinkRttMsByPeer: Map<String, Long> = emptyMap(),
        val downlinkLossPctByPeer: Map<String, Double> = emptyMap(),
        val downlinkBitrateKbpsByPeer: Map<String, Long> = emptyMap(),
        val downlinkAudioBitrateKbpsByPeer: Map<String, Long> = emptyMap(),
        val downlinkVideoBitrateKbpsByPeer: Map<String, Long> = emptyMap()
    )

}
