package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.WebRtcTextureFrameBridge
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraEnumerator
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Holds one call's signaling client, WebRTC factory, local capture tracks and renderers, and
 * PeerHolder entries keyed by string.
 */
class InteractiveCallClient(
    context: Context,
    private val config: InteractiveCallConfig,
    private val listener: Listener,
) {

    private enum class VideoSourceType {
        CAMERA,
        SCREEN,
    }

    /**
     * Keeps the application context, not the caller's, so a client that outlives an Activity does
     * not keep that Activity alive.
     */
    private val appContext: Context = context.applicationContext
    private val audioManager: AudioManager
    private val mainHandler: Handler
    private val scope: CoroutineScope
    private val pcExecutor: ExecutorService

    /**
     * Volatile makes a write from one thread visible to reads on others without taking a lock.
     */
    @Volatile
    private var userInitiatedLeave: Boolean = false

    private var signalingClient: InteractiveSignalingClient? = null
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
    private var currentCameraFacing: CameraHelper.Facing
    private var localRenderTarget: RtcRenderTarget? = null
    /**
     * ConcurrentHashMap lets threads add and remove entries while others iterate. It rejects null
     * keys and values, and a put for an existing key replaces the old target.
     */
    private val remoteRenderTargets: MutableMap<String, RtcRenderTarget> = ConcurrentHashMap()
    /**
     * Same concurrency rules as remoteRenderTargets: no null keys or values, and at most one
     * PeerHolder per key.
     */
    private val peers: MutableMap<String, PeerHolder> = ConcurrentHashMap()

    private val state: AtomicBoolean = AtomicBoolean(false)
    private var currentCallState: CallState = CallState.Idle
    private var currentToken: String? = null
    private var tokenExpiresAtSec: Long? = null
    private val tokenSecret: String?
    private val tokenTtlSeconds: Long
    private var tokenRefreshInFlight: Boolean = false
    private var currentIceServers: List<PeerConnection.IceServer> = emptyList()
    private var idleTimeoutMillis: Long

    // ICE restart bookkeeping
    private val iceRestartEscalationThreshold: Int
    private var iceRestartRunnable: Runnable? = null
    private var iceRestartDeadlineMs: Long = 0L
    private var iceRestartAttemptCount: Int = 0
    private var iceRestartPeerId: String? = null

    private var localVideoEnabled: Boolean
    private var receiveAllRemoteVideo: Boolean
    private val mutedRemotePeers: MutableSet<String>
    private var remoteAudioEnabled: Boolean
    private val mutedRemoteAudioPeers: MutableSet<String>
    private var isCapturing: Boolean = false

    private var cameraVideoWidth: Int
    private var cameraVideoHeight: Int
    private var cameraVideoFps: Int
    private var currentVideoWidth: Int
    private var currentVideoHeight: Int
    private var currentVideoFps: Int
    private var currentVideoCodec: InteractiveVideoEncoderConfig.VideoCodecType
    private var currentMinBitrateKbps: Int
    private var currentMaxBitrateKbps: Int
    private var mirrorMode: InteractiveVideoEncoderConfig.MirrorMode
    private var audioRouteToSpeaker: Boolean
    private var primaryStatsPeerId: String? = null
    private var groupSession: GroupSessionController? = null

    private var audioModuleEnabled: Boolean
    private var localAudioEnabled: Boolean
    private var publishLocalAudio: Boolean

    private var capturerObserver: CapturerObserver? = null
    private var captureVideoProcessor: VideoProcessor? = null
    private var captureVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    private var effectiveCaptureVideoProcessingPipeline: CaptureVideoProcessingPipeline
    private var renderVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    private var effectiveRenderVideoObserverPipeline: RenderVideoObserverPipeline
    private var captureGlCallbackTargets: CaptureGlCallbackTargets? = null
    private var captureTextureFrameBridge: WebRtcTextureFrameBridge? = null

    /**
     * Failure callbacks keyed by a Long. ConcurrentHashMap lets one thread register a callback
     * while another removes or runs it, and it never stores a null callback.
     */
    private val pendingMessageCallbacks: ConcurrentHashMap<Long, (Throwable) -> Unit> = ConcurrentHashMap()

    private var degradationPreference: InteractiveVideoEncoderConfig.DegradationPreference
    /**
     * Starts as CAMERA and changes only through assignment, so the camera is the default video
     * source.
     */
    private var currentVideoSourceType: VideoSourceType = VideoSourceType.CAMERA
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

}
