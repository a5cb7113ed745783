/*
 * Runs a real-time call in one of two modes chosen by the configured call type. In one-to-one mode
 * each remote user gets a peer connection, negotiated through signaling offers, answers and ICE
 * candidates. In group mode a nested controller publishes over WHIP and plays each participant
 * over WHEP. start prepares EGL (plus camera, tracks and factory for one-to-one) and then opens
 * signaling, whose listener drives peers and call state. Captured frames pass through the capture
 * processing pipeline before the video source, and remote frames pass the render observers before
 * their target. Peer work runs on one executor thread, and every listener callback is posted to
 * the main thread.
 */
package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.LiveState
import com.allerix.sellycloudsdk.ReconnectBackoff
import com.allerix.sellycloudsdk.ReconnectErrorClassifier
import com.allerix.sellycloudsdk.SCPlayerState
import com.allerix.sellycloudsdk.SdkLog
import com.allerix.sellycloudsdk.SellyVideoFrame
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessFormat
import com.allerix.sellycloudsdk.VideoProcessMode
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.VideoStage
import com.allerix.sellycloudsdk.VideoTextureFrame
import com.allerix.sellycloudsdk.WebRtcInitializer
import com.allerix.sellycloudsdk.WebRtcTextureFrameBridge
import com.allerix.sellycloudsdk.WhepClient
import com.allerix.sellycloudsdk.WhepConfig
import com.allerix.sellycloudsdk.WhipClient
import com.allerix.sellycloudsdk.ensureFormat
import com.allerix.sellycloudsdk.interactive.InteractiveVideoEncoderConfig.DegradationPreference
import com.allerix.sellycloudsdk.interactive.InteractiveVideoEncoderConfig.MirrorMode
import com.allerix.sellycloudsdk.interactive.InteractiveVideoEncoderConfig.VideoCodecType
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.render.SurfaceViewRtcTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.allerix.sellycloudsdk.toSellyVideoFrame
import com.allerix.sellycloudsdk.toWebRtcVideoFrame
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Only the application context is kept, so the client does not hold on to an activity. The config
 * is read for the call type, ids, token data and the initial camera settings. Every listener call
 * made by this class goes through mainHandler, so listener code runs on the main thread.
 */
