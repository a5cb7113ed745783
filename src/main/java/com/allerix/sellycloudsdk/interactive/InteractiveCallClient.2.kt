package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.ReconnectErrorClassifier
import com.allerix.sellycloudsdk.SdkLog
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.interactive.InteractiveVideoEncoderConfig.DegradationPreference
import com.allerix.sellycloudsdk.interactive.InteractiveVideoEncoderConfig.MirrorMode
import com.allerix.sellycloudsdk.interactive.InteractiveVideoEncoderConfig.VideoCodecType
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class InteractiveCallClient(
    context: Context,
    private val config: InteractiveCallConfig,
    private val listener: Listener,
) {

    companion object {
        private const val TAG = "InteractiveCallClient"
    }


    private enum class VideoSourceType {
        CAMERA,
        SCREEN,
    }

    /**
     * The application context is kept, so the client holds no reference to the context it was
     * given.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * A single thread runs every setRemoteDescription and addIceCandidate call, so they reach each
     * PeerConnection in the order they were queued.
     */
    private val pcExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "InteractiveCall-PC").apply { priority = Thread.NORM_PRIORITY }
    }

    internal var signalingClient: InteractiveSignalingClient? = null
    private var signalingRole: String? = null
    @Volatile
    private var userInitiatedLeave = false
    private var currentCameraFacing: CameraHelper.Facing = config.cameraFacing


    private val remoteRenderTargets = ConcurrentHashMap<String, RtcRenderTarget>()
    private val peers = ConcurrentHashMap<String, PeerHolder>()
    private val state = AtomicBoolean(false)
    private var currentCallState: CallState = CallState.Idle

    private var currentToken: String? = config.authToken
    private var tokenExpiresAtSec: Long? = config.tokenExpiresAtSec
    private val tokenSecret: String? = config.tokenSecret
    private val tokenTtlSeconds: Long = config.tokenTtlSeconds

    private var currentIceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * This applies until JOIN_OK supplies idleTimeoutSeconds.
     */
    private var idleTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(30)
    private val iceRestartEscalationThreshold = 3
    private var localVideoEnabled: Boolean = true
    private var receiveAllRemoteVideo: Boolean = true
    private val mutedRemotePeers = LinkedHashSet<String>()
    private var remoteAudioEnabled: Boolean = true
    private val mutedRemoteAudioPeers = LinkedHashSet<String>()

    // Video configuration
    private var cameraVideoWidth = config.videoWidth
    private var cameraVideoHeight = config.videoHeight
    private var cameraVideoFps = config.videoFps
    private var currentVideoWidth = config.videoWidth
    private var currentVideoHeight = config.videoHeight
    private var currentVideoFps = config.videoFps
    internal var currentVideoCodec: VideoCodecType = VideoCodecType.H264
    private var currentMinBitrateKbps: Int = 100
    private var currentMaxBitrateKbps: Int = 400
    private var mirrorMode: MirrorMode = MirrorMode.AUTO
    private var audioRouteToSpeaker: Boolean = true
    private var groupSession: GroupSessionController? = null

    private var audioModuleEnabled: Boolean = true
    private var localAudioEnabled: Boolean = true
    private var publishLocalAudio: Boolean = true

    private var captureVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    private var effectiveCaptureVideoProcessingPipeline = CaptureVideoProcessingPipeline()
    private var renderVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    private var effectiveRenderVideoObserverPipeline = RenderVideoObserverPipeline()

    // Message send callbacks, keyed by message sequence number
    private val pendingMessageCallbacks = ConcurrentHashMap<Long, (Throwable?) -> Unit>()

    private var degradationPreference: DegradationPreference = DegradationPreference.MAINTAIN_FRAMERATE

    private var currentVideoSourceType: VideoSourceType = VideoSourceType.CAMERA

    /**
     * Used only for setRemoteDescription, so the create callbacks do nothing. The answer is
     * created only after the remote offer has been applied.
     */
    private inner class RemoteOfferObserver(
        private val peerId: String,
    ) : SdpObserver {
        override fun onSetSuccess() {
            createAnswer(peerId)
        }

        override fun onSetFailure(error: String?) {
            notifyError("设置远端Offer失败($peerId): $error")
        }

        override fun onCreateSuccess(p0: SessionDescription?) = Unit

        override fun onCreateFailure(error: String?) = Unit

    }

    private inner class RemoteAnswerObserver : SdpObserver {
        override fun onSetSuccess() {
            // The count reflects peers CONNECTED at the moment the answer is applied and may still
            // be 0 while ICE is in progress.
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

    private val signalingListener = object : InteractiveSignalingClient.Listener {
        override fun onSocketOpen() {
            SdkLog.d(TAG, "Signaling connected")
            // RTC-only: socket open is not treated as connected; wait for JOIN_OK/AUTH_OK
        }

        override fun onJoinOk(info: InteractiveSignalingClient.AuthOkPayload) {
            signalingRole = info.role
            if (info.callType == CallType.GROUP) {
                ensureGroupSession().updateAuthInfo(info)
            }
            // A server-provided expiry replaces the local one before the token is handed back to
            // the signaling client.
            info.tokenExpiresAtSec?.let { tokenExpiresAtSec = it }
            // The server value in seconds replaces the 30 s default, e.g. 45 becomes 45000 ms.
            info.idleTimeoutSeconds?.let { idleTimeoutMillis = TimeUnit.SECONDS.toMillis(it) }
            signalingClient?.updateAuthToken(currentToken, tokenExpiresAtSec)
            SdkLog.d(TAG, "JOIN_OK role=${info.role} callType=${info.callType}")

            // Send initial control state
            val audioEnabled = audioModuleEnabled && localAudioEnabled && publishLocalAudio
            sendControlUpdate(audioEnabled, localVideoEnabled)

            // Proactive renegotiation on reconnect: recreate and re-offer peers whose connection is dead.
            if (!isGroupCall() && signalingClient?.consumeReconnectJoinFlag() == true) {
                val peersSnapshot = peers.entries.toList()
                for ((peerId, holder) in peersSnapshot) {
                    val pcState = holder.peerConnection.connectionState()
                    if (pcState == PeerConnection.PeerConnectionState.FAILED ||
                        pcState == PeerConnection.PeerConnectionState.DISCONNECTED ||
                        pcState == PeerConnection.PeerConnectionState.CLOSED
                    ) {
                        holder.dispose()
                        peers.remove(peerId)
                        ensurePeer(peerId)
                        createOffer(peerId)
                    }
                }
            }

            updateState(CallState.Connected(connectedCount()))
        }

        override fun onAuthOk(info: InteractiveSignalingClient.AuthOkPayload) {
            // A null or blank role keeps the role already known.
            info.role?.takeIf { it.isNotBlank() }?.let { signalingRole = it }
            // Unlike JOIN_OK, group auth info is applied here only when the participant list is
            // non-empty.
            if (info.callType == CallType.GROUP && info.participants.isNotEmpty()) {
                ensureGroupSession().updateAuthInfo(info)
            }
            info.tokenExpiresAtSec?.let { tokenExpiresAtSec = it }
            signalingClient?.updateAuthToken(currentToken, tokenExpiresAtSec)
            SdkLog.d(TAG, "AUTH_OK: $info")
        }

        override fun onReady(
            role: String?,
            peerId: String?,
            turn: InteractiveSignalingClient.TurnCredentials?,
        ) {
            // Group calls do not use per-peer SDP or ICE here, so READY, OFFER, ANSWER and
            // CANDIDATE are ignored for them.
            if (isGroupCall()) return
            signalingRole = role ?: signalingRole
            if (turn != null) {
                updateIceServers(turn)
            }
            SdkLog.d(TAG, "READY role=$role peerId=$peerId turn=$turn")
            // In a one-to-one call the side told it is CALLEE creates the peer and sends the first
            // offer.
            if (config.callType == CallType.ONE_TO_ONE &&
                role.equals("CALLEE", ignoreCase = true) &&
                peerId != null
            ) {
                ensurePeer(peerId)
                createOffer(peerId)
            }
        }

        override fun onOffer(from: String, payload: org.json.JSONObject) {
            if (isGroupCall()) return
            // Skip if this is from self
            if (from == config.selfUserId) return

            var peer = peers[from]
            // Both sides offered at once: our pending local offer is discarded with its peer, and
            // the remote offer is applied to a fresh connection instead.
            if (peer != null && peer.peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                peer.dispose()
                peers.remove(from)
                peer = null
            }

            peer = peer ?: ensurePeer(from)

            // A payload without sdp is dropped, but the peer has already been created above.
            val sdp = payload.optStringOrNull("sdp") ?: return
            // The type defaults to "offer" when sdpType is absent.
            val typeStr = payload.optString("sdpType", "offer").lowercase()
            val description = SessionDescription(SessionDescription.Type.fromCanonicalForm(typeStr), sdp)
            pcExecutor.execute {
                peer.peerConnection.setRemoteDescription(RemoteOfferObserver(from), description)
            }
        }

        override fun onAnswer(from: String, payload: org.json.JSONObject) {
            if (isGroupCall()) return
            val peer = peers[from] ?: return
            val currentState = peer.peerConnection.signalingState()

            // In STABLE no local offer is outstanding, so an answer arriving now cannot be applied
            // and is treated as a repeat.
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

        override fun onIceCandidate(from: String, payload: org.json.JSONObject) {
            if (isGroupCall()) return
            val peer = peers[from] ?: return
            val candidateSdp = payload.optStringOrNull("candidate") ?: return
            // When absent, sdpMid defaults to "video" and the m-line index defaults to 0.
            val sdpMid = payload.optString("sdpMid", "video")
            val sdpMLineIndex = payload.optInt("sdpMLineIndex", 0)
            val candidate = IceCandidate(sdpMid, sdpMLineIndex, candidateSdp)
            pcExecutor.execute {
                peer.peerConnection.addIceCandidate(candidate)
            }
        }

        override fun onJoin(from: String, payload: org.json.JSONObject) {
            // Skip if this is from self
            if (from == config.selfUserId) return
            SdkLog.d(TAG, "JOIN from=$from")
            if (isGroupCall()) {
                val participant = parseParticipantPayload(from, payload) ?: return
                ensureGroupSession().addOrUpdateParticipant(participant)
                return
            }
            // A call configured as GROUP never builds one-to-one peers, even when the group branch
            // above was not taken.
            if (config.callType == CallType.GROUP) return
            val shouldInitiateOffer = shouldInitiateOffer(from)
            ensurePeer(from)
            if (shouldInitiateOffer) {
                createOffer(from)
            }
        }

        override fun onLeave(from: String, payload: org.json.JSONObject) {
            // Skip if this is from self
            if (from == config.selfUserId) return
            SdkLog.d(TAG, "LEAVE from=$from")
            if (isGroupCall()) {
                // The leaving user is read from the payload and falls back to the sender.
                val userId = payload.optString("userId", from)
                val reasonCode = mapLeaveReason(payload.optStringOrNull("reason"))
                ensureGroupSession().removeParticipant(userId, reasonCode)
                return
            }
            val reasonCode = mapLeaveReason(payload.optStringOrNull("reason"))
            removePeer(from, reasonCode)
        }

        override fun onMessage(from: String, message: String) {
            // Listener callbacks are always posted to the main thread.
            mainHandler.post { listener.onMessage(from, message) }
        }

        override fun onControl(from: String, payload: org.json.JSONObject) {
            // The key is checked first so that a missing field stays null, meaning "not reported",
            // rather than becoming false.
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


        override fun onMessageAck(seq: Long, payload: org.json.JSONObject) {
            // Removing the entry makes each callback run at most once. Acks for unknown sequence
            // numbers are ignored.
            pendingMessageCallbacks.remove(seq)?.let { callback ->
                mainHandler.post { callback(null) }
            }
        }

        override fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long) {
            handleTokenWillExpire(secondsRemaining, tokenExpiresAt)
            mainHandler.post { listener.onTokenWillExpire(secondsRemaining, tokenExpiresAt) }
        }

        override fun onTokenExpired(tokenExpiresAt: Long) {
            handleTokenExpired(tokenExpiresAt)
            mainHandler.post { listener.onTokenExpired(tokenExpiresAt) }
        }

        override fun onSignalError(code: String, message: String) {
            val errorType = ReconnectErrorClassifier.classify(code, message)

            // A FATAL error stops ICE restarts, ends group sessions and closes signaling before
            // the state becomes Failed. Every signal error, fatal or not, still reaches
            // notifyError.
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
            // Only a message starting with "Reconnect timeout" counts as final. Any other socket
            // error leaves the client in Disconnecting while it reconnects.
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

        override fun onSocketClosed(code: Int, reason: String?) {
            // Volatile because it is set by a local leave and read here on the socket's callback
            // thread. It keeps an intentional close from being reported as a drop.
            if (userInitiatedLeave) {
                SdkLog.d(TAG, "Signaling socket closed after local leave: code=$code reason=$reason")
                return
            }
            Log.w(TAG, "Signaling socket closed, reconnecting... code=$code reason=$reason")
            // Connection closed unexpectedly - update state
            updateState(CallState.Disconnecting)
        }
    }

}