class InteractiveCallClient(
    context: Context,
    private val config: InteractiveCallConfig,
    private val listener: Listener,
) {

    companion object {
        private const val TAG = "InteractiveCallClient"
    }

    /**
     * Records which capturer currently feeds the one-to-one video source. It decides whether the
     * preview is mirrored, whether applyVideoEncoderConfig may restart capture, and whether
     * stopScreenShare has anything to undo.
     */
    private enum class VideoSourceType {
        CAMERA,
        SCREEN,
    }

    private val appContext: Context = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * The Job is cancelled by destroy, which ends the start, switchCamera and token-refresh
     * coroutines. This scope is also handed to the WHIP and WHEP clients and to the stats
     * collectors.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * A single thread, so PeerConnection calls (remote descriptions, candidates, offers, answers)
     * and capturer swaps run one at a time in the order they were posted. A candidate queued after
     * an offer is therefore applied after that offer.
     */
    private val pcExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "InteractiveCall-PC").apply { priority = Thread.NORM_PRIORITY }
    }

    /**
     * leave sets this before it sends LEAVE and disconnects, so the socket close that follows is
     * logged instead of turning the state into Disconnecting. Volatile makes the write visible to
     * whatever thread delivers onSocketClosed.
     */
    @Volatile
    private var userInitiatedLeave: Boolean = false

    /**
     * Created in connectSignaling and null before that, so every send made through it with ?. is
     * skipped until signaling has been started.
     */
    internal var signalingClient: InteractiveSignalingClient? = null
    /**
     * Set from JOIN_OK, a non-blank AUTH_OK role and READY. The one-to-one offer rules compare it
     * with "CALLEE", ignoring case.
     */
    private var signalingRole: String? = null

    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null

    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var cameraEnumerator: CameraEnumerator? = null
    /**
     * Facing of the camera capturer in one-to-one mode. switchCamera flips it and stopScreenShare
     * uses it to recreate a camera; the group controller keeps its own copy.
     */
    private var currentCameraFacing: CameraHelper.Facing = config.cameraFacing
    private var localRenderTarget: RtcRenderTarget? = null
    /**
     * Targets are kept by peer id even before that peer exists, so that onTrack or
     * setRemoteRenderingEnabled can connect the target once a remote video track arrives.
     */
    private val remoteRenderTargets: MutableMap<String, RtcRenderTarget> = ConcurrentHashMap()
    /**
     * One PeerHolder per remote user in one-to-one mode. It is a ConcurrentHashMap because
     * signaling callbacks, peer-connection callbacks and public calls can touch it from different
     * threads.
     */
    private val peers: MutableMap<String, PeerHolder> = ConcurrentHashMap()

    /**
     * True from a successful start until leave. compareAndSet lets each of start and leave run
     * only once per cycle, and the ICE restart loop stops once this turns false.
     */
    private val state: AtomicBoolean = AtomicBoolean(false)
    /**
     * Last state handed to updateState. It is kept only so that a Connected arriving while already
     * Connected can be dropped.
     */
    private var currentCallState: CallState = CallState.Idle
    private var currentToken: String? = config.authToken
    private var tokenExpiresAtSec: Long? = config.tokenExpiresAtSec
    private val tokenSecret: String? = config.tokenSecret
    private val tokenTtlSeconds: Long = config.tokenTtlSeconds
    /**
     * Stops a second refresh coroutine from being launched while one is running. It is cleared in
     * that coroutine's finally block and by renewToken.
     */
    private var tokenRefreshInFlight: Boolean = false
    /**
     * Read when a PeerHolder builds its PeerConnection. TURN credentials from READY therefore
     * reach only peers created after that message.
     */
    private var currentIceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Thirty seconds until JOIN_OK supplies idleTimeoutSeconds. It is also the length of the
     * window in which ICE restarts are retried before the peer is reported lost.
     */
    private var idleTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(30)

    // ICE restart bookkeeping
    private val iceRestartEscalationThreshold = 3
    /**
     * Non-null while a retry loop is scheduled on mainHandler. Together with iceRestartPeerId it
     * keeps a second failure of the same peer from starting a parallel loop.
     */
    private var iceRestartRunnable: Runnable? = null
    /**
     * Written when a loop starts and cleared by cancelIceRestart. The running loop compares the
     * clock against its own captured deadline, not this field.
     */
    private var iceRestartDeadlineMs: Long = 0L
    /**
     * Attempts one to three restart ICE on the existing connection. From the fourth attempt on,
     * the whole peer is rebuilt, as set by the threshold of 3 above.
     */
    private var iceRestartAttemptCount: Int = 0
    private var iceRestartPeerId: String? = null

    /**
     * Whether the local user wants to send video. In one-to-one mode it starts and stops camera
     * capture; in group mode it sets the WHIP send flags.
     */
    private var localVideoEnabled: Boolean = true
    private var receiveAllRemoteVideo: Boolean = true
    /**
     * Peers muted one by one. shouldRenderRemote also checks receiveAllRemoteVideo, so a global
     * mute hides every peer whatever this set holds. The set keeps insertion order.
     */
    private val mutedRemotePeers = LinkedHashSet<String>()
    private var remoteAudioEnabled: Boolean = true
    private val mutedRemoteAudioPeers = LinkedHashSet<String>()
    /**
     * Tracks whether the current capturer was started. start and stop then ignore repeated calls,
     * and applyVideoEncoderConfig restarts capture only when it was running.
     */
    private var isCapturing: Boolean = false

    // Video configuration
    private var cameraVideoWidth = config.videoWidth
    private var cameraVideoHeight = config.videoHeight
    private var cameraVideoFps = config.videoFps
    /**
     * The current triple is what the capturer was last started with. Screen share overwrites it
     * with its own size and rate, and stopScreenShare restores the camera triple above.
     */
    private var currentVideoWidth = config.videoWidth
    private var currentVideoHeight = config.videoHeight
    private var currentVideoFps = config.videoFps
    internal var currentVideoCodec: VideoCodecType = VideoCodecType.H264
    /**
     * The bitrate bounds are in kbps and are multiplied by 1000 for RTP encodings. A negative
     * value leaves that bound untouched on one-to-one senders, while the group stream config falls
     * back to 100 or 400.
     */
    private var currentMinBitrateKbps: Int = 100
    private var currentMaxBitrateKbps: Int = 400
    private var mirrorMode: MirrorMode = MirrorMode.AUTO
    private var audioRouteToSpeaker: Boolean = true
    /**
     * The one-to-one peer whose stats are also reported as local stats. The first peer to report
     * claims it, and removePeer hands it to a remaining peer.
     */
    private var primaryStatsPeerId: String? = null
    /**
     * Created lazily by ensureGroupSession. cleanupInternal disposes and clears it, so the next
     * start in group mode builds a new controller.
     */
    private var groupSession: GroupSessionController? = null

    /**
     * Local audio is sent only when all three flags are true. applyLocalAudioState, onJoinOk and
     * ensureGroupSession each compute this same conjunction.
     */
    private var audioModuleEnabled: Boolean = true
    private var localAudioEnabled: Boolean = true
    private var publishLocalAudio: Boolean = true

    /**
     * The wrapper installed on the current capturer. switchCamera hands it to the new camera so
     * that its frames still go through processCaptureVideoFrame.
     */
    private var capturerObserver: CapturerObserver? = null
    private var captureVideoProcessor: VideoProcessor? = null
    private var captureVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    /**
     * Rebuilt whenever the processor or observer list changes, and read once per captured frame.
     * Replacing the whole object means a frame sees either the old pipeline or the new one, never
     * a mix.
     */
    private var effectiveCaptureVideoProcessingPipeline = CaptureVideoProcessingPipeline()
    private var renderVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    private var effectiveRenderVideoObserverPipeline = RenderVideoObserverPipeline()
    /**
     * The processors and observers last told onGlContextCreated on the capture GL thread. It is
     * compared with the new set to decide who gets created or destroyed callbacks, and it is null
     * when nothing was told.
     */
    private var captureGlCallbackTargets: CaptureGlCallbackTargets? = null
    /**
     * Created on first texture use and released with the capture texture resources, using the GL
     * handler of the helper that owned its textures.
     */
    private var captureTextureFrameBridge: WebRtcTextureFrameBridge? = null

    /**
     * Message send callbacks keyed by sequence number: the ack runs one with null, a failure with
     * its error. ConcurrentHashMap lets one thread register a callback while another removes or
     * runs it, and it never stores a null callback.
     */
    private val pendingMessageCallbacks = ConcurrentHashMap<Long, (Throwable?) -> Unit>()

    /**
     * Swapped for MAINTAIN_QUALITY while the screen is shared. The camera value waits in
     * savedDegradationPreferenceWhileScreen and comes back when sharing stops or fails to start.
     */
    private var degradationPreference: DegradationPreference = DegradationPreference.MAINTAIN_FRAMERATE
    private var currentVideoSourceType: VideoSourceType = VideoSourceType.CAMERA
    /**
     * The camera capturer parked while the screen is shared. stopScreenShare restarts it instead
     * of opening the camera again.
     */
    private var previousCameraCapturer: VideoCapturer? = null
    private var screenCapturer: VideoCapturer? = null
    private var savedDegradationPreferenceWhileScreen: InteractiveVideoEncoderConfig.DegradationPreference? = null

    // One-shot log guards
    @Volatile
    private var loggedUnsupportedCaptureTextureFrameSource: Boolean = false
    @Volatile
    private var loggedUnsupportedCaptureTextureBufferImpl: Boolean = false
    @Volatile
    private var loggedCaptureCpuStageOnTexturePath: Boolean = false
    @Volatile
    private var loggedRenderCpuStageOnTexturePath: Boolean = false

    /**
     * Used only to apply a remote offer, so its create callbacks do nothing. Creating the answer
     * after the offer is set is what lets createAnswer see the remote description.
     */
    private inner class RemoteOfferObserver(
        private val peerId: String,
    ) : SdpObserver {
        override fun onSetSuccess() {
            createAnswer(peerId)
        }

        /**
         * A failed offer leaves the peer in the map; the failure is only reported through onError.
         */
        override fun onSetFailure(error: String?) {
            notifyError("设置远端Offer失败($peerId): $error")
        }

        override fun onCreateSuccess(p0: SessionDescription?) = Unit

        override fun onCreateFailure(error: String?) = Unit

    }

    /**
     * Applies a remote answer and then reports Connected with the number of peers whose connection
     * is already CONNECTED. For example, with two peers and only one connected it reports
     * Connected(1), which updateState drops if the call is already Connected.
     */
    private inner class RemoteAnswerObserver : SdpObserver {
        override fun onSetSuccess() {
            updateState(
                CallState.Connected(
                    peers.values.count {
                        it.peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED
                    }
                )
            )
        }

        override fun onSetFailure(error: String?) {
            notifyError("设置远端Answer失败: $error")
        }

        override fun onCreateSuccess(p0: SessionDescription?) = Unit

        override fun onCreateFailure(error: String?) = Unit

    }

    /**
     * Receives every signaling event. Group calls handle only join, leave, auth, control, message
     * and token events here, while the SDP and ICE handlers return at once for them.
     */
    private val signalingListener = object : InteractiveSignalingClient.Listener {
        override fun onSocketOpen() {
            SdkLog.d(TAG, "Signaling connected")
            // RTC-only: socket open is not treated as connected; wait for JOIN_OK/AUTH_OK
        }

        // Records the role, group auth info, token expiry and idle timeout, then pushes the
        // current token to the signaling client for its later reconnects. It sends the local audio
        // and video state and, after a reconnect join in one-to-one mode, replaces peers whose
        // connection is dead before reporting Connected.
        override fun onJoinOk(info: InteractiveSignalingClient.AuthOkPayload) {
            signalingRole = info.role
            if (info.callType == CallType.GROUP) {
                ensureGroupSession().updateAuthInfo(info)
            }
            info.tokenExpiresAtSec?.let { tokenExpiresAtSec = it }
            info.idleTimeoutSeconds?.let { idleTimeoutMillis = TimeUnit.SECONDS.toMillis(it) }
            signalingClient?.updateAuthToken(currentToken, tokenExpiresAtSec)
            SdkLog.d(TAG, "JOIN_OK role=${info.role} callType=${info.callType}")

            // Send initial control state
            val audioEnabled = audioModuleEnabled && localAudioEnabled && publishLocalAudio
            // Sends the effective audio state, the same conjunction applyLocalAudioState uses, so
            // remote users see what is really being sent.
            sendControlUpdate(audioEnabled, localVideoEnabled)

            // Proactive renegotiation on reconnect: recreate and re-offer peers whose connection is dead.
            if (!isGroupCall() && signalingClient?.consumeReconnectJoinFlag() == true) {
                // Iterating over a copy lets the loop remove and re-add entries without walking
                // the live map it changes.
                val peersSnapshot = peers.entries.toList()
                for ((peerId, holder) in peersSnapshot) {
                    val pcState = holder.peerConnection.connectionState()
                    // Only these three states are treated as dead. Peers still NEW or CONNECTING
                    // are left to finish their current negotiation.
                    if (pcState == PeerConnection.PeerConnectionState.FAILED ||
                        pcState == PeerConnection.PeerConnectionState.DISCONNECTED ||
                        pcState == PeerConnection.PeerConnectionState.CLOSED
                    ) {
                        // Disposing first closes the old PeerConnection. ensurePeer then builds a
                        // new one with the current ICE servers and local tracks, and this side
                        // sends the offer whatever shouldInitiateOffer would say.
                        holder.dispose()
                        peers.remove(peerId)
                        ensurePeer(peerId)
                        createOffer(peerId)
                    }
                }
            }

            // In one-to-one mode connectedCount counts peer entries, not connected
            // PeerConnections, so peers still negotiating are included.
            updateState(CallState.Connected(connectedCount()))
        }

        // AUTH_OK also follows sendAuth after a token renewal. A blank role keeps the known role,
        // and group info is applied only when the message lists participants, unlike in onJoinOk.
        override fun onAuthOk(info: InteractiveSignalingClient.AuthOkPayload) {
            info.role?.takeIf { it.isNotBlank() }?.let { signalingRole = it }
            if (info.callType == CallType.GROUP && info.participants.isNotEmpty()) {
                ensureGroupSession().updateAuthInfo(info)
            }
            info.tokenExpiresAtSec?.let { tokenExpiresAtSec = it }
            signalingClient?.updateAuthToken(currentToken, tokenExpiresAtSec)
            SdkLog.d(TAG, "AUTH_OK: $info")
        }

        // One-to-one only. TURN credentials replace the ICE server list, and a CALLEE told its
        // peer id creates the peer and starts the offer.
        override fun onReady(
            role: String?,
            peerId: String?,
            turn: InteractiveSignalingClient.TurnCredentials?,
        ) {
            if (isGroupCall()) return
            signalingRole = role ?: signalingRole
            if (turn != null) {
                updateIceServers(turn)
            }
            SdkLog.d(TAG, "READY role=$role peerId=$peerId turn=$turn")
            // Only the callee offers here, so the caller waits for that offer instead of both
            // sides creating competing offers.
            if (config.callType == CallType.ONE_TO_ONE &&
                role.equals("CALLEE", ignoreCase = true) &&
                peerId != null
            ) {
                ensurePeer(peerId)
                createOffer(peerId)
            }
        }

        // Handles an incoming offer in one-to-one mode. If this side already has its own offer
        // outstanding, its peer is discarded and rebuilt, so the remote offer wins the collision
        // and this side answers it.
        override fun onOffer(from: String, payload: org.json.JSONObject) {
            if (isGroupCall()) return
            // Skip if this is from self
            if (from == config.selfUserId) return

            var peer = peers[from]
            // HAVE_LOCAL_OFFER means this side's offer was sent and not yet answered. Setting a
            // remote offer in that state would fail, so the peer is recreated instead.
            if (peer != null && peer.peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                peer.dispose()
                peers.remove(from)
                peer = null
            }

            peer = peer ?: ensurePeer(from)

            // An offer without sdp is dropped, but the peer created just above stays in the map.
            val sdp = payload.optStringOrNull("sdp") ?: return
            // sdpType defaults to offer and is lowercased because fromCanonicalForm expects the
            // canonical lowercase names such as "offer" and "answer".
            val typeStr = payload.optString("sdpType", "offer").lowercase()
            val description = SessionDescription(SessionDescription.Type.fromCanonicalForm(typeStr), sdp)
            // Queued on pcExecutor so it runs after any earlier offer, answer or candidate work
            // for the same peer.
            pcExecutor.execute {
                peer.peerConnection.setRemoteDescription(RemoteOfferObserver(from), description)
            }
        }

        // Answers for unknown peers are dropped. In STABLE no local offer is waiting, so a
        // repeated answer would only make setRemoteDescription fail.
        override fun onAnswer(from: String, payload: org.json.JSONObject) {
            if (isGroupCall()) return
            val peer = peers[from] ?: return
            val currentState = peer.peerConnection.signalingState()

            if (currentState == PeerConnection.SignalingState.STABLE) {
                Log.w(TAG, "Ignore duplicate ANSWER in STABLE state from=$from")
                return
            }

            val sdp = payload.optStringOrNull("sdp") ?: return
            val typeStr = payload.optString("sdpType", "answer").lowercase()
            val description = SessionDescription(SessionDescription.Type.fromCanonicalForm(typeStr), sdp)
            pcExecutor.execute {
                peer.peerConnection.setRemoteDescription(RemoteAnswerObserver(), description)
            }
        }

        // Candidates for unknown peers are dropped. Missing sdpMid and sdpMLineIndex fall back to
        // "video" and 0, and the candidate is queued behind any remote description already posted
        // to pcExecutor.
        override fun onIceCandidate(from: String, payload: org.json.JSONObject) {
            if (isGroupCall()) return
            val peer = peers[from] ?: return
            val candidateSdp = payload.optStringOrNull("candidate") ?: return
            val sdpMid = payload.optString("sdpMid", "video")
            val sdpMLineIndex = payload.optInt("sdpMLineIndex", 0)
            val candidate = IceCandidate(sdpMid, sdpMLineIndex, candidateSdp)
            pcExecutor.execute {
                peer.peerConnection.addIceCandidate(candidate)
            }
        }

        // In group mode the join payload becomes a participant record for the controller. In
        // one-to-one mode the peer is created at once, but only the side chosen by
        // shouldInitiateOffer sends the offer.
        override fun onJoin(from: String, payload: org.json.JSONObject) {
            // Skip if this is from self
            if (from == config.selfUserId) return
            SdkLog.d(TAG, "JOIN from=$from")
            if (isGroupCall()) {
                val participant = parseParticipantPayload(from, payload) ?: return
                ensureGroupSession().addOrUpdateParticipant(participant)
                return
            }
            if (config.callType == CallType.GROUP) return
            // Worked out before ensurePeer, while the role from the latest JOIN_OK, AUTH_OK or
            // READY is known.
            val shouldInitiateOffer = shouldInitiateOffer(from)
            ensurePeer(from)
            if (shouldInitiateOffer) {
                createOffer(from)
            }
        }

        // In group mode the payload's userId wins over the sender id, with the sender as fallback.
        // Both modes turn the reason into the code that onRemoteParticipantLeft reports.
        override fun onLeave(from: String, payload: org.json.JSONObject) {
            // Skip if this is from self
            if (from == config.selfUserId) return
            SdkLog.d(TAG, "LEAVE from=$from")
            if (isGroupCall()) {
                val userId = payload.optString("userId", from)
                val reasonCode = mapLeaveReason(payload.optStringOrNull("reason"))
                ensureGroupSession().removeParticipant(userId, reasonCode)
                return
            }
            val reasonCode = mapLeaveReason(payload.optStringOrNull("reason"))
            removePeer(from, reasonCode)
        }

        override fun onMessage(from: String, message: String) {
            // Posted so the listener sees chat messages on the main thread in arrival order.
            mainHandler.post { listener.onMessage(from, message) }
        }

        // has() separates a missing field, passed on as null, from an explicit false. The generic
        // onControl is posted first, then one per-kind callback for each field present.
        override fun onControl(from: String, payload: org.json.JSONObject) {
            val audioEnabled = if (payload.has("audio")) payload.optBoolean("audio") else null
            val videoEnabled = if (payload.has("video")) payload.optBoolean("video") else null
            mainHandler.post {
                listener.onControl(from, audioEnabled, videoEnabled)
            }
            audioEnabled?.let { enabled ->
                mainHandler.post { listener.onRemoteAudioEnabled(from, enabled) }
            }
            videoEnabled?.let { enabled ->
                mainHandler.post { listener.onRemoteVideoEnabled(from, enabled) }
            }
        }


        // Removal runs under the same lock sendMessage holds while it sends and stores the
        // callback, so an ack arriving at once waits until the callback is in the map. A seq with
        // no callback is ignored, and a found callback gets null on the main thread.
        override fun onMessageAck(seq: Long, payload: org.json.JSONObject) {
            synchronized(pendingMessageCallbacks) { pendingMessageCallbacks.remove(seq) }?.let { callback ->
                mainHandler.post { callback(null) }
            }
        }

        // The internal handler runs first, so an automatic refresh is already starting when the
        // app hears the warning.
        override fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long) {
            handleTokenWillExpire(secondsRemaining, tokenExpiresAt)
            mainHandler.post { listener.onTokenWillExpire(secondsRemaining, tokenExpiresAt) }
        }

        // Expiry runs the same refresh path with zero seconds left whenever a secret is
        // configured.
        override fun onTokenExpired(tokenExpiresAt: Long) {
            handleTokenExpired(tokenExpiresAt)
            mainHandler.post { listener.onTokenExpired(tokenExpiresAt) }
        }

        // A FATAL error stops ICE retries, ends every group stream, closes the signaling socket
        // and moves the call to Failed. Every error, fatal or not, is also reported through
        // onError.
        override fun onSignalError(code: String, message: String) {
            val errorType = ReconnectErrorClassifier.classify(code, message)

            if (errorType == ReconnectErrorClassifier.ErrorType.FATAL) {
                // 彻底关闭 ICE 重连
                cancelIceRestart()
                // 彻底终止所有群通话会话
                groupSession?.terminateAll("fatal: $code")
                // 彻底关闭信令 WebSocket
                signalingClient?.disconnect()
                // 更新状态为 Failed
                updateState(CallState.Failed("$code: $message"))
            }

            notifyError("信令错误 [$code]: $message")
        }

        override fun onSocketError(message: String, throwable: Throwable?) {
            // The signaling client marks its final give-up with this message prefix. Any other
            // socket error is treated as a retry in progress and shown as Disconnecting.
            if (message.startsWith("Reconnect timeout")) {
                // Final failure - notify and update state
                notifyError(message)
                Log.e(TAG, message, throwable)
                updateState(CallState.Failed(message))
            } else {
                // Intermediate failure - log warning and update state to show reconnecting
                Log.w(TAG, "Socket error, attempting reconnect: $message", throwable)
                updateState(CallState.Disconnecting) // Show reconnecting state to user
            }
        }

        // A close after the user's own leave is only logged; any other close is shown as
        // Disconnecting.
        override fun onSocketClosed(code: Int, reason: String?) {
            if (userInitiatedLeave) {
                SdkLog.d(TAG, "Signaling socket closed after local leave: code=$code reason=$reason")
                return
            }
            Log.w(TAG, "Signaling socket closed, reconnecting... code=$code reason=$reason")
            // Connection closed unexpectedly - update state
            updateState(CallState.Disconnecting)
        }
    }

    /**
     * Decided by configuration alone, so the mode never changes during the life of a client.
     */
    private fun isGroupCall(): Boolean = config.callType == CallType.GROUP

    // 已连接人数，包含本地用户.
    private fun connectedCount(): Int {
        // Counts the local user too. For example, a group call with two remote participants gives
        // 3, and a one-to-one call with one peer entry gives 2.
        return if (isGroupCall()) {
            (groupSession?.participantCount() ?: 0) + 1
        } else {
            peers.size + 1
        }
    }

    /**
     * Reports per-stream state for remote peers and, with the local user id, for the user's own
     * published or shared stream. Codes used here: 0 connected, 1 reconnecting or stopped share, 2
     * lost.
     */
    private fun notifyRemoteState(peerId: String, state: RemoteState, code: Int, message: String? = null) {
        mainHandler.post {
            listener.onStreamStateChanged(peerId, state, code, message)
        }
    }

    /**
     * 启动互动连接流程.
     */
    fun start(localTarget: RtcRenderTarget) {
        // compareAndSet makes repeated start calls no-ops until leave. Group mode only prepares
        // EGL and the preview because the WHIP client captures media itself, while one-to-one
        // builds the camera, tracks and factory before signaling opens. Any failure is reported,
        // moves the state to Failed and runs cleanup.
        if (!state.compareAndSet(false, true)) return
        userInitiatedLeave = false
        updateState(CallState.Connecting)
        localRenderTarget = localTarget
        scope.launch {
            try {
                if (isGroupCall()) {
                    obtainOrCreateEglBase()
                    // prepareRenderTarget needs the main thread and the EGL base created just
                    // above.
                    mainHandler.post {
                        localTarget.setMirror(true)
                        prepareRenderTarget(localTarget, shouldMirrorPreview())
                    }
                } else {
                    initializeWebRtc()
                    ensureLocalVideoPipeline()
                }
                // Local media is announced before signaling connects, so the app can show its
                // preview while joining.
                notifyLocalReady()
                connectSignaling()
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to start interactive call", t)
                notifyError("启动互动直播失败: ${t.message ?: "unknown"}")
                updateState(CallState.Failed(t.message ?: "unknown"))
                cleanupInternal()
            }
        }
    }

    /**
     * @deprecated 使用 [start] 接口传入 [RtcRenderTarget].
     */
    @Deprecated("Use start(RtcRenderTarget)", ReplaceWith("start(SurfaceViewRtcTarget(localRenderer))"))
    fun start(localRenderer: SurfaceViewRenderer) {
        start(SurfaceViewRtcTarget(localRenderer))
    }

    /**
     * The target is stored first, so a peer or track that appears later can find it. In group mode
     * it is prepared and bound to the participant, which can start playback.
     */
    fun attachRemoteRenderer(peerId: String, target: RtcRenderTarget) {
        remoteRenderTargets[peerId] = target
        if (isGroupCall()) {
            prepareRenderTarget(target, false)
            groupSession?.attachTarget(peerId, target)
        } else {
            peers[peerId]?.attachTarget(target)
        }
    }

    /**
     * Dropping the stored target also stops setRemoteRenderingEnabled and onTrack from reattaching
     * it later.
     */
    fun detachRemoteRenderer(peerId: String, target: RtcRenderTarget) {
        remoteRenderTargets.remove(peerId)
        if (isGroupCall()) {
            groupSession?.detachTarget(peerId, target)
        } else {
            peers[peerId]?.detachTarget(target)
        }
    }

    /**
     * Group mode delegates to the WHIP client. One-to-one opens the other camera in a coroutine
     * and moves the processing observer onto it so effects continue, and it keeps the old capturer
     * running if no new camera can be created.
     */
    fun switchCamera() {
        if (isGroupCall()) {
            groupSession?.switchCamera()
            return
        }
        scope.launch {
            val capturer = videoCapturer ?: return@launch
            val enumerator = ensureCameraEnumerator() ?: return@launch
            val desiredFacing = if (currentCameraFacing == CameraHelper.Facing.FRONT) {
                CameraHelper.Facing.BACK
            } else {
                CameraHelper.Facing.FRONT
            }
            // createVideoCapturer falls back to the opposite facing, so on a device with only a
            // front camera this reopens a front camera.
            val newCapturer = createVideoCapturer(enumerator, desiredFacing, cameraEventsHandler()) ?: return@launch
            try {
                capturer.stopCapture()
            } catch (_: Exception) {
            }
            surfaceTextureHelper?.let { helper ->
                newCapturer.initialize(helper, appContext, capturerObserver ?: videoSource?.capturerObserver)
            }
            // Starts at the current capture size and rate, the same values the previous camera was
            // using.
            newCapturer.startCapture(currentVideoWidth, currentVideoHeight, currentVideoFps)
            videoCapturer = newCapturer
            currentCameraFacing = desiredFacing
            isCapturing = true
            // 同步预览镜像，避免前后摄切换后的预览翻转问题.
            mainHandler.post {
                localRenderTarget?.setMirror(shouldMirrorPreview())
            }
        }
    }

    /**
     * Runs once per started session. The flag is set before signaling is closed so the resulting
     * socket close is not shown as Disconnecting, and LEAVE is sent before cleanup disconnects the
     * socket.
     */
    fun leave(reason: String? = null) {
        if (!state.compareAndSet(true, false)) return
        userInitiatedLeave = true
        signalingClient?.sendLeave(reason)
        cleanupInternal()
        updateState(CallState.Idle)
    }

    /**
     * leave runs first because it still needs signaling. shutdown lets tasks already queued on
     * pcExecutor finish, and cancelling the Job ends coroutines, after which the client cannot be
     * restarted.
     */
    fun destroy() {
        leave(reason = "destroy")
        pcExecutor.shutdown()
        scope.coroutineContext[Job]?.cancel()
    }

    /**
     * A repeated value does nothing. Group mode lets the WHIP client pick up the flag, while
     * one-to-one starts or stops the camera, enables the track and tells remote users.
     */
    fun setLocalVideoEnabled(enable: Boolean) {
        if (localVideoEnabled == enable) return
        localVideoEnabled = enable
        if (isGroupCall()) {
            groupSession?.refreshPublishingState()
            return
        }
        ensureLocalVideoPipeline()
        sendControlUpdate(video = enable)
    }

    /**
     * Mutes are recorded in both modes because shouldRenderRemote reads the set when a participant
     * starts playback or a remote track arrives later.
     */
    fun setRemoteVideoEnabled(peerId: String, enable: Boolean) {
        if (isGroupCall()) {
            if (!enable) mutedRemotePeers.add(peerId) else mutedRemotePeers.remove(peerId)
            groupSession?.setRemoteVideoEnabled(peerId, enable)
            return
        }
        if (!enable) {
            mutedRemotePeers.add(peerId)
        } else {
            mutedRemotePeers.remove(peerId)
        }
        // The peer receives the combined decision, so unmuting one peer still shows nothing while
        // all remote video is off.
        peers[peerId]?.setRemoteRenderingEnabled(shouldRenderRemote(peerId))
    }

    /**
     * Changing the global switch reapplies each peer's combined rule in one-to-one mode, or
     * updates every group participant.
     */
    fun setAllRemoteVideoEnabled(enable: Boolean) {
        if (receiveAllRemoteVideo == enable) return
        receiveAllRemoteVideo = enable
        if (isGroupCall()) {
            groupSession?.setAllRemoteVideoEnabled(enable)
        } else {
            applyRemoteVideoPreferences()
        }
    }

    /**
     * Like the video mute, the set is kept in both modes so shouldPlayRemoteAudio can be applied
     * when a track or player appears later.
     */
    fun setRemoteAudioEnabled(peerId: String, enable: Boolean) {
        if (isGroupCall()) {
            if (!enable) mutedRemoteAudioPeers.add(peerId) else mutedRemoteAudioPeers.remove(peerId)
            groupSession?.setRemoteAudioEnabled(peerId, enable)
            return
        }
        if (!enable) {
            mutedRemoteAudioPeers.add(peerId)
        } else {
            mutedRemoteAudioPeers.remove(peerId)
        }
        peers[peerId]?.setRemoteAudioEnabled(shouldPlayRemoteAudio(peerId))
    }

    /**
     * A repeated value does nothing. Each one-to-one peer then gets the combined rule, so per-peer
     * mutes stay in force once global audio returns.
     */
    fun setAllRemoteAudioEnabled(enable: Boolean) {
        if (remoteAudioEnabled == enable) return
        remoteAudioEnabled = enable
        if (isGroupCall()) {
            groupSession?.setAllRemoteAudioEnabled(enable)
            return
        }
        peers.forEach { (peerId, holder) ->
            holder.setRemoteAudioEnabled(shouldPlayRemoteAudio(peerId))
        }
    }

    /**
     * Camera settings and bitrates are always stored. During screen share the size, rate and
     * preference wait for stopScreenShare; otherwise they apply at once. Capture is restarted on
     * pcExecutor to use the new size, bitrates are pushed to one-to-one senders, and the preview
     * mirror is refreshed.
     */
    fun applyVideoEncoderConfig(config: InteractiveVideoEncoderConfig) {
        // 始终记录摄像头配置，屏幕共享期间只更新摄像头参数，保留屏幕共享的分辨率/帧率不被覆盖.
        cameraVideoWidth = config.width
        cameraVideoHeight = config.height
        cameraVideoFps = config.fps
        currentVideoCodec = config.codecType
        currentMinBitrateKbps = config.minBitrateKbps
        currentMaxBitrateKbps = config.maxBitrateKbps
        mirrorMode = config.mirrorMode
        if (currentVideoSourceType == VideoSourceType.SCREEN) {
            savedDegradationPreferenceWhileScreen = config.degradationPreference
        } else {
            currentVideoWidth = config.width
            currentVideoHeight = config.height
            currentVideoFps = config.fps
            degradationPreference = config.degradationPreference
            // Lets the video source scale and drop frames to the new format, even before the
            // capturer has restarted.
            videoSource?.adaptOutputFormat(currentVideoWidth, currentVideoHeight, currentVideoFps)
        }
        // Runs on pcExecutor so the restart cannot overlap a capturer swap queued by screen share
        // or switchCamera.
        pcExecutor.execute {
            if (isCapturing) {
                // 屏幕共享不用摄像头采集，跳过 stop/start.
                if (currentVideoSourceType != VideoSourceType.SCREEN) {
                    stopCaptureInternal()
                    startCaptureInternal()
                }
            }
            if (!isGroupCall()) {
                applySenderBitrateToPeers()
            }
        }
        // 镜像模式变更时，同步更新预览渲染器的镜像状态.
        mainHandler.post {
            localRenderTarget?.setMirror(shouldMirrorPreview())
        }
    }

    /**
     * Puts the audio manager in communication mode on every call, then routes to the speaker or
     * back to the earpiece path.
     */
    fun setDefaultAudioRouteToSpeaker(enable: Boolean) {
        audioRouteToSpeaker = enable
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = enable
    }

    /**
     * Only senders that carry a video track are changed; audio senders keep their own settings.
     */
    private fun applySenderBitrateToPeers() {
        peers.values.forEach { holder ->
            holder.peerConnection.senders.forEach { sender ->
                val track = sender.track() ?: return@forEach
                if (track.kind() == "video") {
                    applyBitrateToSender(sender)
                }
            }
        }
    }

    /**
     * Sets every encoding of the sender. For example, 100 and 400 kbps become minBitrateBps 100000
     * and maxBitrateBps 400000. A negative kbps value leaves that bound as it was, a sender with
     * no encodings is skipped, and a failed setParameters is only logged.
     */
    private fun applyBitrateToSender(sender: RtpSender?) {
        if (sender == null) return
        try {
            val params = sender.parameters
            val encodings = params.encodings
            if (encodings.isNullOrEmpty()) return
            encodings.forEach { enc ->
                if (currentMinBitrateKbps >= 0) {
                    enc.minBitrateBps = currentMinBitrateKbps * 1000
                }
                if (currentMaxBitrateKbps >= 0) {
                    enc.maxBitrateBps = currentMaxBitrateKbps * 1000
                }
            }
            sender.setParameters(params)
        } catch (e: Exception) {
            Log.w(TAG, "applyBitrateToSender failed: ${e.message}")
        }
    }

    /**
     * A repeated value does nothing. The control message carries this flag alone, while the track
     * follows the combined value applyLocalAudioState computes.
     */
    fun setLocalAudioEnabled(enable: Boolean) {
        if (localAudioEnabled == enable) return
        localAudioEnabled = enable
        applyLocalAudioState()
        sendControlUpdate(audio = enable)
    }

    /**
     * 单独控制音频推送，和采集开关解耦.
     */
    fun setPublishLocalAudio(enable: Boolean) {
        if (publishLocalAudio == enable) return
        publishLocalAudio = enable
        applyLocalAudioState()
        sendControlUpdate(audio = enable)
    }

    /**
     * Rebuilds the capture pipeline used by one-to-one capture and passes the raw processor to the
     * WHIP client in group mode.
     */
    fun setCaptureVideoProcessor(processor: VideoProcessor?) {
        captureVideoProcessor = processor
        rebuildCaptureVideoProcessingPipeline()
        groupSession?.syncCaptureVideoProcessing()
    }

    fun setCaptureVideoFrameObservers(observers: List<VideoFrameObserver>) {
        captureVideoFrameObservers = observers
        rebuildCaptureVideoProcessingPipeline()
        groupSession?.syncCaptureVideoProcessing()
    }

    /**
     * Only the render pipeline is rebuilt; render observers need no GL lifecycle callbacks.
     */
    fun setRenderVideoFrameObservers(observers: List<VideoFrameObserver>) {
        renderVideoFrameObservers = observers
        rebuildRenderVideoObserverPipeline()
    }

    /**
     * Group mode hands the projection to the WHIP client. One-to-one needs a started call and a
     * video source, defaults to the current size at 15 fps, and favours quality while sharing. A
     * failed swap restores the camera preference. The call blocks for up to three seconds while
     * the capturer is swapped.
     */
    fun startScreenShare(
        resultCode: Int,
        data: Intent,
        width: Int? = null,
        height: Int? = null,
        fps: Int? = null
    ): Boolean {
        if (isGroupCall()) {
            val ok = ensureGroupSession().startScreenShare(data, width, height, fps)
            if (ok) currentVideoSourceType = VideoSourceType.SCREEN
            return ok
        }
        // Without a started call there is no source to feed, so the request fails at once.
        if (!state.get()) return false
        val videoSource = videoSource ?: return false

        val targetWidth = width ?: currentVideoWidth
        val targetHeight = height ?: currentVideoHeight
        val targetFps = fps ?: 15

        val screenCapturer: ScreenCapturerAndroid = try {
            ScreenCapturerAndroid(
                data,
                object : MediaProjection.Callback() {
                    // When the system or the user ends the projection, sharing is stopped and the
                    // local stream is reported as LOST with code 1.
                    override fun onStop() {
                        Log.w(TAG, "MediaProjection stopped by system/user")
                        stopScreenShare()
                        notifyRemoteState(
                            config.selfUserId,
                            RemoteState.LOST,
                            1,
                            "screen_share_stopped"
                        )
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Create ScreenCapturerAndroid failed: ${e.message}")
            return false
        }

        // The camera preference is saved before the switch, so a failure below can put it back.
        savedDegradationPreferenceWhileScreen = degradationPreference
        degradationPreference = InteractiveVideoEncoderConfig.DegradationPreference.MAINTAIN_QUALITY

        val success = replaceVideoCapturer(
            newCapturer = screenCapturer,
            isScreencast = true,
            width = targetWidth,
            height = targetHeight,
            fps = targetFps
        )

        if (success) {
            this.screenCapturer = screenCapturer
            currentVideoSourceType = VideoSourceType.SCREEN
            videoSource.setIsScreencast(true)
        } else {
            savedDegradationPreferenceWhileScreen?.let { degradationPreference = it }
            savedDegradationPreferenceWhileScreen = null
        }

        return success
    }

    /**
     * Group mode asks the WHIP client to stop. One-to-one restarts the parked camera, or opens a
     * new one at the current facing, at the stored camera settings, then releases the screen
     * capturer and restores the camera preference. Calling it while already on the camera returns
     * true.
     */
    fun stopScreenShare(): Boolean {
        if (isGroupCall()) {
            val ok = ensureGroupSession().stopScreenShare()
            if (ok) currentVideoSourceType = VideoSourceType.CAMERA
            return ok
        }
        if (currentVideoSourceType != VideoSourceType.SCREEN) return true

        val cameraEnumerator = ensureCameraEnumerator()
        // A parked capturer is reused first; if none is parked and no camera can be opened,
        // stopping fails and sharing continues.
        val capturerToRestore = previousCameraCapturer
            ?: createVideoCapturer(cameraEnumerator, currentCameraFacing, cameraEventsHandler())
            ?: return false

        val success = replaceVideoCapturer(
            newCapturer = capturerToRestore,
            isScreencast = false,
            width = cameraVideoWidth,
            height = cameraVideoHeight,
            fps = cameraVideoFps
        )

        if (success) {
            currentVideoSourceType = VideoSourceType.CAMERA
            videoSource?.setIsScreencast(false)
            previousCameraCapturer = null

            // replaceVideoCapturer may already have disposed this capturer, so both calls are
            // wrapped and their errors ignored.
            try {
                screenCapturer?.stopCapture()
            } catch (e: Exception) {
            }
            try {
                screenCapturer?.dispose()
            } catch (e: Exception) {
            }
            screenCapturer = null

            savedDegradationPreferenceWhileScreen?.let { degradationPreference = it }
            savedDegradationPreferenceWhileScreen = null
        }

        return success
    }

    fun isScreenSharing(): Boolean {
        return currentVideoSourceType == VideoSourceType.SCREEN
    }

    /**
     * Always finishes on the main thread. Passing the current target again only re-prepares it; a
     * new target takes the preview sink over from the old one.
     */
    fun attachLocalRenderer(target: RtcRenderTarget) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { attachLocalRenderer(target) }
            return
        }
        val previous = localRenderTarget
        if (previous === target) {
            // Preparing needs the EGL base, which exists only after start.
            if (eglBase != null) {
                prepareRenderTarget(target, shouldMirrorPreview())
            }
            return
        }
        previous?.let { old -> runCatching { localVideoTrack?.removeSink(old.videoSink) } }
        localRenderTarget = target
        eglBase?.let { base -> prepareRenderTarget(target, shouldMirrorPreview()) }
        localVideoTrack?.addSink(target.videoSink)
    }

    /**
     * A blank message fails at once on the caller's thread, as does a send while signaling is
     * absent. Otherwise the callback is stored under the returned sequence number and later runs
     * on the main thread with null when the ack arrives.
     */
    fun sendMessage(message: String, toUserId: String? = null, callback: ((Throwable?) -> Unit)? = null) {
        if (message.isBlank()) {
            callback?.invoke(IllegalArgumentException("message is blank"))
            return
        }
        // The lock keeps the ack from being handled before the callback is stored.
        synchronized(pendingMessageCallbacks) {
            val seq = signalingClient?.sendMessage(message, toUserId)
            if (seq == null) {
                callback?.invoke(IllegalStateException("signaling not connected"))
                return
            }
            // Without a callback nothing is stored, so the ack for that sequence number is
            // ignored.
            callback?.let { pendingMessageCallbacks[seq] = it }
        }
    }

    /**
     * For apps that mint tokens themselves. It clears the refresh flag so a later warning can
     * refresh again, stores the token for the signaling client's reconnects, and sends AUTH so the
     * running session uses it.
     */
    fun renewToken(newToken: String, expiresAtSec: Long? = null) {
        currentToken = newToken
        tokenExpiresAtSec = expiresAtSec
        tokenRefreshInFlight = false
        signalingClient?.updateAuthToken(newToken, expiresAtSec)
        signalingClient?.sendAuth(newToken)
    }

    fun peekCurrentToken(): String? = currentToken

    /**
     * Keeps only processors and observers at the CAPTURE_PRE_ENCODE stage, then sorts each by
     * preferred format: TEXTURE_2D goes to the texture path, I420 and RGBA to the CPU path. For
     * example, a TEXTURE_2D processor with one RGBA observer gives textureProcessor set and
     * cpuObservers holding that observer.
     */
    private fun rebuildCaptureVideoProcessingPipeline() {
        val processor = takeSupportedCaptureProcessor(captureVideoProcessor)

        val captureObservers = captureVideoFrameObservers.filter { observer ->
            if (observer.config.stage == VideoStage.CAPTURE_PRE_ENCODE) {
                true
            } else {
                Log.w(
                    TAG,
                    "Interactive RTC only supports CAPTURE_PRE_ENCODE observers; ignore observer at ${observer.config.stage}"
                )
                false
            }
        }

        val pipeline = CaptureVideoProcessingPipeline(
            textureProcessor = processor?.takeIf { it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D },
            cpuProcessor = processor?.takeIf { it.config.preferredFormat != VideoProcessFormat.TEXTURE_2D },
            textureObservers = captureObservers.filter {
                it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D
            },
            cpuObservers = captureObservers.filter {
                it.config.preferredFormat != VideoProcessFormat.TEXTURE_2D
            }
        )

        effectiveCaptureVideoProcessingPipeline = pipeline
        // The GL callbacks are refreshed at once so a processor added mid-call gets
        // onGlContextCreated before its first texture frame.
        refreshCaptureGlCallbacks()
    }

    /**
     * Keeps only RENDER_PRE_DISPLAY observers and splits them by preferred format. Render
     * observers get no GL callbacks because they read frames that belong to the decoder.
     */
    private fun rebuildRenderVideoObserverPipeline() {
        val renderObservers = renderVideoFrameObservers.filter { observer ->
            if (observer.config.stage == VideoStage.RENDER_PRE_DISPLAY) {
                true
            } else {
                Log.w(
                    TAG,
                    "Interactive RTC render observers must use RENDER_PRE_DISPLAY; ignore observer at ${observer.config.stage}"
                )
                false
            }
        }
        effectiveRenderVideoObserverPipeline = RenderVideoObserverPipeline(
            textureObservers = renderObservers.filter {
                it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D
            },
            cpuObservers = renderObservers.filter {
                it.config.preferredFormat != VideoProcessFormat.TEXTURE_2D
            }
        )
    }

    private fun takeSupportedCaptureProcessor(processor: VideoProcessor?): VideoProcessor? {
        if (processor == null) return null
        return if (processor.config.stage == VideoStage.CAPTURE_PRE_ENCODE) {
            processor
        } else {
            Log.w(
                TAG,
                "Interactive RTC only supports CAPTURE_PRE_ENCODE processors; ignore processor at ${processor.config.stage}"
            )
            null
        }
    }

    /**
     * A processor sits in only one of the two slots, so distinct mainly removes an observer listed
     * twice.
     */
    private fun buildCaptureGlCallbackTargets(): CaptureGlCallbackTargets {
        val pipeline = effectiveCaptureVideoProcessingPipeline
        return CaptureGlCallbackTargets(
            processors = listOfNotNull(pipeline.textureProcessor, pipeline.cpuProcessor).distinct(),
            observers = (pipeline.textureObservers + pipeline.cpuObservers).distinct()
        )
    }

    /**
     * Runs only while a capture helper exists, since its handler is the GL thread. Using reference
     * identity, removed targets are destroyed first and added ones created afterwards, all on that
     * thread. An empty set is stored as null, and an equal set changes nothing. The new set is
     * recorded straight away even when the callbacks were only posted.
     */
    private fun refreshCaptureGlCallbacks() {
        val helper = surfaceTextureHelper ?: return
        val glHandler = helper.handler
        val newTargets = buildCaptureGlCallbackTargets().takeUnless { it.isEmpty }
        val previousTargets = captureGlCallbackTargets
        if (previousTargets == newTargets) return

        runOnHandler(glHandler) {
            previousTargets?.processors?.forEach { oldProcessor ->
                if (newTargets?.processors?.any { it === oldProcessor } != true) {
                    runCatching { oldProcessor.onGlContextDestroyed() }
                }
            }
            previousTargets?.observers?.forEach { oldObserver ->
                if (newTargets?.observers?.any { it === oldObserver } != true) {
                    runCatching { oldObserver.onGlContextDestroyed() }
                }
            }
            newTargets?.let { applyCaptureGlCallbacks(previousTargets, it) }
        }
        captureGlCallbackTargets = newTargets
    }

    /**
     * Only processors and observers missing from the previous targets get onGlContextCreated,
     * matched by reference like the destroyed callbacks above, so one kept across refreshes is not
     * told twice about the same context.
     */
    private fun applyCaptureGlCallbacks(
        previousTargets: CaptureGlCallbackTargets?,
        newTargets: CaptureGlCallbackTargets,
    ) {
        newTargets.processors.forEach { newProcessor ->
            if (previousTargets?.processors?.any { it === newProcessor } != true) {
                runCatching { newProcessor.onGlContextCreated() }
            }
        }
        newTargets.observers.forEach { newObserver ->
            if (previousTargets?.observers?.any { it === newObserver } != true) {
                runCatching { newObserver.onGlContextCreated() }
            }
        }
    }

    /**
     * Every target told of the GL context is now told it is gone, on that context's thread, before
     * the helper is disposed. The bridge then frees its textures through the same handler.
     */
    private fun releaseCaptureTextureResources() {
        val helper = surfaceTextureHelper
        val glHandler = helper?.handler
        val previousTargets = captureGlCallbackTargets
        if (previousTargets != null) {
            runOnHandler(glHandler) {
                previousTargets.processors.forEach { runCatching { it.onGlContextDestroyed() } }
                previousTargets.observers.forEach { runCatching { it.onGlContextDestroyed() } }
            }
            captureGlCallbackTargets = null
        }

        captureTextureFrameBridge?.release(glHandler)
        captureTextureFrameBridge = null
    }

    private fun buildCaptureFrameInterceptor(): ((VideoFrame) -> VideoFrame?) =
        { frame -> processCaptureVideoFrame(frame) }

    /**
     * Converts the frame to the processor's format and runs processCpu. The output is kept only
     * for READ_WRITE processors and only at the same width and height; otherwise the current frame
     * passes through. For example, an RGBA READ_WRITE processor given a 640x360 I420 frame that
     * returns a 640x360 frame has that frame used.
     */
    private fun applyCpuProcessor(
        processor: VideoProcessor,
        currentFrame: SellyVideoFrame,
        rootFrame: SellyVideoFrame,
        logPrefix: String,
    ): SellyVideoFrame {
        val inputFrame = currentFrame.ensureFormat(processor.config.preferredFormat)
        val processedFrame = runCatching { processor.processCpu(inputFrame) }
            .onFailure { Log.w(TAG, "$logPrefix CPU processor threw: ${it.message}") }
            .getOrNull()

        // Keeping the size unchanged lets the downstream encoder and converters reuse their
        // configuration; a differently sized result is logged and dropped.
        val nextFrame = if (
            processor.config.mode == VideoProcessMode.READ_WRITE &&
            processedFrame != null &&
            processedFrame.buffer.width == currentFrame.buffer.width &&
            processedFrame.buffer.height == currentFrame.buffer.height
        ) {
            processedFrame
        } else {
            // A discarded result is released unless it is one of the frames this method already
            // owns or passes on.
            if (
                processedFrame != null &&
                processedFrame !== currentFrame &&
                processedFrame !== inputFrame
            ) {
                try {
                    processedFrame.release()
                } catch (e: Exception) {
                }
            }
            if (processedFrame != null && processor.config.mode == VideoProcessMode.READ_WRITE) {
                Log.w(
                    TAG,
                    "$logPrefix CPU processor returned wrong size " +
                        "(${processedFrame.buffer.width}x${processedFrame.buffer.height} vs " +
                        "${currentFrame.buffer.width}x${currentFrame.buffer.height}), passthrough",
                )
            }
            currentFrame
        }

        // The converted copy is freed unless it became the result, which happens when a READ_WRITE
        // processor returns its own input.
        if (inputFrame !== currentFrame && inputFrame !== nextFrame) {
            try {
                inputFrame.release()
            } catch (e: Exception) {
            }
        }
        // A replaced intermediate is freed here, but the root frame is left for the caller, who
        // releases it in its own finally block.
        if (nextFrame !== currentFrame && currentFrame !== rootFrame) {
            try {
                currentFrame.release()
            } catch (e: Exception) {
            }
        }
        return nextFrame
    }

    /**
     * Each observer gets the frame in its preferred format. Conversions are cached per format, so
     * two RGBA observers share one converted frame, and the current frame is used as is when it
     * already matches. An observer that throws is logged without stopping the rest, and every
     * conversion made here is released at the end.
     */
    private fun dispatchCpuObservers(
        observers: List<VideoFrameObserver>,
        currentFrame: SellyVideoFrame,
        logPrefix: String,
    ) {
        val convertedFrames = LinkedHashMap<VideoProcessFormat, SellyVideoFrame>()
        try {
            observers.forEach { observer ->
                val format = observer.config.preferredFormat
                val observerFrame = convertedFrames[format] ?: if (currentFrame.matchesCpuFormat(format)) {
                    currentFrame
                } else {
                    currentFrame.ensureFormat(format).also { convertedFrames[format] = it }
                }
                runCatching { observer.onFrame(observerFrame) }
                    .onFailure { Log.w(TAG, "$logPrefix observer threw: ${it.message}") }
            }
        } finally {
            convertedFrames.values.forEach {
                try {
                    it.release()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * A null handler or the handler's own looper runs the action at once; otherwise it is posted,
     * so the caller continues before the action runs.
     */
    private fun runOnHandler(handler: Handler?, action: () -> Unit) {
        if (handler == null) {
            action()
            return
        }
        if (Looper.myLooper() == handler.looper) {
            action()
        } else {
            handler.post { action() }
        }
    }

    private fun obtainCaptureTextureFrameBridge(): WebRtcTextureFrameBridge {
        return captureTextureFrameBridge ?: WebRtcTextureFrameBridge("InteractiveCallClient-capture")
            .also { captureTextureFrameBridge = it }
    }

    /**
     * The log guards are never reset, so each warning appears at most once per client instance.
     */
    private fun logUnsupportedCaptureTextureFrameSourceOnce(frame: VideoFrame) {
        if (loggedUnsupportedCaptureTextureFrameSource) return
        Log.w(
            TAG,
            "Interactive RTC texture processing requires texture-backed frames; current buffer is " +
                "${frame.buffer.javaClass.simpleName}. Falling back to CPU path."
        )
        loggedUnsupportedCaptureTextureFrameSource = true
    }

    private fun logUnsupportedCaptureTextureBufferImplOnce(buffer: VideoFrame.TextureBuffer) {
        if (loggedUnsupportedCaptureTextureBufferImpl) return
        Log.w(
            TAG,
            "Interactive RTC texture processing requires TextureBufferImpl metadata; current buffer is " +
                "${buffer.javaClass.simpleName}. Falling back to CPU path."
        )
        loggedUnsupportedCaptureTextureBufferImpl = true
    }

    private fun logCaptureCpuStageOnTexturePathOnce(pipeline: CaptureVideoProcessingPipeline) {
        if (loggedCaptureCpuStageOnTexturePath) return
        // The CPU slot holds at most one processor, so the count is 0 or 1.
        val processorCount = pipeline.cpuProcessor?.let { 1 } ?: 0
        val processorFormats = listOfNotNull(pipeline.cpuProcessor?.config?.preferredFormat?.name)
            .joinToString()
        val observerFormats = pipeline.cpuObservers.joinToString { observer ->
            observer.config.preferredFormat.name
        }
        Log.w(
            TAG,
            "Interactive RTC capture CPU stage active on texture-backed frames. " +
                "processor=$processorCount[$processorFormats], observers=${pipeline.cpuObservers.size}[$observerFormats]. " +
                "This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers/processors unless CPU access is required."
        )
        loggedCaptureCpuStageOnTexturePath = true
    }

    private fun logRenderCpuStageOnTexturePathOnce(pipeline: RenderVideoObserverPipeline) {
        if (loggedRenderCpuStageOnTexturePath) return
        val observerFormats = pipeline.cpuObservers.joinToString { observer ->
            observer.config.preferredFormat.name
        }
        Log.w(
            TAG,
            "Interactive RTC render CPU observers active on texture-backed frames. " +
                "observers=${pipeline.cpuObservers.size}[$observerFormats]. " +
                "This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers unless CPU access is required."
        )
        loggedRenderCpuStageOnTexturePath = true
    }

    /**
     * The CPU and texture callbacks count only when the object's class provides its own version,
     * so stages whose callback would be the inherited default are left out of frame processing.
     */
    private fun hasCpuCallback(processor: VideoProcessor): Boolean {
        return overridesMethod(processor, VideoProcessor::class.java, "processCpu", SellyVideoFrame::class.java)
    }

    private fun hasTextureCallback(processor: VideoProcessor): Boolean {
        return overridesMethod(
            processor,
            VideoProcessor::class.java,
            "processTexture",
            VideoTextureFrame::class.java,
            Integer.TYPE
        )
    }

    private fun hasCpuCallback(observer: VideoFrameObserver): Boolean {
        return overridesMethod(observer, VideoFrameObserver::class.java, "onFrame", SellyVideoFrame::class.java)
    }

    private fun hasTextureCallback(observer: VideoFrameObserver): Boolean {
        return overridesMethod(
            observer,
            VideoFrameObserver::class.java,
            "onTextureFrame",
            VideoTextureFrame::class.java
        )
    }

    // A method that cannot be resolved reflectively is treated as overridden.
    private fun overridesMethod(
        target: Any,
        declaringType: Class<*>,
        methodName: String,
        vararg parameterTypes: Class<*>
    ): Boolean {
        // getMethod finds public methods, inherited ones included. If the method resolves to the
        // base type, it was not overridden. Integer.TYPE stands for the primitive int parameter of
        // processTexture.
        return runCatching {
            target.javaClass.getMethod(methodName, *parameterTypes).declaringClass != declaringType
        }.getOrDefault(true)
    }

    /**
     * TEXTURE_2D never matches a CPU buffer, but TEXTURE_2D observers are routed to the texture
     * list and never reach this check.
     */
    private fun SellyVideoFrame.matchesCpuFormat(format: VideoProcessFormat): Boolean = when (format) {
        VideoProcessFormat.TEXTURE_2D -> false
        VideoProcessFormat.I420 -> buffer is SellyVideoFrame.I420Buffer
        VideoProcessFormat.RGBA -> buffer is SellyVideoFrame.RgbaBuffer
    }

    /**
     * Returns a new frame to send on, or null to tell ProcessingCapturerObserver to forward the
     * original. The texture stage needs a TextureBufferImpl frame: it standardizes it to an RGB
     * texture, runs the texture processor and then texture observers on the result. The CPU stage
     * builds a CPU frame from that result or the original. A changed CPU frame wins over a changed
     * texture, and owned intermediates are released.
     */
    private fun processCaptureVideoFrame(frame: VideoFrame): VideoFrame? {
        val pipeline = effectiveCaptureVideoProcessingPipeline
        if (pipeline.isEmpty()) return null

        // Stages whose callback is only the inherited default are dropped here, so a pipeline made
        // only of such objects costs nothing per frame.
        val textureProcessor = pipeline.textureProcessor?.takeIf(::hasTextureCallback)
        val cpuProcessor = pipeline.cpuProcessor?.takeIf(::hasCpuCallback)
        val textureObservers = pipeline.textureObservers.filter(::hasTextureCallback)
        val cpuObservers = pipeline.cpuObservers.filter(::hasCpuCallback)
        if (textureProcessor == null &&
            cpuProcessor == null &&
            textureObservers.isEmpty() &&
            cpuObservers.isEmpty()
        ) {
            return null
        }

        val textureBuffer = frame.buffer as? VideoFrame.TextureBuffer
        val textureBufferImpl = textureBuffer as? TextureBufferImpl

        // Zero means no texture was materialized; the later output steps check for a positive id
        // before using it.
        var currentTextureId = 0
        var currentTextureWidth = textureBuffer?.width ?: 0
        var currentTextureHeight = textureBuffer?.height ?: 0
        var ownedTextureFrame: WebRtcTextureFrameBridge.ManagedRgbTexture? = null
        var textureWriterChanged = false
        // Materializing costs a GPU copy, so it happens only when a texture processor or texture
        // observer will read it.
        val needsTextureMaterialization =
            textureProcessor != null || textureObservers.isNotEmpty()

        // 只有真的需要纹理阶段时才物化 GL 纹理。
        if (needsTextureMaterialization) {
            if (textureBuffer == null) {
                logUnsupportedCaptureTextureFrameSourceOnce(frame)
            } else if (textureBufferImpl == null) {
                logUnsupportedCaptureTextureBufferImplOnce(textureBuffer)
            } else {
                val bridge = obtainCaptureTextureFrameBridge()
                val standardized = bridge.standardizeTexture(textureBuffer)
                // If the bridge cannot standardize the buffer, the texture stages are skipped for
                // this frame while the CPU stage still runs.
                if (standardized != null) {
                    currentTextureId = standardized.textureId
                    currentTextureWidth = standardized.width
                    currentTextureHeight = standardized.height
                    // Only a texture the bridge created is owned here and must be released;
                    // otherwise the id belongs to the incoming buffer.
                    ownedTextureFrame =
                        if (standardized.owned) standardized
                        else null

                    // READ_WRITE processors draw into a new texture of the same size. Other modes
                    // get no output texture and work only on the input.
                    textureProcessor?.let { processor ->
                        val outputTexture =
                            if (processor.config.mode == VideoProcessMode.READ_WRITE) {
                                bridge.createOwnedTexture(
                                    width = currentTextureWidth,
                                    height = currentTextureHeight
                                )
                            } else {
                                null
                            }
                        // -1 tells a processor without an output texture that there is nowhere to
                        // write.
                        val outputTextureId = outputTexture?.textureId ?: -1
                        var processed = false
                        try {
                            // The input is copied into the output first, so a processor that draws
                            // over only part of the frame keeps the rest. fullRewrite processors
                            // overwrite everything and skip the copy.
                            if (outputTexture != null && !processor.config.fullRewrite) {
                                bridge.copyRgbTextureTo(
                                    inputTextureId = currentTextureId,
                                    outputTextureId = outputTextureId,
                                    width = currentTextureWidth,
                                    height = currentTextureHeight
                                )
                            }
                            processor.processTexture(
                                input = VideoTextureFrame(
                                    textureId = currentTextureId,
                                    width = currentTextureWidth,
                                    height = currentTextureHeight,
                                    rotation = frame.rotation,
                                    timestampNs = frame.timestampNs,
                                    transformMatrix = null
                                ),
                                outputTextureId = outputTextureId
                            )
                            processed = true
                        } catch (t: Throwable) {
                            Log.w(TAG, "Interactive RTC texture processor threw: ${t.message}")
                            // A failed processor's output texture is freed at once. The finally
                            // block below then sees processed false and the frame passes through.
                            outputTexture?.releaseNow()
                        } finally {
                            // Decides who owns what after the call. Only a successful READ_WRITE
                            // run replaces the current texture, and the standardized texture it
                            // replaces is released unless it is the same object.
                            if (processor.config.mode != VideoProcessMode.READ_WRITE) {
                                outputTexture?.releaseNow()
                            } else if (processed && outputTexture != null) {
                                if (ownedTextureFrame !== outputTexture) {
                                    ownedTextureFrame?.releaseNow()
                                }
                                ownedTextureFrame = outputTexture
                                currentTextureId = outputTexture.textureId
                                textureWriterChanged = true
                            } else {
                                Log.w(
                                    TAG,
                                    "Interactive RTC texture processor requested READ_WRITE without output texture, passthrough"
                                )
                            }
                        }
                    }

                    // Observers see the processor's output when one was written, otherwise the
                    // standardized input.
                    if (textureObservers.isNotEmpty()) {
                        val observerTextureFrame = VideoTextureFrame(
                            textureId = currentTextureId,
                            width = currentTextureWidth,
                            height = currentTextureHeight,
                            rotation = frame.rotation,
                            timestampNs = frame.timestampNs,
                            transformMatrix = null
                        )
                        textureObservers.forEach { observer ->
                            try {
                                observer.onTextureFrame(observerTextureFrame)
                            } catch (t: Throwable) {
                                Log.w(
                                    TAG,
                                    "Interactive RTC texture observer threw: ${t.message}"
                                )
                            }
                        }
                    }
                }
            }
        }

        var cpuWriterChanged = false
        var cpuOutputFrame: SellyVideoFrame? = null
        val shouldProduceCpuFrame = cpuProcessor != null || cpuObservers.isNotEmpty()
        if (shouldProduceCpuFrame) {
            // A texture-backed frame forces a texture-to-CPU download here, which is worth warning
            // about once.
            if (textureBufferImpl != null) {
                logCaptureCpuStageOnTexturePathOnce(
                    CaptureVideoProcessingPipeline(
                        cpuProcessor = cpuProcessor,
                        cpuObservers = cpuObservers
                    )
                )
            }
            // When the texture processor wrote a new texture, the CPU stage starts from it so both
            // stages build on one another; otherwise it converts the captured frame.
            val cpuSourceFrame =
                if (textureWriterChanged && textureBufferImpl != null && currentTextureId > 0) {
                    obtainCaptureTextureFrameBridge().toSellyVideoFrame(
                        textureId = currentTextureId,
                        width = currentTextureWidth,
                        height = currentTextureHeight,
                        rotation = frame.rotation,
                        timestampNs = frame.timestampNs,
                        templateBuffer = textureBufferImpl
                    )
                } else {
                    frame.toSellyVideoFrame()
                }
            // A failed conversion abandons processing for this frame, freeing any owned texture so
            // the original frame goes out.
            if (cpuSourceFrame == null) {
                ownedTextureFrame?.releaseNow()
                return null
            }

            var currentCpuFrame: SellyVideoFrame = cpuSourceFrame
            try {
                cpuProcessor?.let { processor ->
                    currentCpuFrame = applyCpuProcessor(
                        processor = processor,
                        currentFrame = currentCpuFrame,
                        rootFrame = cpuSourceFrame,
                        logPrefix = "Interactive RTC"
                    )
                    // cpuOutputFrame is set only when the processor replaced the frame, so
                    // read-only processing leaves the output to the texture branch or the
                    // original.
                    if (currentCpuFrame !== cpuSourceFrame) {
                        cpuOutputFrame = currentCpuFrame
                        cpuWriterChanged = true
                    }
                }

                dispatchCpuObservers(
                    observers = cpuObservers,
                    currentFrame = currentCpuFrame,
                    logPrefix = "Interactive RTC"
                )
            } finally {
                // The root CPU frame is freed once the observers have returned, while a
                // replacement made by the processor survives in cpuOutputFrame.
                cpuSourceFrame.release()
            }
        }

        // A CPU result takes priority over a texture result, and a failed CPU conversion yields
        // null so the original frame is sent.
        val internalOutput = when {
            cpuWriterChanged -> try {
                cpuOutputFrame?.toWebRtcVideoFrame()
            } catch (t: Throwable) {
                Log.w(TAG, "Interactive RTC CPU output conversion failed: ${t.message}")
                null
            }
            textureWriterChanged && textureBufferImpl != null && currentTextureId > 0 -> {
                val bridge = obtainCaptureTextureFrameBridge()
                // An owned texture with the current id is handed to the new frame, and the local
                // reference is cleared so the final release skips it. Otherwise the current
                // texture is copied into one the frame can own.
                val outputTexture =
                    if (ownedTextureFrame?.textureId == currentTextureId) {
                        ownedTextureFrame.also { ownedTextureFrame = null }
                    } else {
                        bridge.copyRgbTexture(
                            textureId = currentTextureId,
                            width = currentTextureWidth,
                            height = currentTextureHeight
                        )
                    }
                if (outputTexture == null) {
                    null
                } else {
                    bridge.toVideoFrame(
                        texture = outputTexture,
                        rotation = frame.rotation,
                        timestampNs = frame.timestampNs,
                        templateBuffer = textureBufferImpl
                    )
                }
            }
            else -> null
        }
        // The CPU output is released once the conversion call has returned, on success or failure.
        cpuOutputFrame?.let {
            try {
                it.release()
            } catch (e: Exception) {
            }
        }
        // Frees a standardized or processed texture that did not become the output frame.
        ownedTextureFrame?.releaseNow()
        return internalOutput
    }

    /**
     * Runs for each remote frame before its target draws it, on the thread that delivers the
     * frame. Texture observers get the decoder's texture with its transform matrix and the peer id
     * as sourceId; this method takes no ownership of that texture. CPU observers get a converted
     * frame that is released afterwards.
     */
    private fun processRenderVideoFrame(frame: VideoFrame, peerId: String) {
        val pipeline = effectiveRenderVideoObserverPipeline
        if (pipeline.isEmpty) return
        val textureBuffer = frame.buffer as? VideoFrame.TextureBuffer
        val textureObservers = pipeline.textureObservers.filter(::hasTextureCallback)
        val cpuObservers = pipeline.cpuObservers.filter(::hasCpuCallback)

        if (textureBuffer != null && textureObservers.isNotEmpty()) {
            val textureFrame = VideoTextureFrame(
                textureId = textureBuffer.textureId,
                width = textureBuffer.width,
                height = textureBuffer.height,
                rotation = frame.rotation,
                timestampNs = frame.timestampNs,
                transformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(
                    textureBuffer.transformMatrix
                ),
                sourceId = peerId
            )
            textureObservers.forEach { observer ->
                try {
                    observer.onTextureFrame(textureFrame)
                } catch (t: Throwable) {
                    Log.w(TAG, "Interactive RTC render texture observer threw: ${t.message}")
                }
            }
        }

        if (cpuObservers.isNotEmpty()) {
            if (textureBuffer != null) {
                logRenderCpuStageOnTexturePathOnce(
                    RenderVideoObserverPipeline(cpuObservers = cpuObservers)
                )
            }
            // A frame that cannot be converted skips the CPU observers; the target still renders
            // it.
            val cpuFrame = frame.toSellyVideoFrame(sourceId = peerId) ?: return
            try {
                dispatchCpuObservers(
                    observers = cpuObservers,
                    currentFrame = cpuFrame,
                    logPrefix = "Interactive RTC render"
                )
            } finally {
                cpuFrame.release()
            }
        }
    }

    /**
     * Builds the one-to-one media stack in dependency order: EGL and factory, capture helper,
     * camera capturer, video source with the processing wrapper, GL callbacks, then video and
     * audio tracks. No camera at all throws, and start catches that. Audio starts in the state
     * given by the current flags.
     */
    private fun initializeWebRtc() {
        val eglContext = obtainOrCreateEglBase().eglBaseContext
        // DefaultVideoEncoderFactory's two flags turn off the Intel VP8 encoder and H.264 High
        // profile, so hardware encoding uses the defaults only.
        val encoderFactory = DefaultVideoEncoderFactory(eglContext, false, false)
        val decoderFactory = DefaultVideoDecoderFactory(eglContext)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()

        surfaceTextureHelper = SurfaceTextureHelper.create("InteractiveCapture", eglContext)

        val enumerator = ensureCameraEnumerator()
        val capturer = createVideoCapturer(
            enumerator = enumerator,
            facing = config.cameraFacing,
            eventsHandler = cameraEventsHandler()
        ) ?: throw IllegalStateException("未找到可用摄像头")
        videoCapturer = capturer
        currentCameraFacing = config.cameraFacing

        // false marks the source as camera content; screen share switches it with setIsScreencast.
        videoSource = peerConnectionFactory!!.createVideoSource(false)
        val delegateObserver = videoSource!!.capturerObserver
        // Frames reach the source only through the interceptor, which is where
        // processCaptureVideoFrame runs.
        val observer = ProcessingCapturerObserver(delegateObserver, buildCaptureFrameInterceptor())
        capturerObserver = observer
        capturer.initialize(
            surfaceTextureHelper,
            appContext,
            observer
        )
        // The helper now exists, so processors already set can be told about its GL context.
        refreshCaptureGlCallbacks()

        localVideoTrack = peerConnectionFactory!!.createVideoTrack(
            "video-${config.selfUserId}",
            videoSource
        )
        localVideoTrack?.setEnabled(true)

        // Optional constraints let audio processing settings the platform does not support be
        // ignored instead of failing.
        val audioConstraints = MediaConstraints().apply {
            optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        audioSource = peerConnectionFactory!!.createAudioSource(audioConstraints)
        localAudioTrack = peerConnectionFactory!!.createAudioTrack(
            "audio-${config.selfUserId}",
            audioSource
        )
        applyLocalAudioState()
    }

    /**
     * The shared EGL base is created once and reused by the factory, renderers, capture helper and
     * group clients until cleanup releases it.
     */
    private fun obtainOrCreateEglBase(): EglBase {
        WebRtcInitializer.ensureInitialized(appContext)
        return eglBase ?: EglBase.create().also { eglBase = it }
    }

    /**
     * Starts the capturer at the current size and rate. The preview target is then re-prepared on
     * the main thread, and its sink is removed and added again so it is attached exactly once.
     * That post happens even if starting failed.
     */
    private fun startCaptureInternal() {
        if (isCapturing) return
        val capturer = videoCapturer ?: return
        try {
            capturer.startCapture(currentVideoWidth, currentVideoHeight, currentVideoFps)
            isCapturing = true
        } catch (e: Exception) {
            Log.e(TAG, "startCaptureInternal failed: ${e.message}")
        }
        mainHandler.post {
            localRenderTarget?.let { target ->
                prepareRenderTarget(target, shouldMirrorPreview())
                runCatching { localVideoTrack?.removeSink(target.videoSink) }
                localVideoTrack?.addSink(target.videoSink)
            }
        }
    }

    /**
     * Stop errors are ignored and the flag is cleared anyway, so a later start will try again.
     */
    private fun stopCaptureInternal() {
        if (!isCapturing) return
        try {
            videoCapturer?.stopCapture()
        } catch (_: Exception) {
        }
        isCapturing = false
    }

    /**
     * In group mode the same combined value is handed to the WHIP controller, which has no local
     * audio track of its own here.
     */
    private fun applyLocalAudioState() {
        val enableAudio = audioModuleEnabled && localAudioEnabled && publishLocalAudio
        localAudioTrack?.setEnabled(enableAudio)
        if (isGroupCall()) {
            groupSession?.setLocalAudioEnabled(enableAudio)
        }
    }

    /**
     * Capture follows localVideoEnabled, and disabling the track as well keeps a stopped camera
     * from leaving a frozen last frame in the sent stream.
     */
    private fun ensureLocalVideoPipeline() {
        val shouldCapture = localVideoEnabled
        if (shouldCapture) {
            startCaptureInternal()
        } else {
            stopCaptureInternal()
        }
        localVideoTrack?.setEnabled(shouldCapture)
    }

    /**
     * Only the given fields are sent, so a remote user's other state is left alone. For example,
     * video=false with no audio value sends {"video":false}.
     */
    private fun sendControlUpdate(audio: Boolean? = null, video: Boolean? = null) {
        if (audio == null && video == null) return
        val payload = JSONObject()
        audio?.let { payload.put("audio", it) }
        video?.let { payload.put("video", it) }
        signalingClient?.sendControl(payload)
    }

    private fun applyRemoteVideoPreferences() {
        peers.forEach { (peerId, holder) ->
            holder.setRemoteRenderingEnabled(shouldRenderRemote(peerId))
        }
    }

    /**
     * One-to-one only, and only one loop runs at a time: the same peer keeps its running loop, and
     * another peer's loop is cancelled. The first attempt runs at once and later ones follow
     * ReconnectBackoff delays. After idleTimeoutMillis (30 s by default) the peer is reported LOST
     * with code 2 and the call Failed; a CONNECTED state cancels the loop.
     */
    private fun scheduleIceRestart(peerId: String) {
        if (isGroupCall()) {
            return
        }
        if (iceRestartRunnable != null && iceRestartPeerId == peerId) return
        cancelIceRestart()
        val deadline = System.currentTimeMillis() + idleTimeoutMillis
        iceRestartDeadlineMs = deadline
        iceRestartPeerId = peerId
        iceRestartAttemptCount = 0
        val runnable = object : Runnable {
            override fun run() {
                // Once the call has ended the loop stops without rescheduling.
                if (!state.get()) return
                // Checked before each attempt, so the time limit ends the loop even while attempts
                // keep failing quietly.
                if (System.currentTimeMillis() > deadline) {
                    iceRestartRunnable = null
                    iceRestartPeerId = null
                    iceRestartAttemptCount = 0
                    //网络恢复超时：上报 LOST(code=2)，不主动断开信令。
                    notifyRemoteState(peerId, RemoteState.LOST, code = 2, message = "ice restart timeout")
                    updateState(CallState.Failed("ice_failed"))
                    return
                }
                iceRestartAttemptCount += 1
                val currentAttempt = iceRestartAttemptCount
                // Loop timing lives on the main thread, and the PeerConnection work runs on
                // pcExecutor with the other peer operations.
                pcExecutor.execute {
                    try {
                        // Restarting ICE keeps the existing connection and needs a new offer to
                        // carry fresh credentials. From the fourth attempt on, the peer is rebuilt
                        // from scratch instead.
                        if (currentAttempt <= iceRestartEscalationThreshold) {
                            peers[peerId]?.peerConnection?.restartIce()
                            createOffer(peerId)
                            SdkLog.d(TAG, "ICE restart triggered for $peerId attempt=$currentAttempt")
                        } else {
                            rebuildPeerForIceRestart(peerId)
                            SdkLog.d(TAG, "Peer rebuild triggered for $peerId attempt=$currentAttempt")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "ICE restart/rebuild failed for $peerId: ${e.message}")
                        // Only a failed rebuild ends the loop early; failed ICE restarts just wait
                        // for the next attempt.
                        if (currentAttempt > iceRestartEscalationThreshold) {
                            cancelIceRestart()
                            notifyRemoteState(
                                peerId,
                                RemoteState.LOST,
                                code = 2,
                                message = "peer rebuild failed"
                            )
                            updateState(CallState.Failed("ice_rebuild_failed"))
                        }
                    }
                }
                // The next run is scheduled without waiting for the executor task, with the delay
                // for the current attempt number.
                mainHandler.postDelayed(this, ReconnectBackoff.delayMs(currentAttempt))
            }
        }
        iceRestartRunnable = runnable
        // 立即执行首轮重试
        mainHandler.post(runnable)
    }

    /**
     * Clears every piece of restart state, so a later failure of any peer starts a fresh loop from
     * attempt one.
     */
    private fun cancelIceRestart() {
        iceRestartRunnable?.let { mainHandler.removeCallbacks(it) }
        iceRestartRunnable = null
        iceRestartDeadlineMs = 0L
        iceRestartAttemptCount = 0
        iceRestartPeerId = null
    }

    /**
     * The new PeerConnection takes the current ICE server list and local tracks, and this side
     * sends the first offer.
     */
    private fun rebuildPeerForIceRestart(peerId: String) {
        peers.remove(peerId)?.dispose()
        ensurePeer(peerId)
        createOffer(peerId)
    }

    private fun shouldRenderRemote(peerId: String): Boolean {
        if (!receiveAllRemoteVideo) return false
        return !mutedRemotePeers.contains(peerId)
    }

    /**
     * Shared screens are never mirrored. ENABLED mirrors any camera, and AUTO mirrors only the
     * front camera.
     */
    private fun shouldMirrorPreview(): Boolean = when (mirrorMode) {
        InteractiveVideoEncoderConfig.MirrorMode.ENABLED -> currentVideoSourceType == VideoSourceType.CAMERA
        InteractiveVideoEncoderConfig.MirrorMode.DISABLED -> false
        InteractiveVideoEncoderConfig.MirrorMode.AUTO -> currentVideoSourceType == VideoSourceType.CAMERA &&
            currentCameraFacing == CameraHelper.Facing.FRONT
    }

    private fun shouldPlayRemoteAudio(peerId: String): Boolean {
        if (!remoteAudioEnabled) return false
        return !mutedRemoteAudioPeers.contains(peerId)
    }

    /**
     * In one-to-one mode the first peer to report becomes the primary, and its stats are also
     * passed on as local stats. In group mode only the user's own WHIP stats count as local. Every
     * snapshot, including the user's own in group mode, also goes to onRemoteStats.
     */
    internal fun handlePeerStats(peerId: String, stats: RtcStatsCollector.RtcStatsSnapshot) {
        val shouldReportLocal = when {
            isGroupCall() && peerId == config.selfUserId -> true
            isGroupCall() -> false
            else -> synchronized(this) {
                if (primaryStatsPeerId == null) {
                    primaryStatsPeerId = peerId
                    true
                } else {
                    primaryStatsPeerId == peerId
                }
            }
        }
        if (shouldReportLocal) {
            mainHandler.post { listener.onLocalStats(stats) }
        }
        mainHandler.post { listener.onRemoteStats(peerId, stats) }
    }

    /**
     * Uses the configured token or one generated from the secret. Without either the call reports
     * an error and stays in Connecting, with no signaling client created.
     */
    private fun connectSignaling() {
        ensureInitialToken()
        if (currentToken.isNullOrBlank()) {
            notifyError("缺少 token，无法建立信令连接，请检查配置。")
            return
        }
        val client = InteractiveSignalingClient(config, signalingListener).also {
            it.updateAuthToken(currentToken, tokenExpiresAtSec)
        }
        this.signalingClient = client
        client.connect()
    }

    /**
     * A configured token is used as is. Otherwise a secret, if present, produces one now, and a
     * generation error is only logged.
     */
    private fun ensureInitialToken() {
        if (!currentToken.isNullOrBlank()) return
        val secret = tokenSecret ?: return
        runCatching { generateToken(secret) }
            .onSuccess {
                currentToken = it.token
                tokenExpiresAtSec = it.expiresAtSec
            }
            .onFailure { Log.e(TAG, "Failed to generate initial token", it) }
    }

    /**
     * The new expiry is stored, then a token is generated from the secret off the main thread,
     * stored, passed to the signaling client and sent as AUTH. Without a secret every warning
     * reports an error instead, and a refresh already running makes later warnings return at once.
     */
    private fun handleTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long) {
        tokenExpiresAtSec = tokenExpiresAt
        val secret = tokenSecret
        if (secret.isNullOrBlank()) {
            notifyError("Token 即将过期，但缺少 token secret 无法自动刷新")
            return
        }
        if (tokenRefreshInFlight) return
        tokenRefreshInFlight = true
        scope.launch {
            try {
                val refreshed = generateToken(secret)
                currentToken = refreshed.token
                tokenExpiresAtSec = refreshed.expiresAtSec
                signalingClient?.updateAuthToken(currentToken, tokenExpiresAtSec)
                signalingClient?.sendAuth(refreshed.token)
                SdkLog.d(
                    TAG,
                    "Token refreshed, expiresAt=${refreshed.expiresAtSec}, remaining=$secondsRemaining"
                )
            } catch (t: Throwable) {
                Log.e(TAG, "Refresh token failed", t)
                notifyError("刷新 token 失败: ${t.message}")
            } finally {
                tokenRefreshInFlight = false
            }
        }
    }

    /**
     * Without a secret the running session continues and only a warning is logged; with one, a
     * refresh starts as if zero seconds remained.
     */
    private fun handleTokenExpired(tokenExpiresAt: Long) {
        tokenExpiresAtSec = tokenExpiresAt
        val secret = tokenSecret
        if (secret.isNullOrBlank()) {
            Log.w(
                TAG,
                "Token 已过期 (expiresAt=$tokenExpiresAt)，当前会话不受影响，但断线重连将失败，请重新加入或配置 secret 自动刷新"
            )
            return
        }
        handleTokenWillExpire(0, tokenExpiresAt)
    }

    /**
     * Signs the appId, user id, call id, sign time and expiry time joined with no separators. For
     * example, appId a1, user u, call c, sign time 1000 and a TTL of 3600 sign "a1uc10004600" and
     * expire at 4600. The token carries the same values as query-style fields plus the signature.
     */
    private fun generateToken(secret: String): GeneratedToken {
        val signTime = System.currentTimeMillis() / 1000
        val exprTime = signTime + tokenTtlSeconds
        val payload = "${config.appId}${config.selfUserId}${config.callId}$signTime$exprTime"
        val sign = hmacSha256Hex(secret, payload)
        val token =
            "appid=${config.appId}&userid=${config.selfUserId}&callid=${config.callId}" +
                "&signtime=$signTime&exprtime=$exprTime&sign=$sign"
        return GeneratedToken(token, exprTime)
    }

    /**
     * Each of the 32 digest bytes is formatted as two lowercase hex digits, so the signature is
     * always 64 characters long.
     */
    private fun hmacSha256Hex(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val raw = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        return raw.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Always finishes on the main thread. A target the SDK owns is released first so that init can
     * run again on a target already initialized. This needs the EGL base, so it must come after
     * start has created it.
     */
    private fun prepareRenderTarget(target: RtcRenderTarget, mirror: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { prepareRenderTarget(target, mirror) }
            return
        }
        if (target.ownedBySdk) {
            try { target.release() } catch (_: Throwable) {}
        }
        target.init(eglBase!!.eglBaseContext, null)
        target.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        target.setEnableHardwareScaler(true)
        target.setMirror(mirror)
    }

    /**
     * In one-to-one mode only a CALLEE whose id sorts before the peer's offers, so exactly one
     * side of a given pair starts. For example, "alice" offers to "bob" but not the other way
     * round. The GROUP branch exists only so the when covers every call type.
     */
    private fun shouldInitiateOffer(peerId: String): Boolean {
        if (isGroupCall()) return false
        return when (config.callType) {
            CallType.ONE_TO_ONE -> signalingRole.equals("CALLEE", ignoreCase = true) && config.selfUserId < peerId
            CallType.GROUP -> config.selfUserId < peerId
        }
    }

    /**
     * Only "client_leave", in any case, gives 0. Everything else, including timeout, unknown
     * reasons and no reason, gives 1.
     */
    private fun mapLeaveReason(reason: String?): Int {
        return when (reason?.lowercase()) {
            "client_leave" -> 0
            "timeout" -> 1
            else -> 1
        }
    }

    /**
     * The payload's userId wins and the sender id is the fallback; a blank result gives no
     * participant.
     */
    private fun parseParticipantPayload(fallbackUserId: String, payload: JSONObject): InteractiveSignalingClient.ParticipantInfo? {
        val userId = payload.optString("userId", fallbackUserId)
        if (userId.isNullOrBlank()) return null
        return InteractiveSignalingClient.ParticipantInfo(
            userId = userId,
            role = payload.optStringOrNull("role"),
            playUrl = payload.optStringOrNull("playUrl"),
            publishUrl = payload.optStringOrNull("publishUrl")
        )
    }

    /**
     * All TURN URIs share one server entry with the given username and password. An empty URI list
     * leaves no ICE servers at all, and the list is read only by peers created afterwards.
     */
    private fun updateIceServers(turn: InteractiveSignalingClient.TurnCredentials) {
        val servers = mutableListOf<PeerConnection.IceServer>()
        if (turn.uris.isNotEmpty()) {
            val builder = PeerConnection.IceServer.builder(turn.uris)
            turn.username?.let { builder.setUsername(it) }
            turn.credential?.let { builder.setPassword(it) }
            servers.add(builder.createIceServer())
        }
        currentIceServers = servers
    }

    /**
     * Returns the existing peer or builds a new one. A new peer adds the local tracks in its
     * constructor, which throws if the factory is missing, and starts with rendering set by the
     * current mute rules.
     */
    private fun ensurePeer(peerId: String): PeerHolder {
        return peers[peerId] ?: PeerHolder(peerId).also { holder ->
            peers[peerId] = holder
            // 默认根据当前配置决定该远端是否需要渲染视频
            holder.setRemoteRenderingEnabled(shouldRenderRemote(peerId))
        }
    }

    /**
     * The listener hears video off, then audio off, then the participant leaving. If the departing
     * peer was the stats primary, any remaining peer takes over, or none if the map is empty.
     */
    private fun removePeer(peerId: String, code: Int = 0) {
        peers.remove(peerId)?.dispose()
        mainHandler.post {
            listener.onRemoteVideoEnabled(peerId, false)
            listener.onRemoteAudioEnabled(peerId, false)
            listener.onRemoteParticipantLeft(peerId, code)
        }
        if (primaryStatsPeerId == peerId) {
            primaryStatsPeerId = peers.keys.firstOrNull()
        }
    }

    /**
     * The peer is looked up or created on the caller's thread, while creating the offer waits its
     * turn on pcExecutor. Both receive constraints are set, so the offer asks for audio and video
     * even when nothing local is sent.
     */
    private fun createOffer(peerId: String) {
        val holder = ensurePeer(peerId)
        pcExecutor.execute {
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            holder.peerConnection.createOffer(CreateOfferObserver(this, holder), constraints)
        }
    }

    /**
     * Must follow a successful remote offer, which RemoteOfferObserver ensures; the constraints
     * match those of createOffer.
     */
    internal fun createAnswer(peerId: String) {
        val holder = ensurePeer(peerId)
        pcExecutor.execute {
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            holder.peerConnection.createAnswer(CreateAnswerObserver(this, holder), constraints)
        }
    }

    private fun notifyLocalReady() {
        mainHandler.post { listener.onLocalMediaReady() }
    }

    internal fun notifyError(message: String) {
        mainHandler.post { listener.onError(message) }
    }

    /**
     * A Connected arriving while already Connected is dropped. So Connected(2) followed by
     * Connected(3) reaches the listener only once, and the count shown is the one first reported.
     */
    private fun updateState(newState: CallState) {
        if (currentCallState is CallState.Connected && newState is CallState.Connected) return
        currentCallState = newState
        mainHandler.post { listener.onStateChanged(newState) }
    }

    /**
     * Signaling closes first so no callback can create peers during teardown. Group streams and
     * peers go next, and pending message callbacks are dropped without being called. Capture stops
     * before its capturer is disposed, GL callbacks are released before their helper, and the
     * preview sink is removed before the track. Tracks go before sources, the factory before EGL,
     * then the parked capturers.
     */
    private fun cleanupInternal() {
        signalingClient?.disconnect()
        groupSession?.dispose()
        groupSession = null
        peers.values.forEach { it.dispose() }
        peers.clear()
        primaryStatsPeerId = null
        pendingMessageCallbacks.clear()
        stopCaptureInternal()
        videoCapturer?.dispose()
        videoCapturer = null
        releaseCaptureTextureResources()
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localRenderTarget?.let { target ->
            localVideoTrack?.removeSink(target.videoSink)
        }
        localVideoTrack?.dispose()
        localVideoTrack = null
        videoSource?.dispose()
        videoSource = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase?.release()
        eglBase = null
        remoteRenderTargets.clear()
        try { previousCameraCapturer?.dispose() } catch (_: Exception) { }
        previousCameraCapturer = null
        try { screenCapturer?.stopCapture() } catch (_: Exception) { }
        try { screenCapturer?.dispose() } catch (_: Exception) { }
        screenCapturer = null
    }

    /**
     * Camera2 is used where the device supports it; otherwise Camera1 with capture to texture
     * turned on. The choice is cached for the life of the client.
     */
    private fun ensureCameraEnumerator(): CameraEnumerator {
        val enumerator = cameraEnumerator ?: if (Camera2Enumerator.isSupported(appContext)) {
            Camera2Enumerator(appContext)
        } else {
            Camera1Enumerator(true)
        }
        cameraEnumerator = enumerator
        return enumerator
    }

    /**
     * Opens the first camera with the requested facing, or the first one facing the other way if
     * none matches. For example, asking for FRONT on a device with only a back camera opens the
     * back camera. No enumerator or no cameras gives null.
     */
    private fun createVideoCapturer(
        enumerator: CameraEnumerator?,
        facing: CameraHelper.Facing,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler? = null
    ): VideoCapturer? {
        val enum = enumerator ?: return null
        val names = enum.deviceNames
        // Opens the first camera matching the requested facing
        val select: (CameraHelper.Facing) -> VideoCapturer? = { desired ->
            names.firstOrNull { name ->
                if (desired == CameraHelper.Facing.FRONT) enum.isFrontFacing(name) else enum.isBackFacing(name)
            }?.let { enum.createCapturer(it, eventsHandler) }
        }
        return select(facing) ?: select(facing.flip())
    }

    private fun CameraHelper.Facing.flip() =
        if (this == CameraHelper.Facing.FRONT) CameraHelper.Facing.BACK else CameraHelper.Facing.FRONT

    /**
     * Swaps the capturer feeding the video source on pcExecutor and blocks the caller until that
     * finishes or three seconds pass. The result reflects only what completed within that wait.
     * The old camera is parked for stopScreenShare, and a helper and processing wrapper are set up
     * for the new capturer before it starts at the requested format.
     */
    private fun replaceVideoCapturer(newCapturer: VideoCapturer, isScreencast: Boolean, width: Int, height: Int, fps: Int): Boolean {
        val source = videoSource ?: return false
        val latch = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        pcExecutor.execute {
            try {
                stopCaptureInternal()
                // 保存原始摄像头实例
                val old = videoCapturer
                // Only the first switch away from the camera parks it, so nested calls keep the
                // original camera instead of parking something else.
                if (currentVideoSourceType == VideoSourceType.CAMERA && previousCameraCapturer == null && old != null) {
                    previousCameraCapturer = old
                } else if (currentVideoSourceType != VideoSourceType.CAMERA && old != null) {
                    // 屏幕共享时，之前的捕获器若是屏幕捕获器，清理掉
                    if (old != previousCameraCapturer) {
                        try { old.stopCapture() } catch (_: Exception) {}
                        try { old.dispose() } catch (_: Exception) {}
                    }
                }
                // Set before initialization so restartCapturer and stopCaptureInternal act on the
                // new capturer from here on.
                videoCapturer = newCapturer

                // 切换为屏幕共享时，重建 SurfaceTextureHelper
                if (isScreencast) {
                    // Screen capture gets a new helper, so the GL callbacks and bridge textures of
                    // the old one are released first.
                    releaseCaptureTextureResources()
                    try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
                    surfaceTextureHelper = null
                }
                // Also covers switching back from screen share after the helper was disposed
                // above.
                if (surfaceTextureHelper == null) {
                    surfaceTextureHelper = SurfaceTextureHelper.create(
                        "InteractiveCapture",
                        obtainOrCreateEglBase().eglBaseContext
                    )
                }

                // Wrap with frame interceptor
                val baseObserver = source.capturerObserver
                // A new wrapper is made on the source's own observer, so the swapped capturer's
                // frames still go through processCaptureVideoFrame.
                capturerObserver = ProcessingCapturerObserver(baseObserver, buildCaptureFrameInterceptor())
                newCapturer.initialize(surfaceTextureHelper, appContext, capturerObserver)
                // Releasing cleared the recorded targets, so refreshing here tells every current
                // processor and observer about the new helper's context.
                refreshCaptureGlCallbacks()
                currentVideoWidth = width
                currentVideoHeight = height
                currentVideoFps = fps
                // 显式更新内容类型
                source.setIsScreencast(isScreencast)
                // 切换输出分辨率
                source.adaptOutputFormat(width, height, fps)
                // The rate and size applied above are the ones the capturer now starts with, so
                // the source and capturer agree.
                newCapturer.startCapture(width, height, fps)
                isCapturing = true
                ok.set(true)
                // Update preview mirror
                mainHandler.post {
                    localRenderTarget?.setMirror(shouldMirrorPreview())
                }
            } catch (e: Exception) {
                Log.e(TAG, "replaceVideoCapturer failed: ${e.message}")
                ok.set(false)
            } finally {
                latch.countDown()
            }
        }
        try { latch.await(3, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        return ok.get()
    }

    /**
     * A new controller starts with the combined local audio flag, so the publisher it creates
     * honours mutes set before the group session existed.
     */
    private fun ensureGroupSession(): GroupSessionController {
        return groupSession ?: GroupSessionController().also { controller ->
            val enabled = audioModuleEnabled && localAudioEnabled && publishLocalAudio
            controller.setLocalAudioEnabled(enabled)
            groupSession = controller
        }
    }

    /**
     * Camera errors, disconnects and freezes all lead to a capture restart on pcExecutor; opening,
     * first-frame and close events are ignored.
     */
    private fun cameraEventsHandler(): CameraVideoCapturer.CameraEventsHandler =
        object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String?) {
                Log.e(TAG, "Camera error: $errorDescription")
                restartCapturer("error:${errorDescription ?: "unknown"}")
            }

            override fun onCameraDisconnected() {
                Log.w(TAG, "Camera disconnected")
                restartCapturer("disconnected")
            }

            override fun onCameraFreezed(errorDescription: String?) {
                Log.w(TAG, "Camera freezed: $errorDescription")
                restartCapturer("freezed")
            }

            override fun onCameraOpening(cameraName: String?) {
                // no-op
            }

            override fun onFirstFrameAvailable() {
                // no-op
            }

            override fun onCameraClosed() {
                // no-op
            }
        }

    /**
     * Restarts the current capturer only when it is a camera capturer, so screen capture is never
     * restarted here. It uses the current size and rate, and isCapturing records whether the
     * restart worked.
     */
    private fun restartCapturer(reason: String) {
        pcExecutor.execute {
            val capturer = videoCapturer as? CameraVideoCapturer ?: return@execute
            try {
                capturer.stopCapture()
            } catch (_: Exception) {
            }
            try {
                capturer.startCapture(currentVideoWidth, currentVideoHeight, currentVideoFps)
                isCapturing = true
                SdkLog.i(TAG, "Camera restarted after $reason")
            } catch (e: Exception) {
                isCapturing = false
                Log.e(TAG, "Failed to restart camera after $reason: ${e.message}")
            }
        }
    }

    /**
     * Connected carries the number of users including the local one, and Failed carries a reason
     * such as ice_failed or the signaling error text.
     */
    sealed class CallState {
        object Idle : CallState()
        object Connecting : CallState()
        data class Connected(val participantCount: Int) : CallState()
        object Disconnecting : CallState()
        data class Failed(val reason: String) : CallState()
    }

    /**
     * Maps the codec setting to its rtpmap name and returns a description of the same type with
     * that codec listed first.
     */
    internal fun prioritizeVideoCodec(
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

    /**
     * Moves the preferred codec and its RTX payloads to the front of the first m=video line. For
     * example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103", with 96 VP8, 97 RTX for 96, 102 H264
     * and 103 RTX for 102, becomes "... 102 103 96 97" when H264 is preferred. Lines must be
     * separated by CRLF; otherwise no m=video line is found and the SDP is returned unchanged.
     */
    private fun prioritizeVideoCodec(sdp: String, preferredCodec: String): String {
        if (preferredCodec.isBlank()) return sdp
        val lines = sdp.split("\r\n").toMutableList()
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
        // If the SDP does not offer the codec at all, nothing changes.
        if (preferredPts.isEmpty()) return sdp

        // Identify rtx pts whose apt refers to preferred pts
        for (line in lines) {
            // An fmtp line with apt= names the payload its RTX stream repairs, so RTX for a
            // preferred payload is moved along with it.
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
        // The first three fields are media, port and protocol; with no payload types after them
        // there is nothing to reorder.
        if (parts.size <= 3) return sdp
        val prefix = parts.subList(0, 3)
        val payloads = parts.drop(3)
        val reordered = mutableListOf<String>()
        // Preferred payloads keep their original relative order, followed by all others in theirs.
        for (pt in payloads) if (preferredPts.contains(pt) && !reordered.contains(pt)) reordered.add(pt)
        for (pt in payloads) if (!reordered.contains(pt)) reordered.add(pt)
        lines[mLineIndex] = (prefix + reordered).joinToString(" ")
        return lines.joinToString("\r\n")
    }

    /**
     * Data class equality lets refreshCaptureGlCallbacks skip the update when the same processors
     * and observers are set again.
     */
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
        previous?.processors?.forEach { runCatching { it.onGlContextDestroyed() } }
        previous?.observers?.forEach { runCatching { it.onGlContextDestroyed() } }
        current?.processors?.forEach { runCatching { it.onGlContextCreated() } }
        current?.observers?.forEach { runCatching { it.onGlContextCreated() } }
    }

    private val VideoFrameObserver.captureFormatName: String
        get() = config.preferredFormat.name

    private val VideoFrameObserver.renderFormatName: String
        get() = config.preferredFormat.name

    private val VideoFrame.interceptForCapture: VideoFrame?
        get() {
            return processCaptureVideoFrame(this)
        }

    private val Byte.hex: String
        get() = "%02x".format(this)

    private fun selectCameraByFacing(
            deviceNames: Array<String>,
            enumerator: CameraEnumerator,
            eventsHandler: CameraVideoCapturer.CameraEventsHandler,
            desired: CameraHelper.Facing
    ): CameraVideoCapturer? {
        val target =
                deviceNames.firstOrNull { name ->
                    when (desired) {
                        CameraHelper.Facing.FRONT -> enumerator.isFrontFacing(name)
                        CameraHelper.Facing.BACK -> enumerator.isBackFacing(name)
                    }
                }
        return target?.let { enumerator.createCapturer(it, eventsHandler) }
    }

    /**
     * Every call in this interface is posted to the main thread. The state, join, leave,
     * local-ready and error callbacks must be implemented, while the rest default to doing
     * nothing.
     */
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

    /**
     * Runs the group mode: one WHIP publisher for local media, created once a publish URL and a
     * local target exist, and one WHEP player per remote participant, created once that
     * participant has a play URL and a bound target. Its init creates the shared EGL base.
     */
    private inner class GroupSessionController {
        /**
         * Holds one remote participant's info, render target and WHEP player, plus its own audio
         * and video switches, which startIfPossible combines with the global mute rules.
         */
        private inner class GroupRemoteParticipant(
            var info: InteractiveSignalingClient.ParticipantInfo
        ) {
            private var target: RtcRenderTarget? = null
            private var whepClient: WhepClient? = null
            @Volatile private var videoEnabled: Boolean = true
            @Volatile private var audioEnabled: Boolean = true

            /**
             * Binding prepares the target without mirroring and starts playback if a play URL is
             * already known.
             */
            fun bindTarget(target: RtcRenderTarget) {
                this.target = target
                prepareRenderTarget(target, mirror = false)
                startIfPossible()
            }

            /**
             * Only the target currently bound can be unbound, so detaching a stale target does not
             * stop playback on a newer one.
             */
            fun unbindTarget(target: RtcRenderTarget) {
                if (this.target === target) {
                    whepClient?.stop()
                    whepClient = null
                    this.target = null
                }
            }

            /**
             * Needs a play URL and a bound target. When both audio and video are off, the player
             * is kept but muted and no player is created. A player on the same URL is only
             * updated, and one on a different URL is stopped and replaced. For example, a new
             * playUrl from AUTH_OK replaces the player.
             */
            fun startIfPossible() {
                val playUrl = info.playUrl ?: return
                val target = target ?: return
                // Shows video only when neither the global switch, the outer per-peer mute nor
                // this participant's own flag turns it off.
                val renderVideo = shouldRenderRemote(info.userId) && videoEnabled
                val playAudio = shouldPlayRemoteAudio(info.userId) && audioEnabled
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
                        coroutineScope = scope,
                        renderTarget = target,
                        sharedEglContext = eglBase?.eglBaseContext
                    ).also { created ->
                        created.setSCPlayerStateListener { state, message ->
                            when (state) {
                                // Stats ticks arrive as Playing with the message "stats" and are
                                // not state changes.
                                SCPlayerState.SCPlayerStatePlaying -> {
                                    when (message) {
                                        "stats" -> Unit
                                        else -> notifyRemoteState(info.userId, RemoteState.CONNECTED, 0, message ?: "playing")
                                    }
                                }
                                // Failed and Stopped both report the participant as LOST with code
                                // 2.
                                SCPlayerState.SCPlayerStateFailed,
                                SCPlayerState.SCPlayerStateStoppedOrEnded -> notifyRemoteState(info.userId, RemoteState.LOST, 2, message ?: "failed")
                                SCPlayerState.SCPlayerStateConnecting -> {
                                    val text = message ?: "connecting"
                                    // A connecting message that mentions ICE connected is reported
                                    // as CONNECTED before playback starts.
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
                val options = WhepConfig()
                // Zero means no idle timeout has been sent by the server yet, so the player keeps
                // its own default.
                if (whipIdleTimeoutMs > 0L) {
                    client.setIdleTimeoutMs(whipIdleTimeoutMs)
                }
                client.setVideoEnabled(renderVideo)
                client.setAudioEnabled(playAudio)
                client.play(playUrl, options)
                whepClient = client
            }

            /**
             * The flag is stored and applied straight away, then startIfPossible creates or mutes
             * the player as the new combination requires.
             */
            fun setVideoEnabled(enable: Boolean) {
                videoEnabled = enable
                whepClient?.setVideoEnabled(enable)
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
        /**
         * Keyed by user id; the local user is never added.
         */
        private val remoteParticipants = ConcurrentHashMap<String, GroupRemoteParticipant>()
        private var publishUrl: String? = null
        private var whipClient: WhipClient? = null
        /**
         * Zero until AUTH_OK or JOIN_OK supplies a positive idle timeout, which is then pushed to
         * the publisher.
         */
        private var whipIdleTimeoutMs: Long = 0L
        /**
         * The previous uplink sample, used to fill fields missing from the next stats report.
         */
        private var lastWhipUplink: RtcStatsCollector.DirectionStats? = null
        /**
         * The combined local audio flag from the outer client, set by setLocalAudioEnabled.
         */
        private var localAudioEnabled = true
        /**
         * The group publisher's camera facing, updated only after a switch succeeds and used when
         * building a new stream config.
         */
        @Volatile private var currentCameraFacing: CameraHelper.Facing = config.cameraFacing

        init {
            // Create the shared EGL context up front
            obtainOrCreateEglBase()
        }

        /**
         * A new non-blank publish URL stops the old publisher, keeping its preview, before
         * publishing to the new one; the same URL only refreshes the publisher's flags. Listed
         * participants are added or updated, and a positive idle timeout is applied.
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
         * An existing publisher is updated in place: capture and sending flags, idle timeout and
         * processing. Otherwise a new one needs the publish URL and the local target. It starts
         * audio-only if video is off at that moment, and its state listener turns publishing
         * events into self stream states and stats before publishing begins.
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
            val client = WhipClient(
                appContext,
                scope,
                target,
                sharedContext,
                streamCfg.copy(isAudioOnly = !shouldSendVideo)
            ).also { syncCaptureVideoProcessing(it) }
            client.setAudioSendingEnabled(shouldSendAudio)
            client.setVideoCaptureEnabled(shouldSendVideo)
            client.setVideoSendingEnabled(shouldSendVideo)
            client.setIdleTimeoutMs(whipIdleTimeoutMs)
            // Publishing with the message "stats" and extras carries uplink stats; any other
            // Publishing is reported as CONNECTED.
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
            whipClient = client
            client.publishWithUrl(url)
        }

        /**
         * The raw processor and observer lists are passed on unfiltered; the WHIP client applies
         * them itself.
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

        fun setLocalAudioEnabled(enable: Boolean) {
            localAudioEnabled = enable
            refreshPublishingState()
        }

        /**
         * Makes sure a publisher exists first, so sharing can begin even if video was off. A
         * successful start sets local video on.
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
         * Without a publisher there is no share to stop, so it reports success.
         */
        fun stopScreenShare(): Boolean {
            val client = whipClient ?: return true
            val stopped = client.stopScreenCapture()
            if (stopped) {
                localVideoEnabled = true
            }
            return stopped
        }

        private fun pausePublishing() {
            whipClient?.stop()
            whipClient = null
        }

        /**
         * Used on fatal signaling errors. It stops publishing and every player but keeps the
         * controller, unlike the outer cleanup, which discards it.
         */
        fun terminateAll(reason: String) {
            Log.w(TAG, "Terminate group session: $reason")
            pausePublishing()
            remoteParticipants.values.forEach { it.dispose() }
            remoteParticipants.clear()
        }

        fun participantCount(): Int = remoteParticipants.size

        /**
         * The facing is updated only from the success callback, and switch errors are ignored.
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

        /**
         * The local user is ignored. A new participant is announced, and its player waits for a
         * target to be attached. A known participant gets the new info, and playback is re-checked
         * on the main thread in case the URL changed.
         */
        fun addOrUpdateParticipant(info: InteractiveSignalingClient.ParticipantInfo) {
            if (info.userId == config.selfUserId) return
            val participant = remoteParticipants[info.userId]
            if (participant == null) {
                val created = GroupRemoteParticipant(info)
                remoteParticipants[info.userId] = created
                mainHandler.post { listener.onRemoteParticipantJoined(info.userId) }
            } else {
                participant.info = info
                mainHandler.post { participant.startIfPossible() }
            }
        }

        /**
         * The player is stopped before the app hears of the departure, so its target can be
         * released safely from that callback.
         */
        fun removeParticipant(userId: String, code: Int = 0) {
            if (userId == config.selfUserId) return
            remoteParticipants.remove(userId)?.dispose()
            mainHandler.post { listener.onRemoteParticipantLeft(userId, code) }
        }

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

        fun setAllRemoteVideoEnabled(enable: Boolean) {
            remoteParticipants.values.forEach { it.setVideoEnabled(enable) }
        }

        fun setAllRemoteAudioEnabled(enable: Boolean) {
            remoteParticipants.values.forEach { it.setAudioEnabled(enable) }
        }

        fun dispose() {
            pausePublishing()
            remoteParticipants.values.forEach { it.dispose() }
            remoteParticipants.clear()
        }

        /**
         * The host comes from the publish URL, or "localhost" when the URL cannot be parsed.
         * Negative bitrate bounds become 100 and 400 kbps. The stream name joins call and user id,
         * for example "room1_u7", and the size, rate and facing are the current capture values.
         */
        private fun buildStreamConfig(url: String): StreamConfig {
            val host = runCatching { URI(url).host }.getOrNull() ?: "localhost"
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
                minVideoBitrateKbps = minBitrate,
                maxVideoBitrateKbps = maxBitrate,
                facing = if (currentCameraFacing == CameraHelper.Facing.FRONT) "front" else "back",
                host = host,
                appName = config.callId,
                streamName = "${config.callId}_${config.selfUserId}",
                isAudioOnly = !localVideoEnabled
            )
        }

        /**
         * Each uplink field takes the report's positive value, then the previous sample's, then
         * the configured size or rate, or 0 for bitrates. For example, an fps of 0 after a sample
         * of 24 keeps 24. Downlink is left empty, and the snapshot is reported under the local
         * user id.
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
                    rttMs = (extras["rtt_ms"] as? Number)?.toDouble()
                )
            handlePeerStats(config.selfUserId, snapshot)
        }
    }

    /**
     * The processor sits in the texture slot or the CPU slot, never both, as
     * rebuildCaptureVideoProcessingPipeline fills them.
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
     * Logs successes only; create and set failures are also sent to the app through notifyError.
     */
    open class SdpAdapter(
        private val client: InteractiveCallClient,
        private val tag: String,
    ) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {
            SdkLog.d(TAG, "$tag onCreateSuccess (${desc?.type})")
        }

        override fun onSetSuccess() {
            SdkLog.d(TAG, "$tag onSetSuccess")
        }

        override fun onCreateFailure(error: String?) {
            Log.e(TAG, "$tag onCreateFailure $error")
            client.notifyError("$tag failure: $error")
        }

        override fun onSetFailure(error: String?) {
            Log.e(TAG, "$tag onSetFailure $error")
            client.notifyError("$tag failure: $error")
        }
    }

    /**
     * One remote user's PeerConnection in one-to-one mode, built with unified plan and the ICE
     * servers known at creation. Local audio and video tracks are added under one stream id, with
     * bitrate bounds on the video sender, and a stats collector starts at once. It also keeps the
     * sinks connecting the remote video track to render targets.
     */
    internal inner class PeerHolder(
        val peerId: String
    ) : PeerConnection.Observer {

        /**
         * Throws when the factory is missing, for example before initialization or after cleanup,
         * so the caller's peer creation fails.
         */
        val peerConnection: PeerConnection = run {
            val rtcConfig =
                PeerConnection.RTCConfiguration(currentIceServers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    bundlePolicy = PeerConnection.BundlePolicy.BALANCED
                    tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
                }
            peerConnectionFactory
                ?.createPeerConnection(
                    rtcConfig,
                    this@PeerHolder
                )
                ?: throw IllegalStateException("Unable to create PeerConnection")
        }
        var remoteVideoTrack: VideoTrack? = null
        var remoteAudioTrack: AudioTrack? = null
        private var remoteRenderingEnabled: Boolean = true
        private var statsCollector: RtcStatsCollector? = null
        /**
         * Keyed by target id so the exact sink object that was added can be removed later.
         */
        private val targetSinkMap = mutableMapOf<String, VideoSink>()

        /**
         * Lets repeated reports of the same connection state be ignored, so ICE restarts are not
         * scheduled twice.
         */
        private var lastPeerConnectionState: PeerConnection.PeerConnectionState? = null

        /**
         * Runs after the property initializers above, so the PeerConnection already exists when
         * tracks are added.
         */
        init {
            localVideoTrack?.let { track ->
                val sender =
                    peerConnection.addTrack(
                        track,
                        listOf("stream-${config.selfUserId}")
                    )
                applyBitrateToSender(sender)
            }
            localAudioTrack?.let { track ->
                peerConnection.addTrack(
                    track,
                    listOf("stream-${config.selfUserId}")
                )
            }
            startStatsCollector()
        }

        /**
         * Reuses the sink made earlier for this target, and adds it only while rendering is
         * allowed.
         */
        fun attachTarget(target: RtcRenderTarget) {
            prepareRenderTarget(target, mirror = false)
            if (remoteRenderingEnabled) {
                val sink = targetSinkMap.getOrPut(target.targetId) { InterceptingVideoSink(target.videoSink, peerId) }
                remoteVideoTrack?.addSink(sink)
            }
        }

        fun detachTarget(target: RtcRenderTarget) {
            val sink = targetSinkMap.remove(target.targetId)
            if (sink != null) {
                remoteVideoTrack?.removeSink(sink)
            }
        }

        /**
         * Uses the target registered on the outer client for this peer, if any. Disabling removes
         * the sink but keeps it in the map, so enabling again re-adds the same sink.
         */
        fun setRemoteRenderingEnabled(enabled: Boolean) {
            remoteRenderingEnabled = enabled
            val target = remoteRenderTargets[peerId] ?: return
            if (enabled) {
                prepareRenderTarget(target, mirror = false)
                val sink = targetSinkMap[target.targetId]
                    ?: InterceptingVideoSink(target.videoSink, peerId).also {
                        targetSinkMap[target.targetId] = it
                    }
                remoteVideoTrack?.addSink(sink)
            } else {
                targetSinkMap[target.targetId]?.let {
                    remoteVideoTrack?.removeSink(it)
                }
            }
        }

        fun setRemoteAudioEnabled(enabled: Boolean) {
            remoteAudioTrack?.setEnabled(enabled)
        }

        /**
         * Removes render sinks and re-enables remote audio before closing the connection, then
         * stops stats. Errors from close are ignored so cleanup can continue.
         */
        fun dispose() {
            targetSinkMap.values.forEach {
                runCatching { remoteVideoTrack?.removeSink(it) }
            }
            targetSinkMap.clear()
            remoteAudioTrack?.setEnabled(true)
            try {
                peerConnection.close()
            } catch (e: Exception) {
            }
            remoteVideoTrack = null
            remoteAudioTrack = null
            statsCollector?.stop()
            statsCollector = null
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit

        /**
         * Sends each local candidate with the same three keys the incoming candidate handler
         * reads.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            val json =
                JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
            signalingClient?.sendIceCandidate(peerId, json)
        }

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(channel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<MediaStream>?) = Unit
        /**
         * A remote video track is connected to the registered target under the mute rules, and the
         * listener hears the peer joined with video on. A remote audio track starts muted or
         * unmuted per shouldPlayRemoteAudio, and the listener hears that state.
         */
        override fun onTrack(transceiver: RtpTransceiver?) {
            val track = transceiver?.receiver?.track()
            if (track is VideoTrack) {
                remoteVideoTrack = track
                setRemoteRenderingEnabled(shouldRenderRemote(peerId))
                mainHandler.post {
                    listener.onRemoteParticipantJoined(peerId)
                    listener.onRemoteVideoEnabled(peerId, true)
                    remoteRenderTargets[peerId]?.let { target ->
                        if (shouldRenderRemote(peerId)) {
                            attachTarget(target)
                        }
                    }
                }
            }
            if (track is AudioTrack) {
                remoteAudioTrack = track
                remoteAudioTrack?.setEnabled(shouldPlayRemoteAudio(peerId))
                mainHandler.post {
                    listener.onRemoteAudioEnabled(peerId, shouldPlayRemoteAudio(peerId))
                }
            }
        }

        /**
         * Repeated states are ignored. CONNECTED cancels the restart loop, whichever peer it
         * belongs to, and reports Connected. DISCONNECTED only reports reconnecting, leaving
         * recovery to the connection itself. FAILED starts the ICE restart loop.
         */
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            SdkLog.d(TAG, "PeerConnectionState $peerId -> $newState")
            if (newState == lastPeerConnectionState) {
                return
            }
            lastPeerConnectionState = newState
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    notifyRemoteState(peerId, RemoteState.CONNECTED, 0, "ice connected")
                    cancelIceRestart()
                    updateState(CallState.Connected(connectedCount()))
                }

                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    notifyRemoteState(peerId, RemoteState.RECONNECTING, 1, "ice disconnected")
                }

                PeerConnection.PeerConnectionState.FAILED -> {
                    notifyRemoteState(peerId, RemoteState.RECONNECTING, 1, "ice failed")
                    scheduleIceRestart(peerId)
                }

                else -> Unit
            }
        }

        /**
         * The connection is passed as a supplier, and every snapshot goes through handlePeerStats
         * to decide local versus remote reporting.
         */
        private fun startStatsCollector() {
            statsCollector =
                RtcStatsCollector(scope).also {
                    it.start(
                        { peerConnection },
                        object : RtcStatsCollector.Listener {
                            override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
                                handlePeerStats(peerId, report)
                            }
                        }
                    )
                }
        }
    }

    /**
     * Runs the render observers before the real sink, on the same thread, so an observer that
     * blocks delays display.
     */
    private inner class InterceptingVideoSink(
        private val target: VideoSink,
        private val peerId: String
    ) : VideoSink {
        override fun onFrame(frame: VideoFrame) {
            processRenderVideoFrame(frame, peerId)
            target.onFrame(frame)
        }
    }

    private data class RenderVideoObserverPipeline(
        val textureObservers: List<VideoFrameObserver> = emptyList(),
        val cpuObservers: List<VideoFrameObserver> = emptyList()
    ) {
        val isEmpty: Boolean
            get() = textureObservers.isEmpty() && cpuObservers.isEmpty()
    }

    /**
     * Sits between a capturer and the video source. Start and stop pass straight through, and
     * every frame goes through the interceptor first.
     */
    private class ProcessingCapturerObserver(
        private val delegate: CapturerObserver,
        private val interceptor: (VideoFrame) -> VideoFrame?
    ) : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            delegate.onCapturerStarted(success)
        }

        override fun onCapturerStopped() {
            delegate.onCapturerStopped()
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            // An interceptor that throws is treated like one that returned null, so the original
            // frame is still delivered.
            val processed = runCatching { interceptor(frame) }.getOrNull()
            if (processed == null || processed === frame) {
                delegate.onFrameCaptured(frame)
            } else {
                delegate.onFrameCaptured(processed)
                // A new frame from the interceptor is released once it has been handed on
                processed.release()
            }
        }
    }
}

/**
 * Gives null for a missing key or a JSON null, so callers can treat both as absent.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null
