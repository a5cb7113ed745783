package com.allerix.sellycloudsdk

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.allerix.sellycloudsdk.live.api.LiveReconnectPolicy
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.render.SurfaceViewRtcTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.pedro.encoder.input.video.CameraHelper
import java.io.BufferedReader
import java.io.EOFException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpCapabilities
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SellyBaselineVideoEncoderFactory
import org.webrtc.SellyXorFrameCrypto
import org.webrtc.SessionDescription
import org.webrtc.SimulcastVideoEncoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoCapturer
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// WHIP publisher: runs the publish flow on the IO dispatcher, prepares the WebRTC factory,
// capture pipeline and tracks, negotiates the connection, and reports failures on the main dispatcher.
class WhipClient(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val localPreviewTarget: RtcRenderTarget? = null,
    private val sharedEglContext: EglBase.Context? = null,
    private val streamConfig: StreamConfig,
    private var liveReconnectPolicy: LiveReconnectPolicy? = null,
) {
    companion object {
        private const val TAG = "WhipClient"
        /**
         * Kept in the companion, so it is shared by every instance: once any client has
         * initialized WebRTC, later publish() or startPreview() calls on any client skip
         * PeerConnectionFactory.initialize.
         */
        private var isWebRtcInitialized = false
        /**
         * Fixed ids for the local audio and video tracks; the video id string is also passed
         * literally as the stream id when the video transceiver is added.
         */
        private const val AUDIO_TRACK_ID = "ARDAMSa0"
        private const val VIDEO_TRACK_ID = "ARDAMSv0"
        /** Number of consecutive ICE reconnection failures before escalating to full PeerConnection rebuild. */
        private const val ICE_RESTART_ESCALATION_THRESHOLD = 3
        /** Maximum number of PeerConnection rebuild attempts before giving up. */
        private const val MAX_PC_REBUILD_ATTEMPTS = 5
        /** Grace period before DISCONNECTED is promoted into a recovery flow. */
        private const val DISCONNECTED_RECOVERY_GRACE_MS = 2500L

        // ======== H264 Baseline 能力对齐 ========
        // 关闭 WebRTC 的 H264HighProfile field trial。
        private const val H264_HIGH_PROFILE_FIELD_TRIAL = "WebRTC-H264HighProfile/Disabled/"

        // 默认 fmtp 使用 Baseline 能力面，避免依赖 High Profile field trial。
        private const val H264_BASELINE_PROFILE_LEVEL_ID = "42e01f" // Baseline(66) + Level 3.1

        // ======== 加密密钥格式校验 ========
        private val HEX_KEY_REGEX = Regex("^[0-9a-fA-F]+$")

        // ======== 音频处理常量 ========
        private const val AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation"
        /**
         * Each of these keys is added as a mandatory constraint with the value true only when the
         * matching WhipConfig flag is set; with a flag off the key is left out rather than set to
         * false.
         */
        private const val AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl"
        private const val AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter"
        private const val AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression"
    }

    // ======== 配置（SDK 内部从 StreamConfig 转换而来）========
    private val config: WhipConfig get() = WhipConfig(streamConfig)

    // ======== 调试开关（测试用） ========
    private var enableSimulcastForTest: Boolean = false
    /**
     * Set by publishWithUrl; when non-blank it replaces the URL built from the config, and
     * rebuildPeerConnectionKeepCapture falls back to it when lastWhipUrl is blank. It stays set
     * after stop(), so a later plain publish() still targets it.
     */
    @Volatile
    private var overridePublishUrl: String? = null

    // ======== 统计信息收集器 ========
    private var statsCollector: RtcStatsCollector? = null

    // ======== 生命周期状态监听 ========
    private var liveStateListener: LiveStateListener? = null

    // ======== WebRTC 核心组件 ========
    private var eglBase: EglBase? = null
    /**
     * Created lazily by publish() or startPreview() and released only in cleanup(); a
     * PeerConnection rebuild keeps the same factory.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * Replaced on each rebuild; connection callbacks and the stats collector read this field
     * rather than a captured reference, so they act on whichever connection is current.
     */
    private var peerConnection: PeerConnection? = null
    /**
     * The capturer feeding videoSource, which may be a camera, bitmap or screen capturer.
     * switchCamera, restartCameraCapture and the first-frame watchdog only act when it is a
     * CameraVideoCapturer.
     */
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Texture thread the capturer delivers frames on; its handler is also the thread where
     * processor and observer GL callbacks run.
     */
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * The intercepting observer most recently handed to a capturer; restartCameraCapture reuses it
     * so a recreated camera keeps the rotation and processing path.
     */
    private var activeCapturerObserver: CapturerObserver? = null

    // ======== 媒体发送 ========
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null
    /**
     * Frame encryptors attached to the current senders; replaced on each attachTracksAndConfigure
     * and disposed in cleanup.
     */
    private var xorVideoCrypto: SellyXorFrameCrypto? = null
    private var xorAudioCrypto: SellyXorFrameCrypto? = null

    // ======== 采集控制 ========
    @Volatile private var audioEnabled: Boolean = true
    /**
     * Video reaches the encoder only when both captureVideoEnabled and sendVideoEnabled are true;
     * applyVideoSenderState combines them.
     */
    @Volatile private var captureVideoEnabled: Boolean = true
    @Volatile private var sendVideoEnabled: Boolean = true
    /**
     * Drives the audio track and sender encodings through applyAudioSenderState; cleanup resets it
     * to true.
     */
    @Volatile private var sendAudioEnabled: Boolean = true
    /**
     * True between startCapture and stopCapture on the current capturer, so setVideoCaptureEnabled
     * does not start or stop twice; the first-frame watchdog also falls back only while it is
     * true.
     */
    @Volatile private var isCaptureRunning = false
    /**
     * Set under publishLock in publish() and cleared on failure or stop; recovery loops, the
     * network listener and connection callbacks check it before acting.
     */
    @Volatile private var isPublishing = false
    /**
     * Set by stop() and stopPublishingKeepPreview() and cleared by publish(); while true, no
     * recovery loop starts or continues.
     */
    @Volatile private var userInitiatedStop = false

    // 记录最后一次推流的 WHIP URL
    @Volatile private var lastWhipUrl: String = ""
    /**
     * Guards only the check-and-set of isPublishing and the new session id in publish(), so two
     * concurrent calls cannot both pass the already-publishing check.
     */
    private val publishLock = Any()

    // ======== 视频处理/帧观察 ========
    @Volatile private var userVideoProcessor: VideoProcessor? = null
    /**
     * Dropped from the pipeline while a bitmap or screen source is active; see
     * resolveBeautyVideoProcessor.
     */
    @Volatile private var beautyVideoProcessor: VideoProcessor? = null
    /**
     * Immutable snapshot swapped by rebuildVideoProcessingPipeline and read once per frame by the
     * interceptor, so each frame sees one consistent set of processors and observers.
     */
    @Volatile private var effectiveVideoProcessingPipeline = VideoProcessingPipeline()
    @Volatile private var videoFrameObservers: List<VideoFrameObserver> = emptyList()
    /**
     * One-shot flags so each unsupported-frame warning is logged once per client instead of once
     * per frame.
     */
    @Volatile private var loggedUnsupportedTextureFrameSource = false
    @Volatile private var loggedUnsupportedTextureBufferImpl = false
    @Volatile private var loggedCpuStageOnTexturePath = false
    /**
     * Created on the first frame that needs the texture stage and released when the pipeline has
     * no GL targets left, on stopPreview or on cleanup.
     */
    private var textureFrameBridge: WebRtcTextureFrameBridge? = null
    /**
     * The processors and observers that last received onGlContextCreated; compared with the new
     * set so GL callbacks run only when the set actually changes.
     */
    private var videoProcessingGlCallbackTargets: VideoProcessingGlCallbackTargets? = null

    // ======== 本地预览 ========
    private val extraPreviewSinks = mutableSetOf<VideoSink>()
    /**
     * Render targets among the extra sinks, kept separately so applyPreviewTransform can set their
     * mirroring; a raw VideoSink has no entry here.
     */
    private val extraPreviewTargets = mutableMapOf<VideoSink, RtcRenderTarget>()

    // ======== 镜像控制 ========
    private var isPreviewHFlip = false
    private var isPreviewVFlip = false
    /**
     * For a camera that is not front-facing, isStreamHFlip also mirrors the local preview;
     * applyPreviewTransform combines the flags.
     */
    private var isStreamHFlip = false
    private var isStreamVFlip = false

    // ======== 默认镜像相关 ========
    private var isFrontCameraPreviewMirroredByDefault = true

    // ======== 旋转与方向 ========
    private var streamOrientation: StreamOrientation = streamConfig.orientation
    /**
     * Degrees added to the base frame rotation in resolveFrameRotation, modulo 360.
     */
    private var streamRotation = 0
    /**
     * Rotation of the first camera frame after a reset; null means the next camera frame will
     * record it.
     */
    @Volatile private var baseFrameRotation: Int? = null

    // ======== 推流参数 ========
    private var captureWidth = 1280
    /**
     * Defaults until a capture decision replaces them; restartCameraCapture, switchVideoCapturer
     * and setVideoCaptureEnabled start capture with these stored values.
     */
    private var captureHeight = 720
    private var captureFps = 30
    /**
     * Size and rate passed to adaptOutputFormat, forced even by evenSize; they stay 0 until
     * updateOutputFormat first runs.
     */
    private var outputWidth = 0
    private var outputHeight = 0
    private var outputFps = 0

    // ======== 位图采集（静态推流）========
    private var bitmapCapturer: BitmapVideoCapturer? = null
    /**
     * The active screen capturer, kept so stopScreenCapture can stop and dispose it after the
     * camera is back.
     */
    private var screenCapturer: VideoCapturer? = null
    /**
     * Camera capture size and fps saved on the first switch to a bitmap; restoreCameraVideoSource
     * restores and clears it. Only an empty slot is filled, so repeated bitmap switches do not
     * overwrite the camera values.
     */
    private var savedCaptureStateWhileBitmap: CaptureState? = null

    // ======== 备用相机采集器（用于快速切换）========
    private var previousCameraCapturer: VideoCapturer? = null

    // ======== 屏幕捕获状态 ========
    private var isScreenCapturerActive = false
    // ======== 重连与空闲超时 ========
    private var idleTimeoutMs: Long = 0L // 空闲超时（默认禁用）
    /**
     * Session counter. Every SDP and HTTP callback compares the id it captured with the current
     * one and returns on mismatch, so bumping it in stop, cleanup or a rebuild invalidates
     * everything still in flight.
     */
    private val publishSessionId = AtomicLong(0)
    /**
     * Makes register and unregister idempotent, since several failure paths and cleanup all
     * unregister.
     */
    @Volatile private var networkListenerRegistered = false
    /**
     * Read by the disconnected grace job after its delay to see whether the connection is still
     * DISCONNECTED or FAILED.
     */
    @Volatile private var lastPeerConnectionState: PeerConnection.PeerConnectionState? = null

    // ======== 相机状态 ========
    private var currentCameraName: String? = null
    /**
     * Cached by ensureCameraEnumerator; cleared when the Camera1 fallback is enabled and on
     * cleanup, so the next lookup builds the matching enumerator type.
     */
    private var cameraEnumerator: CameraEnumerator? = null
    /**
     * Once set it stays set for the life of the client; cleanup does not reset it.
     */
    private var forceCamera1Fallback = false
    /**
     * elapsedRealtime of the last Camera2 error, compared against a later disconnect to decide on
     * the Camera1 fallback.
     */
    private var lastCamera2ErrorAtMs = 0L
    /**
     * Set by onFirstFrameAvailable and cleared when a watchdog is armed.
     */
    @Volatile private var firstFrameReceived = false
    private val firstFrameTimeoutMs = 3_000L
    private val camera2FallbackWindowMs = 3_000L
    /**
     * Incremented by each watchdog start and by cancelFirstFrameWatchdog; a sleeping watchdog
     * whose id no longer matches returns without acting.
     */
    @Volatile private var firstFrameWatchdogId = 0
    /**
     * Set only after startPreview finishes setup; publish() reuses the preview capturer, source
     * and track only while it is true.
     */
    @Volatile private var isPreviewing = false
    /**
     * compareAndSet guard so two quick startPreview calls do not launch two setup jobs; reset in
     * the job's finally block.
     */
    private val previewStarting = AtomicBoolean(false)

    // ======== ICE 重连任务 ========
    private var iceRestartJob: Job? = null
    /**
     * The pending grace job started on DISCONNECTED; cleared when it completes or is cancelled.
     */
    private var disconnectedRecoveryJob: Job? = null
    /**
     * Incremented once per loop iteration; compared against the escalation threshold and the
     * attempt limit, and reported as attempt in reconnect extras.
     */
    private var iceRestartAttemptCount = 0
    /**
     * Initialized from the constructor policy and replaced by setLiveReconnectPolicy; 0 means no
     * window, in which case the deadline falls back to idleTimeoutMs if that is set.
     */
    private var recoveryWindowMs: Long = liveReconnectPolicy?.maxRecoveryWindowMs ?: 0L
    /**
     * Absolute wall-clock deadline for the current outage, 0 meaning none; set once per outage by
     * markRecoveryWindowStarted and cleared on CONNECTED, stop or cleanup.
     */
    private var iceRestartDeadlineMs = 0L
    /**
     * Wall-clock start of the current outage, used for elapsed_ms in reconnect extras; 0 while
     * connected.
     */
    private var recoveryStartedAtMs = 0L

    // 网络恢复时重启重连流程，网络丢失时进入重连状态
    private val networkListener = object : NetworkStateManager.NetworkStateListener {
        // Restarts recovery only when one is already in progress; with no ICE loop and no grace
        // job the connection is treated as healthy and nothing happens. The restart resets the
        // attempt count but keeps the outage deadline, so a network flap does not extend the total
        // recovery window.
        override fun onNetworkAvailable() {
            if (!shouldRetryOnNetworkRestore()) return
            if (isPublishing && !userInitiatedStop) {
                if (iceRestartJob == null && disconnectedRecoveryJob == null) return
                SdkLog.d(TAG, "Network available while publishing, restart reconnect loop")
                cancelDisconnectedRecovery()
                cancelIceRestartLoop()
                resetIceRestartState(false)
                startIceRestartLoop()
            }
        }

        // Starts the outage clock and reports Reconnecting without launching a loop; a loop starts
        // later from the PeerConnection state callbacks or from onNetworkAvailable.
        override fun onNetworkLost() {
            if (isPublishing && !userInitiatedStop) {
                markRecoveryWindowStarted()
                dispatchState(LiveState.Reconnecting, "network lost", reconnectExtras("network_lost"))
            }
        }
    }

    /**
     * Sets streamRotation from the configured orientation before any frame arrives.
     */
    init {
        updateStreamRotationForOrientation()
    }

    /**
     * 构造函数
     *
     * @param context Android 上下文
     * @param coroutineScope 协程作用域
     * @param localPreviewRenderer 本地预览渲染器（可选）
     */
    @Deprecated("Use the primary constructor with RtcRenderTarget instead.")
    constructor(
        context: Context,
        coroutineScope: CoroutineScope,
        localPreviewRenderer: SurfaceViewRenderer?,
        sharedEglContext: EglBase.Context? = null,
        streamConfig: StreamConfig,
        liveReconnectPolicy: LiveReconnectPolicy? = null,
    ) : this(
        context = context,
        coroutineScope = coroutineScope,
        localPreviewTarget = localPreviewRenderer?.let { SurfaceViewRtcTarget(it) },
        sharedEglContext = sharedEglContext,
        streamConfig = streamConfig,
        liveReconnectPolicy = liveReconnectPolicy,
    )
    /**
     * 设置生命周期状态监听。
     * @param listener 统一生命周期回调（含 RTC 状态）。
     */
    fun setLiveStateListener(listener: LiveStateListener?) {
        // The listener is called on whichever thread reports a change; see dispatchState.
        liveStateListener = listener
    }

    /**
     * Same as setAudioSendingEnabled, so it changes both the track enabled flag and the sender
     * encodings.
     */
    fun setAudioEnabled(enable: Boolean) {
        setAudioSendingEnabled(enable)
    }

    /**
     * 设置空闲超时时间（空闲检测）
     * @param timeoutMs 空闲超时阈值（毫秒），0 表示禁用
     */
    fun setIdleTimeoutMs(timeoutMs: Long?) {
        // null becomes 0, which disables it. It is only used as the fallback recovery deadline
        // when no recovery window is set, and cleanup resets it to 0.
        this.idleTimeoutMs = timeoutMs ?: 0L
    }

    /**
     * A new policy applies to the next iteration of a running loop for attempts, threshold and
     * backoff, but a deadline already set for the current outage stays as it was.
     */
    fun setLiveReconnectPolicy(policy: LiveReconnectPolicy?) {
        liveReconnectPolicy = policy
        recoveryWindowMs = policy?.maxRecoveryWindowMs ?: 0L
    }

    /**
     * Re-applies mirroring at once so the preview reflects the new default.
     */
    fun setFrontCameraPreviewMirroredByDefault(mirrored: Boolean) {
        isFrontCameraPreviewMirroredByDefault = mirrored
        applyPreviewTransform()
    }

    /**
     * Returns early when unchanged, keeping the recorded base rotation. Otherwise the next camera
     * frame records a new base and the output size is swapped to the new orientation.
     */
    fun setStreamOrientation(orientation: StreamOrientation) {
        if (streamOrientation == orientation) return
        streamOrientation = orientation
        updateStreamRotationForOrientation()
        applyOutputFormatForOrientation()
    }

    /**
     * Toggles between portrait and landscape through setStreamOrientation.
     */
    fun switchOrientation() {
        val next = if (streamOrientation == StreamOrientation.PORTRAIT) StreamOrientation.LANDSCAPE else StreamOrientation.PORTRAIT
        setStreamOrientation(next)
    }

    fun switchCamera(switchHandler: CameraVideoCapturer.CameraSwitchHandler) {
        // Only a camera source can switch; a bitmap or screen source reports an error.
        val capturer = videoCapturer as? CameraVideoCapturer
        if (capturer == null) {
            switchHandler.onCameraSwitchError("switchCamera: no camera capturer is running")
            return
        }
        // The wrapper updates local camera state before forwarding success; errors are forwarded
        // unchanged.
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The capturer picks the next camera itself, so its name is looked up by facing.
                val enumerator = cameraEnumerator
                currentCameraName = enumerator?.deviceNames?.firstOrNull { name ->
                    if (isFrontCamera) enumerator.isFrontFacing(name) else enumerator.isBackFacing(name)
                } ?: currentCameraName
                // Clearing the base rotation makes the first frame of the new camera record it
                // again, and the preview mirroring is re-evaluated for the new facing.
                updateStreamRotationForOrientation()
                applyPreviewTransform()
                switchHandler.onCameraSwitchDone(isFrontCamera)
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                switchHandler.onCameraSwitchError(errorDescription)
            }
        })
    }

    fun setPreviewHorizontalFlip(enabled: Boolean) {
        isPreviewHFlip = enabled
        applyPreviewTransform()
    }

    /**
     * Changing the stream flip only re-evaluates preview mirroring; applyPreviewTransform shows
     * how the flags combine.
     */
    fun setStreamHorizontalFlip(enabled: Boolean) {
        isStreamHFlip = enabled
        applyPreviewTransform()
    }

    fun setPreviewVerticalFlip(enabled: Boolean) {
        isPreviewVFlip = enabled
        applyPreviewTransform()
    }

    fun setStreamVerticalFlip(enabled: Boolean) {
        isStreamVFlip = enabled
        applyPreviewTransform()
    }

    // ======== 生命周期与恢复 ========

    private fun registerNetworkListenerIfNeeded() {
        // Idempotent, so publish() can call it on every start without adding the listener twice.
        if (networkListenerRegistered) return
        NetworkStateManager.getInstance().addNetworkStateListener(networkListener)
        networkListenerRegistered = true
    }

    private fun unregisterNetworkListenerIfNeeded() {
        if (!networkListenerRegistered) return
        NetworkStateManager.getInstance().removeNetworkStateListener(networkListener)
        networkListenerRegistered = false
    }

    /**
     * A negative window is treated as 0, meaning no window.
     */
    private fun effectiveRecoveryWindowMs(): Long = if (recoveryWindowMs > 0) recoveryWindowMs else 0L

    /**
     * Backoff cap: the policy value raised to at least 1000 ms, or 4000 ms without a policy.
     */
    private fun effectiveBackoffMaxDelayMs(): Long =
        liveReconnectPolicy?.backoffMaxDelayMs?.coerceAtLeast(1_000) ?: 4_000

    /**
     * Without a policy three ICE restarts run before rebuilds; a negative policy value becomes 0,
     * which makes every attempt a rebuild.
     */
    private fun effectiveEscalationThreshold(): Int =
        liveReconnectPolicy?.iceRestartEscalationThreshold?.coerceAtLeast(0) ?: ICE_RESTART_ESCALATION_THRESHOLD

    /**
     * Total loop iterations allowed, 8 without a policy; a policy value of 0 makes the first
     * iteration report Failed.
     */
    private fun effectiveMaxRecoveryAttempts(): Int =
        liveReconnectPolicy?.maxRecoveryAttempts?.coerceAtLeast(0) ?: 8

    /**
     * Without a policy, recovery is restarted when the network comes back.
     */
    private fun shouldRetryOnNetworkRestore(): Boolean = liveReconnectPolicy?.retryOnNetworkRestore ?: true

    /**
     * Both fields are written only while still 0, so repeated calls during one outage keep the
     * first start and deadline. Example: a 30000 ms window at now 1000 gives a deadline of 31000;
     * with no window and idleTimeoutMs 20000 it is 21000; with neither it stays 0 and only the
     * attempt limit ends recovery.
     */
    private fun markRecoveryWindowStarted(now: Long = System.currentTimeMillis()) {
        if (recoveryStartedAtMs == 0L) {
            recoveryStartedAtMs = now
        }
        if (iceRestartDeadlineMs == 0L) {
            iceRestartDeadlineMs = when {
                effectiveRecoveryWindowMs() > 0L -> now + effectiveRecoveryWindowMs()
                idleTimeoutMs > 0L -> now + idleTimeoutMs
                else -> 0L
            }
        }
    }

    /**
     * Makes sure an outage start and deadline exist, then returns the deadline, 0 meaning
     * unlimited.
     */
    private fun ensureIceRestartDeadline(): Long {
        markRecoveryWindowStarted()
        return iceRestartDeadlineMs
    }

    /**
     * With clearDeadline false only the attempt counter resets, keeping the outage start and
     * deadline for the restarted loop.
     */
    private fun resetIceRestartState(clearDeadline: Boolean) {
        if (clearDeadline) {
            iceRestartDeadlineMs = 0L
            recoveryStartedAtMs = 0L
        }
        iceRestartAttemptCount = 0
    }

    /**
     * null when no outage is being timed; a clock that moved backwards gives 0.
     */
    private fun recoveryElapsedMs(now: Long = System.currentTimeMillis()): Long? {
        return recoveryStartedAtMs.takeIf { it > 0L }?.let { (now - it).coerceAtLeast(0L) }
    }

    /**
     * attempt and elapsed_ms are left out when zero, so the first report of an outage carries only
     * protocol and phase.
     */
    private fun reconnectExtras(phase: String, attempt: Int = iceRestartAttemptCount): Map<String, Any> {
        return buildMap {
            put("protocol", "whip")
            put("phase", phase)
            if (attempt > 0) put("attempt", attempt)
            recoveryElapsedMs()?.takeIf { it > 0L }?.let { put("elapsed_ms", it) }
        }
    }

    /**
     * Increments and returns the new id; callers capture it before starting asynchronous work.
     */
    private fun nextPublishSessionId(): Long = publishSessionId.incrementAndGet()

    /**
     * True only while no newer session has been started or invalidated since sessionId was taken.
     */
    internal fun isPublishSessionValid(sessionId: Long): Boolean = publishSessionId.get() == sessionId

    // ======== 相机事件监听 ========

    private fun cameraEventsHandler(): CameraVideoCapturer.CameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraOpening(cameraName: String?) {}

        // Records the Camera2 error, which may force Camera1, before the restart is scheduled, so
        // the restart can recreate the capturer with the new enumerator.
        override fun onCameraError(errorDescription: String?) {
            Log.e(TAG, "Camera error: $errorDescription")
            markCamera2Error(errorDescription)
            scheduleCameraRestart("error:${errorDescription ?: "unknown"}")
        }

        // A disconnect shortly after a Camera2 error switches to Camera1 before the restart is
        // scheduled.
        override fun onCameraDisconnected() {
            Log.w(TAG, "Camera disconnected")
            maybeFallbackToCamera1AfterDisconnect()
            scheduleCameraRestart("disconnected")
        }

        override fun onCameraFreezed(errorDescription: String?) {
            Log.w(TAG, "Camera freezed: $errorDescription")
            markCamera2Error(errorDescription)
            scheduleCameraRestart("freezed")
        }

        // Read by the first-frame watchdog to decide whether Camera2 delivered anything in time.
        override fun onFirstFrameAvailable() {
            firstFrameReceived = true
        }

        override fun onCameraClosed() {}
    }

    /**
     * 统一的安全状态派发，防止监听器异常影响主流程。
     */
    internal fun dispatchState(state: LiveState, detail: String? = null, extras: Map<String, Any?>? = null) {
        // Called from IO coroutines, the main dispatcher and WebRTC observer threads, so the
        // listener runs on whichever thread reported the change.
        try {
            SdkLog.d(TAG, "WHIP State: $state, detail: $detail, extras=$extras")
            liveStateListener?.onLiveStateChanged(state, detail, extras)
        } catch (e: Exception) {
            Log.w(TAG, "LiveStateListener dispatch error: ${e.message}")
        }
    }

    /**
     * The restart runs in a new IO coroutine instead of on the camera callback's thread.
     */
    private fun scheduleCameraRestart(reason: String) {
        coroutineScope.launch(Dispatchers.IO) {
            restartCameraCapture(reason)
        }
    }

    /**
     * No-op while a grace job or a loop already exists. After 2500 ms it starts the ICE loop only
     * if the last state is still DISCONNECTED or FAILED; reaching CONNECTED in between cancels the
     * job.
     */
    private fun scheduleDisconnectedRecovery() {
        if (disconnectedRecoveryJob != null || iceRestartJob != null) return
        disconnectedRecoveryJob = coroutineScope.launch(Dispatchers.IO) {
            delay(DISCONNECTED_RECOVERY_GRACE_MS)
            if (!isActive || userInitiatedStop || !isPublishing) return@launch
            when (lastPeerConnectionState) {
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.FAILED -> {
                    SdkLog.d(TAG, "Disconnected grace expired, start reconnect loop early")
                    startIceRestartLoop()
                }
                else -> Unit
            }
        }.also { job ->
            job.invokeOnCompletion {
                // Clearing the field on completion lets the next DISCONNECTED schedule a fresh
                // grace job.
                disconnectedRecoveryJob = null
            }
        }
    }

    private fun cancelDisconnectedRecovery() {
        disconnectedRecoveryJob?.cancel()
        disconnectedRecoveryJob = null
    }

    /**
     * Exact complement of isCamera2Active: Camera1 is used when forced by fallback, preferred by
     * config, or Camera2 is unsupported.
     */
    private fun shouldUseCamera1(): Boolean =
        forceCamera1Fallback || config.preferCamera1 || !Camera2Enumerator.isSupported(context)

    private fun isCamera2Active(): Boolean =
        !forceCamera1Fallback && !config.preferCamera1 && Camera2Enumerator.isSupported(context)

    /**
     * Case-insensitive substring match on the error text; null or empty text never triggers a
     * fallback.
     */
    private fun shouldFallbackToCamera1(errorDescription: String?): Boolean {
        val msg = errorDescription?.lowercase().orEmpty()
        if (msg.isEmpty()) return false
        return msg.contains("function not implemented") ||
            msg.contains("camera_error") ||
            msg.contains("camera access") ||
            msg.contains("error clearing streaming request") ||
            msg.contains("cancelrequest") ||
            msg.contains("cancel request") ||
            msg.contains("createdefaultrequest")
    }

    /**
     * Every Camera2 error is timestamped even when its text does not match, so a disconnect within
     * the next 3000 ms can still trigger the fallback.
     */
    private fun markCamera2Error(errorDescription: String?) {
        if (!isCamera2Active() || forceCamera1Fallback) return
        lastCamera2ErrorAtMs = SystemClock.elapsedRealtime()
        if (shouldFallbackToCamera1(errorDescription)) {
            enableCamera1Fallback("camera2_error:${errorDescription ?: "unknown"}")
        }
    }

    /**
     * With no earlier error lastCamera2ErrorAtMs is 0, so deltaMs equals the time since boot,
     * which normally lies outside the window.
     */
    private fun maybeFallbackToCamera1AfterDisconnect() {
        if (!isCamera2Active() || forceCamera1Fallback) return
        val deltaMs = SystemClock.elapsedRealtime() - lastCamera2ErrorAtMs
        // A fallback happens only if the last Camera2 error came 0 to 3000 ms before this
        // disconnect. For example, an error at 10_000 and a disconnect at 11_200 give 1_200, which
        // is in the window.
        if (deltaMs !in 0..camera2FallbackWindowMs) return
        enableCamera1Fallback("disconnect_after_error")
    }

    /**
     * Clearing the enumerator and camera name makes the next createVideoCapturer or format lookup
     * build a Camera1 enumerator and pick a camera again.
     */
    private fun enableCamera1Fallback(reason: String) {
        if (forceCamera1Fallback) return
        forceCamera1Fallback = true
        // 重置枚举器和当前摄像头名称
        cameraEnumerator = null
        currentCameraName = null
        Log.w(TAG, "Camera2 fallback to Camera1: $reason")
    }

    /**
     * Only armed for Camera2 camera capture. Each call takes a new id; after 3000 ms the job falls
     * back to Camera1 and restarts only if its id is still current, no first frame arrived and
     * capture is running. Example: a restart at 0 arms id 4, another at 1000 arms id 5, and at
     * 3000 watchdog 4 sees id 5 and returns.
     */
    private fun scheduleFirstFrameWatchdog(reason: String) {
        if (!isCamera2Active() || forceCamera1Fallback) return
        if (videoCapturer !is CameraVideoCapturer) return
        firstFrameReceived = false
        val watchId = ++firstFrameWatchdogId
        coroutineScope.launch(Dispatchers.IO) {
            delay(firstFrameTimeoutMs)
            if (watchId != firstFrameWatchdogId) return@launch
            if (firstFrameReceived) return@launch
            if (isCamera2Active() && !forceCamera1Fallback && isCaptureRunning) {
                Log.w(TAG, "No first frame within ${firstFrameTimeoutMs}ms, fallback to Camera1")
                enableCamera1Fallback("no_first_frame:$reason")
                scheduleCameraRestart("no_first_frame")
            }
        }
    }

    /**
     * Both marking the frame as received and bumping the id make any pending watchdog return
     * without acting.
     */
    private fun cancelFirstFrameWatchdog() {
        firstFrameReceived = true
        firstFrameWatchdogId++
    }

    /**
     * Returns at once; the setup runs on the IO dispatcher. A second call while publishing reports
     * Failed instead of starting another session.
     */
    fun publish() {
        val sessionId: Long
        synchronized(publishLock) {
            if (isPublishing) {
                Log.w(TAG, "Already publishing")
                dispatchState(LiveState.Failed, "已在推流中", mapOf("protocol" to "whip"))
                return
            }
            // userInitiatedStop is cleared so recovery loops, which stop while it is true, can run
            // for this session.
            isPublishing = true
            userInitiatedStop = false
            sessionId = nextPublishSessionId()
        }
        // Registered on the caller's thread before setup; cleanup and the negotiation failure
        // paths unregister it.
        registerNetworkListenerIfNeeded()

        coroutineScope.launch(Dispatchers.IO) {
            try {
                dispatchState(LiveState.Idle, extras = mapOf("protocol" to "whip"))
                // A non-blank override URL wins over the built one; an empty result, for example
                // with no resolved proxy IP and no host, ends the attempt with Failed.
                val targetUrl = overridePublishUrl?.takeIf { it.isNotBlank() } ?: buildFinalWhipUrl()
                if (targetUrl.isEmpty()) {
                    Log.e(TAG, "WHIP target url is empty")
                    // Failure reports run on the main dispatcher; cleanup then releases whatever
                    // was built so far and bumps the session id.
                    withContext(Dispatchers.Main) { reportEmptyTargetUrl() }
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                dispatchState(LiveState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to targetUrl))
                // Stored for rebuildPeerConnectionKeepCapture, which prefers it over building the
                // URL again.
                lastWhipUrl = targetUrl
                SdkLog.d(TAG, "WHIP target url: $targetUrl")

                dispatchState(LiveState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to targetUrl))

                SdkLog.d(TAG, "Starting WHIP publish to: $targetUrl, cfg=${config}")

                // 1. 初始化WebRTC（进程内只初始化一次）
                if (!isWebRtcInitialized) {
                    // Only errors from WebRTC's internal logging reach the debug output.
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR)
                    try {
                        PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(context)
                                .setEnableInternalTracer(false)
                                .setFieldTrials(H264_HIGH_PROFILE_FIELD_TRIAL)
                                .createInitializationOptions()
                        )
                        isWebRtcInitialized = true

                        SdkLog.d(TAG, "WebRTC initialized successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to initialize WebRTC", e)
                        withContext(Dispatchers.Main) { reportDeviceInitFailure(e) }
                        cleanup()
                        isPublishing = false
                        return@launch
                    }
                }

                // 2. 创建EGL上下文
                if (eglBase == null) {
                    // With a shared context the EGL base is created against it, otherwise as a
                    // standalone context; an EGL base left from preview or addPreviewSink is
                    // reused.
                    eglBase = if (sharedEglContext != null) {
                        EglBase.create(sharedEglContext)
                    } else {
                        EglBase.create()
                    }
                }

                // 3. 创建PeerConnectionFactory
                if (peerConnectionFactory == null) {
                    val eglCtx = eglBase!!.eglBaseContext
                    // Skipped when preview already built it; the encoder factory choice depends on
                    // enableSimulcastForTest at the moment the factory is created.
                    peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(PeerConnectionFactory.Options())
                        .setVideoEncoderFactory(createVideoEncoderFactory(eglCtx))
                        .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglCtx))
                        .createPeerConnectionFactory()
                }

                // 4. 创建视频源和轨道
                // 如果已在预览中，复用预览时创建的 videoCapturer
                val vc = if (videoCapturer != null && isPreviewing) {
                    // The preview capturer is already initialized and running, so it is used as
                    // is.
                    SdkLog.d(TAG, "Reusing existing videoCapturer from preview")
                    videoCapturer
                } else {
                    // Without a running preview a new camera capturer is created and stored.
                    createVideoCapturer(cameraEventsHandler()).also {
                        videoCapturer = it
                    }
                }
                // vc is null when no camera matched the requested facing or capturer creation
                // threw.
                if (vc == null) {
                    val ex = IllegalStateException("Failed to create video capturer")
                    val message = ex.message ?: "Failed to create video capturer"
                    Log.e(TAG, message)
                    withContext(Dispatchers.Main) { reportMissingCapturer(ex) }
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                // With a preview running, its source, helper, track and sinks are already in
                // place, so only audio and the PeerConnection are built below.
                if (!isPreviewing) {
                    // 如果没有预览，新建 videoSource / surfaceTextureHelper 并初始化 capturer
                    videoSource = peerConnectionFactory!!.createVideoSource(vc.isScreencast)
                    // The helper is the capture thread; frames and GL callbacks run on its
                    // handler.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                    refreshVideoProcessingGlCallbacks()

                    videoSource?.let { source ->
                        surfaceTextureHelper?.let { helper ->
                            val upstream = source.capturerObserver
                            // The capturer feeds the intercepting observer, which applies rotation
                            // and processing before handing frames to the source's own observer.
                            val interceptingObserver = createCapturerObserver(upstream)
                            activeCapturerObserver = interceptingObserver
                            vc.initialize(helper, context, interceptingObserver)

                            // Picks a supported camera format close to the configured size and
                            // fps; see selectCaptureDecision for the rules and reasons.
                            val decision = resolveCaptureDecision(config.width, config.height, config.fps)
                            SdkLog.d(TAG, "Capture decision(publish/${decision.reason}): req=${config.width}x${config.height}@${config.fps} -> ${decision.width}x${decision.height}@${decision.fps}")

                            // Stores the chosen format so startCapture below opens the camera with
                            // it.
                            updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, reason = "publish/${decision.reason}")
                            // Output format follows the stream config and orientation, independent
                            // of the camera format chosen above.
                            updateOutputFormat("publish/${decision.reason}")

                            // With capture disabled the camera stays closed while the track is
                            // still created; setVideoCaptureEnabled(true) starts it later with the
                            // stored format.
                            if (captureVideoEnabled) {
                                vc.startCapture(captureWidth, captureHeight, captureFps)
                                isCaptureRunning = true
                                scheduleFirstFrameWatchdog("publish")
                                // Recomputes the processor snapshot and GL callback targets now
                                // that the helper exists.
                                rebuildVideoProcessingPipeline()
                            } else {
                                isCaptureRunning = false
                            }
                        }
                    }

                    // 创建本地视频轨道
                    videoTrack = peerConnectionFactory!!.createVideoTrack(VIDEO_TRACK_ID, videoSource)

                    // 如果外部提供了 localPreviewTarget，则添加 sink
                    try {
                        // A failure to attach the preview target is ignored so publishing
                        // continues without local preview.
                        localPreviewTarget?.let { target ->
                            videoTrack?.addSink(target.videoSink)
                        }
                    } catch (e: Exception) {
                        // ignore
                    }
                    // 附加所有额外的预览 sinks（如果存在）
                    try {
                        // Sinks added with addPreviewSink before the track existed are attached
                        // now.
                        if (extraPreviewSinks.isNotEmpty()) {
                            extraPreviewSinks.forEach { s ->
                                try { videoTrack?.addSink(s) } catch (_: Exception) {}
                            }
                        }
                    } catch (_: Exception) {}
                }

                // 5. 创建音频源和轨道
                createLocalAudioTrack()

                // 6. 创建 Publish PeerConnection
                peerConnection = createPeerConnectionObserverAware()

                // Creation returns null only when the factory is missing or the library refuses
                // the configuration.
                if (peerConnection == null) {
                    val ex = IllegalStateException("Failed to create peer connection")
                    val message = ex.message ?: "Failed to create peer connection"
                    Log.e(TAG, message)
                    withContext(Dispatchers.Main) { reportMissingPeerConnection(ex) }
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                // 7. 添加Track并开始WHIP协商
                peerConnection?.let { pc ->
                    attachTracksAndConfigure(pc)
                    // The first negotiation passes allowTransientRetry false, so a transient HTTP
                    // failure here ends the session as Failed instead of Reconnecting.
                    startWhipNegotiation(pc, targetUrl, sessionId, false)
                }

            } catch (e: Exception) {
                // Any exception during setup, such as capturer initialization or track creation,
                // ends here with Failed and full cleanup.
                Log.e(TAG, "Error in publish", e)
                withContext(Dispatchers.Main) { reportPublishError(e) }
                cleanup()
                isPublishing = false
            }
        }
    }

    private fun reportEmptyTargetUrl() = reportPublishFailure(IllegalStateException("WHIP target url is empty"))

    private fun reportDeviceInitFailure(e: Exception) = reportPublishFailure(e)

    private fun reportMissingCapturer(e: Exception) = reportPublishFailure(e)

    private fun reportMissingPeerConnection(e: Exception) = reportPublishFailure(e)

    private fun reportPublishError(e: Exception) = reportPublishFailure(e)

    /**
     * The listener gets the text from mapErrorToFriendlyMessage rather than the raw exception.
     */
    private fun reportPublishFailure(e: Exception) {
        dispatchState(
            LiveState.Failed,
            mapErrorToFriendlyMessage(e),
            mapOf("protocol" to "whip")
        )
    }

    /**
     * The URL is stored before publish() runs and stays set for later publishes and rebuilds.
     */
    fun publishWithUrl(url: String) {
        overridePublishUrl = url
        publish()
    }

    /**
     * No STUN or TURN server is configured, so ICE works only with local candidates and the
     * candidates in the WHIP answer.
     */
    private fun createPeerConnectionObserverAware(): PeerConnection? {
        val factory = peerConnectionFactory ?: return null
        val iceServers: List<PeerConnection.IceServer> = emptyList()
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified Plan is required for addTransceiver with a send-only direction; gathering
            // continues after the first round, and TCP candidates are allowed.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            enableCpuOveruseDetection = false
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            bundlePolicy = PeerConnection.BundlePolicy.BALANCED
        }
        return factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) { SdkLog.d(TAG, "Signaling: $state") }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            // Candidates are only logged, never sent to the server.
            override fun onIceCandidate(candidate: IceCandidate) { SdkLog.d(TAG, "ICE candidate: $candidate") }
            override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(dataChannel: DataChannel) {}
            override fun onRenegotiationNeeded() { SdkLog.d(TAG, "Renegotiation needed") }
            // Runs on a WebRTC thread; the last state is stored first so the grace job can read it
            // later.
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                SdkLog.d(TAG, "PC State: $newState")
                lastPeerConnectionState = newState
                when (newState) {
                    // Reaching CONNECTED ends any recovery in progress and clears the outage
                    // timers, so a later drop starts with a fresh window and attempt count.
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        cancelDisconnectedRecovery()
                        cancelIceRestartLoop()
                        resetIceRestartState(clearDeadline = true)
                        // Publishing is reported only while the session is still active, so a
                        // connection reached after stop is not announced.
                        if (isPublishing) dispatchState(LiveState.Publishing, extras = mapOf("protocol" to "whip"))
                        startStatsCollection()
                    }
                    // FAILED skips the grace delay and starts the loop at once; the grace job is
                    // cancelled first so startIceRestartLoop is not blocked by it.
                    PeerConnection.PeerConnectionState.FAILED -> {
                        cancelDisconnectedRecovery()
                        if (!userInitiatedStop && isPublishing) {
                            startIceRestartLoop()
                        }
                    }
                    // DISCONNECTED reports Reconnecting at once but waits the grace period before
                    // restarting, since the library can move back to CONNECTED by itself.
                    PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        if (isPublishing) {
                            markRecoveryWindowStarted()
                            dispatchState(
                                LiveState.Reconnecting,
                                "ice disconnected",
                                reconnectExtras("ice_disconnected")
                            )
                        }
                        stopStatsCollection()
                        if (!userInitiatedStop && isPublishing) {
                            scheduleDisconnectedRecovery()
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Adds a send-only video transceiver and the audio track, pins baseline H264, attaches
     * encryptors, re-applies the enable flags and mirroring, and sets encoding parameters. It runs
     * before createOffer, since the transceivers and codec preferences shape the offer.
     */
    private fun attachTracksAndConfigure(pc: PeerConnection) {
        SdkLog.d(TAG, "Adding tracks to PeerConnection - videoTrack: $videoTrack, audioTrack: $audioTrack")

        // 只有开启 simulcast 且有配置时才设置 encodings
        val simulcastEncodingsForUse: List<RtpParameters.Encoding>? = if (enableSimulcastForTest) {
            buildSimulcastEncodings(config).takeIf { it.isNotEmpty() }
        } else null

        // 添加视频轨道（有 simulcast encodings 时一并传入）
        var videoTransceiver = videoTrack?.let { track ->
            if (enableSimulcastForTest && simulcastEncodingsForUse != null) {
                SdkLog.d(TAG, "Adding video track with simulcast encodings: ${simulcastEncodingsForUse.size}")
                pc.addTransceiver(
                    track,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        listOf("ARDAMSv0"),
                        simulcastEncodingsForUse
                    )
                )
            } else {
                pc.addTransceiver(
                    track,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        listOf("ARDAMSv0")
                    )
                )
            }
        }
        // Codec preferences are applied on the transceiver before the offer is created, so the
        // offer lists only the preferred codecs.
        applyH264BaselineCodecPreference(videoTransceiver)
        var assignedVideoSender: RtpSender? = videoTransceiver?.sender

        // 添加音频轨道
        var assignedAudioSender: RtpSender? = audioTrack?.let { pc.addTrack(it) }

        // The new senders replace any from an earlier connection before encryptors are attached.
        videoSender = assignedVideoSender
        audioSender = assignedAudioSender
        applyXorFrameCrypto(assignedVideoSender, assignedAudioSender)

        SdkLog.d(TAG, "Tracks added - videoSender: $assignedVideoSender, audioSender: $assignedAudioSender")

        // 记录视频轨道状态
        videoTrack?.let { track ->
            SdkLog.d(TAG, "Video track state - id: ${track.id()}, enabled: ${track.enabled()}, kind: ${track.kind()}")
        }

        // Re-applies the current flags so a rebuild, or a publish after toggling, keeps video and
        // audio muted or active as last set.
        applyVideoSenderState()
        applyAudioSenderState()
        applyPreviewTransform()

        // 设置编码参数
        if (enableSimulcastForTest && simulcastEncodingsForUse != null) {
            // Simulcast parameters go through the template encodings; otherwise one encoding is
            // configured from the config.
            applySimulcastSenderParameters(assignedVideoSender, simulcastEncodingsForUse)
        } else {
            try {
                if (assignedVideoSender != null) {
                    // An exception here is caught below, so a rejected parameter set does not stop
                    // publishing.
                    configureSingleEncoding(assignedVideoSender, config)
                } else {
                    android.util.Log.e(TAG, "videoSender is null, cannot configure encoding parameters!")
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Set encoding params failed", e)
            }
        }
    }

    /**
     * Narrows the transceiver's codecs to baseline H264 and its retransmission entries. If the
     * factory, the sender capabilities or any baseline H264 entry is missing, the transceiver
     * keeps its default codec list.
     */
    private fun applyH264BaselineCodecPreference(videoTransceiver: RtpTransceiver?) {
        val safeTransceiver = videoTransceiver ?: return
        val factory = peerConnectionFactory
        if (factory == null) {
            android.util.Log.w(TAG, "Skip codec preferences: PeerConnectionFactory not initialized")
            return
        }
        val senderCapabilities = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
        val allCodecs = senderCapabilities.codecs ?: emptyList()
        if (allCodecs.isEmpty()) {
            android.util.Log.w(TAG, "Skip codec preferences: no sender video capabilities")
            return
        }

        // Order from the capabilities is kept, so the first baseline H264 entry stays the most
        // preferred.
        val baselineH264 = allCodecs.filter { isBaselineH264Capability(it) }
        if (baselineH264.isEmpty()) {
            android.util.Log.w(TAG, "Skip codec preferences: no baseline H264 capability found")
            return
        }

        // Each entry is copied with fixed fmtp values while keeping its payload type, so
        // retransmission apt links still match.
        val normalizedBaselineH264 = baselineH264.map { normalizeBaselineH264Capability(it) }
        val preferredBaselinePts = normalizedBaselineH264.map { it.preferredPayloadType }.toSet()
        // 与首选 H264 payload 关联（apt）的重传编解码器
        val relatedRetransmission = allCodecs.filter { codec ->
            val aptPt = codec.parameters["apt"]?.toIntOrNull()
            // A retransmission entry carries apt with the payload type it repeats; for example one
            // with apt=102 is kept when 102 is a baseline H264 payload.
            aptPt != null && preferredBaselinePts.contains(aptPt)
        }
        // A linked set keeps H264 before retransmission and drops exact duplicates while
        // preserving order.
        val preferredCodecs = linkedSetOf<RtpCapabilities.CodecCapability>().apply {
            addAll(normalizedBaselineH264)
            addAll(relatedRetransmission)
        }.toList()

        // A rejected list leaves the transceiver's defaults in place and only logs a warning.
        val result = safeTransceiver.setCodecPreferences(preferredCodecs)
        if (result.isError) {
            android.util.Log.w(TAG, "Set H264 baseline codec preference failed: ${result.error()?.message}")
            return
        }
        SdkLog.d(TAG, "Applied H264 baseline codec preference: ${preferredCodecs.joinToString { codec -> "${codec.name}(${codec.preferredPayloadType})" }}")
    }

    /**
     * Accepts H264 with no profile-level-id, or one whose lowercased value starts with one of the
     * two prefixes; 42e01f passes, while 640c1f starts with neither and fails.
     */
    private fun isBaselineH264Capability(codec: RtpCapabilities.CodecCapability): Boolean {
        if (!codec.name.equals("H264", ignoreCase = true)) return false
        val profileLevelId = codec.parameters["profile-level-id"]?.lowercase()
        return profileLevelId == null || profileLevelId.startsWith("4200") || profileLevelId.startsWith("42e0")
    }

    /**
     * Non-baseline codecs come back unchanged. Baseline ones are rebuilt as a new capability
     * instead of being edited in place, copying each field and overwriting three fmtp keys while
     * keeping any others.
     */
    private fun normalizeBaselineH264Capability(codec: RtpCapabilities.CodecCapability): RtpCapabilities.CodecCapability {
        if (!isBaselineH264Capability(codec)) return codec
        return RtpCapabilities.CodecCapability().also { normalized ->
            normalized.preferredPayloadType = codec.preferredPayloadType
            normalized.name = codec.name
            normalized.kind = codec.kind
            normalized.clockRate = codec.clockRate
            normalized.numChannels = codec.numChannels
            normalized.mimeType = codec.mimeType
            normalized.parameters = LinkedHashMap(codec.parameters).apply {
                put("profile-level-id", H264_BASELINE_PROFILE_LEVEL_ID)
                put("packetization-mode", "1")
                put("level-asymmetry-allowed", "1")
            }
        }
    }

    /**
     * Disposes earlier encryptors first, so each call starts with none attached. With a blank
     * xorKeyHex the method returns after disposal without creating any encryptor.
     */
    private fun applyXorFrameCrypto(videoSender: RtpSender?, audioSender: RtpSender?) {
        xorVideoCrypto?.dispose()
        xorVideoCrypto = null
        xorAudioCrypto?.dispose()
        xorAudioCrypto = null

        val rawHex = streamConfig.xorKeyHex.trim()
        SdkLog.d(TAG, "applyXorFrameCrypto: keyLength=${rawHex.length} videoSender=${videoSender} audioSender=${audioSender}")
        if (rawHex.isEmpty()) {
            return
        }

        val keyHex = if (rawHex.startsWith("0x", ignoreCase = true)) {
            rawHex.substring(2)
        } else {
            rawHex
        }
        // A leading 0x is stripped first, so 0xAB12 and AB12 give the same key; an odd digit count
        // such as ABC or any non-hex character fails with IllegalArgumentException, which reaches
        // the publish or rebuild caller.
        require(keyHex.isNotEmpty() && keyHex.length % 2 == 0 && keyHex.matches(HEX_KEY_REGEX)) {
            "xorKeyHex 格式非法: 必须为偶数长度的 hex 字符串（可带 0x 前缀），当前值=\"$rawHex\""
        }

        // Video and audio each get their own encryptor built from the same key.
        if (videoSender != null) {
            xorVideoCrypto = SellyXorFrameCrypto(keyHex).also {
                SdkLog.d(TAG, "XOR video encryptor created: nativePtr=${it.nativeFrameEncryptor}")
                it.attachToSender(videoSender)
            }
        }
        if (audioSender != null) {
            xorAudioCrypto = SellyXorFrameCrypto(keyHex).also {
                SdkLog.d(TAG, "XOR audio encryptor created: nativePtr=${it.nativeFrameEncryptor}")
                it.attachToSender(audioSender)
            }
        }
        SdkLog.d(TAG, "XOR frame encryption enabled for WebRTC senders, key=${keyHex.take(4)}...${keyHex.takeLast(4)}")
    }

    /**
     * Throws when the factory is missing; enabled processing options become mandatory constraints
     * on the new audio source.
     */
    private fun createLocalAudioTrack() {
        val factory = peerConnectionFactory ?: throw IllegalStateException("PeerConnectionFactory not initialized")
        val audioConstraints = MediaConstraints()

        if (config.enableAudioEchoCancellation) {
            audioConstraints.mandatory.add(MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "true"))
        }
        if (config.enableAudioAutoGainControl) {
            audioConstraints.mandatory.add(MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"))
        }
        if (config.enableAudioHighPassFilter) {
            audioConstraints.mandatory.add(MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"))
        }
        if (config.enableAudioNoiseSuppression) {
            audioConstraints.mandatory.add(MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"))
        }
        audioSource = factory.createAudioSource(audioConstraints)
        audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource)
        // The track starts with audioEnabled, so a mute set before publishing or a rebuild carries
        // over.
        audioTrack?.setEnabled(audioEnabled)
    }

    /**
     * Creates the offer, rewrites it, sets it as local description and hands it to
     * sendOfferToWhipServer. Every callback first checks the session id, so after a stop or
     * rebuild older callbacks return silently. Offer or local-description failures clear
     * isPublishing and the network listener without dispatching a state.
     */
    private fun startWhipNegotiation(
        pc: PeerConnection,
        targetUrl: String,
        sessionId: Long,
        allowTransientRetry: Boolean
    ) {
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                if (!isPublishSessionValid(sessionId)) {
                    return
                }
                SdkLog.d(TAG, "Create offer success")
                if (sdp == null) {
                    Log.e(TAG, "Create offer returned null SessionDescription")
                    isPublishing = false
                    unregisterNetworkListenerIfNeeded()
                    return
                }
                SdkLog.d(TAG, "SDP origin to send: " + sdp.description)
                val originalSdp: String = sdp.description
                // Audio payloads are reordered to put Opus first, then video payloads are cut down
                // to H264 with baseline fmtp; the same text becomes both the local description and
                // the HTTP body.
                val mungedSdp = preferH264BaselineOnly(preferOpusPriority(originalSdp))
                // ensureCrlf guarantees a trailing CRLF after the rewrite.
                val finalSdp = SessionDescription(sdp.type, ensureCrlf(mungedSdp))
                if (config.verboseSdpLog) {
                    SdkLog.d(TAG, "SDP to send: " + finalSdp.description)
                }

                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onSetSuccess() {
                        if (!isPublishSessionValid(sessionId)) {
                            return
                        }
                        SdkLog.d(TAG, "Set local description success")
                        // The offer is posted as soon as the local description is set, without
                        // waiting for ICE gathering to finish.
                        sendOfferToWhipServer(targetUrl, requireNotNull(finalSdp.description), sessionId, allowTransientRetry)
                    }
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetFailure(error: String?) {
                        if (!isPublishSessionValid(sessionId)) {
                            return
                        }
                        Log.e(TAG, "Set local desc set failure: $error")
                        isPublishing = false
                        unregisterNetworkListenerIfNeeded()
                    }
                }, finalSdp)
            }

            override fun onCreateFailure(error: String?) {
                if (!isPublishSessionValid(sessionId)) {
                    return
                }
                Log.e(TAG, "Create offer failure: $error")
                isPublishing = false
                unregisterNetworkListenerIfNeeded()
            }

            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {
                if (!isPublishSessionValid(sessionId)) {
                    return
                }
                Log.e(TAG, "Create offer set failure: $error")
            }
        }, MediaConstraints())
    }

    /**
     * The HTTP exchange runs on IO. A 2xx answer is applied as remote description; a transient
     * failure during a rebuild reports Reconnecting and leaves the running ICE loop to retry,
     * while on the first publish it reports Failed and ends the session; a fatal failure reports
     * Failed and ends the session.
     */
    private fun sendOfferToWhipServer(targetUrl: String, sdp: String, sessionId: Long, allowTransientRetry: Boolean) {
        val finalSdp = SessionDescription(SessionDescription.Type.OFFER, sdp)
        coroutineScope.launch(Dispatchers.IO) {
            if (!isPublishSessionValid(sessionId)) {
                return@launch
            }
            // sendSdp blocks this IO coroutine until the server answers or times out.
            when (val sdpResult = sendSdp(targetUrl, finalSdp)) {
                is WhipSdpResult.Success -> {
                    if (!isPublishSessionValid(sessionId)) {
                        return@launch
                    }
                    val answer =
                        SessionDescription(SessionDescription.Type.ANSWER, sdpResult.answerSdp)
                    peerConnection?.setRemoteDescription(object : SdpObserver {
                        override fun onCreateSuccess(sessionDescription: SessionDescription) {}
                        override fun onSetSuccess() {
                            if (!isPublishSessionValid(sessionId)) {
                                return
                            }
                            SdkLog.d(TAG, "WHIP session established")
                            logNegotiatedCodec()
                        }

                        override fun onCreateFailure(error: String) {
                            if (!isPublishSessionValid(sessionId)) {
                                return
                            }
                            Log.e(TAG, "Set remote create fail: $error")
                        }

                        override fun onSetFailure(error: String) {
                            if (!isPublishSessionValid(sessionId)) {
                                return
                            }
                            Log.e(TAG, "Set remote fail: $error")
                        }
                    }, answer)
                }

                is WhipSdpResult.TransientFailure -> {
                    // phase marks whether this negotiation came from a rebuild or from the first
                    // publish.
                    val phase = if (allowTransientRetry) "pc_rebuild" else "initial_publish"
                    Log.w(
                        TAG,
                        "Transient WHIP negotiation failure: ${sdpResult.detail}",
                        sdpResult.cause
                    )
                    withContext(Dispatchers.Main) {
                        if (!isPublishSessionValid(sessionId)) {
                            return@withContext
                        }
                        dispatchState(
                            if (allowTransientRetry) LiveState.Reconnecting else LiveState.Failed,
                            sdpResult.detail,
                            reconnectExtras(phase)
                        )
                    }
                    // During a rebuild isPublishing stays true, so the ICE loop that called the
                    // rebuild keeps counting attempts and tries again after its backoff.
                    if (!allowTransientRetry && isPublishSessionValid(sessionId)) {
                        isPublishing = false
                        unregisterNetworkListenerIfNeeded()
                    }
                }

                is WhipSdpResult.FatalFailure -> {
                    val phase = if (allowTransientRetry) "pc_rebuild" else "initial_publish"
                    Log.e(
                        TAG,
                        "Fatal WHIP negotiation failure: ${sdpResult.detail}",
                        sdpResult.cause
                    )
                    withContext(Dispatchers.Main) {
                        if (!isPublishSessionValid(sessionId)) {
                            return@withContext
                        }
                        dispatchState(
                            LiveState.Failed,
                            sdpResult.detail,
                            reconnectExtras(phase)
                        )
                    }
                    if (!isPublishSessionValid(sessionId)) {
                        return@launch
                    }
                    isPublishing = false
                    unregisterNetworkListenerIfNeeded()
                }
            }
        }
    }

    /**
     * Normal publishing uses SellyBaselineVideoEncoderFactory; only the simulcast test switch
     * selects hardware plus software simulcast, falling back to the default factory if
     * construction throws.
     */
    private fun createVideoEncoderFactory(eglCtx: EglBase.Context): VideoEncoderFactory {
        if (!enableSimulcastForTest) {
            return SellyBaselineVideoEncoderFactory(eglCtx)
        }
        return try {
            val hwFactory = HardwareVideoEncoderFactory(eglCtx, /*enableIntelVp8=*/false, /*enableH264HighProfile=*/true)
            val swFactory = SoftwareVideoEncoderFactory()
            SimulcastVideoEncoderFactory(hwFactory, swFactory)
        } catch (t: Throwable) {
            Log.w(TAG, "Simulcast encoder factory init failed, fallback to default: ${t.message}")
            DefaultVideoEncoderFactory(eglCtx, /*enableIntelVp8=*/false, /*enableH264HighProfile=*/true)
        }
    }

    /**
     * Copies fps and min and max bitrate from the config into every existing encoding, treating
     * null or non-positive values as unset. Example: maxBitrateKbps 2500 becomes maxBitrateBps
     * 2500000. With no encodings the sender is left untouched.
     */
    private fun configureSingleEncoding(sender: RtpSender, cfg: WhipConfig) {
        val params = sender.parameters
        val encs = params.encodings
        SdkLog.d(TAG, "Video sender encodings count: ${encs?.size ?: 0}")
        if (encs.isNullOrEmpty()) {
            Log.w(TAG, "No encodings available; skip bitrate/fps config")
            return
        }
        val minKbps = cfg.minBitrateKbps?.takeIf { it > 0 }
        val maxKbps = cfg.maxBitrateKbps?.takeIf { it > 0 }
        val fps = cfg.fps?.takeIf { it > 0 }
        val minBps = minKbps?.times(1000)
        val maxBps = maxKbps?.times(1000)
        encs.forEach { encoding ->
            SdkLog.d(TAG, "Before config - encoding: maxFramerate=${encoding.maxFramerate}, maxBitrate=${encoding.maxBitrateBps}, minBitrate=${encoding.minBitrateBps}")
            if (fps != null) encoding.maxFramerate = fps
            if (minBps != null) encoding.minBitrateBps = minBps
            if (maxBps != null) encoding.maxBitrateBps = maxBps
            SdkLog.d(TAG, "After config - encoding: maxFramerate=${encoding.maxFramerate}, maxBitrate=${encoding.maxBitrateBps}, minBitrate=${encoding.minBitrateBps}")
        }
        // The sender may reject the values; the result is only logged.
        val result = sender.setParameters(params)
        SdkLog.d(TAG, "Video sender setParameters result: $result")
    }

    /**
     * Copies each template's scale, bitrates and fps onto the encoding at the same index; failures
     * are logged and leave the sender as it was.
     */
    private fun applySimulcastSenderParameters(
        sender: RtpSender?,
        targetEncodings: List<RtpParameters.Encoding>
    ) {
        if (sender == null) return
        try {
            val params = sender.parameters
            val encs = params.encodings ?: return
            SdkLog.d(TAG, "applySimulcastSenderParameters existing enc size=${encs.size}")
            // Encodings beyond the template list keep their scale, or get 1, 2 or 4 by index when
            // none was set.
            for (i in encs.indices) {
                val enc = encs[i]
                val tmpl = targetEncodings.getOrNull(i)
                if (tmpl != null) {
                    enc.scaleResolutionDownBy = tmpl.scaleResolutionDownBy
                    enc.maxBitrateBps = tmpl.maxBitrateBps
                    enc.minBitrateBps = tmpl.minBitrateBps
                    enc.maxFramerate = tmpl.maxFramerate
                } else if (enc.scaleResolutionDownBy == null) {
                    enc.scaleResolutionDownBy = when (i) { 0 -> 1.0 else -> if (i == 1) 2.0 else 4.0 }
                }
                // scalabilityMode falls back to L1T1 when the template has none or there is no
                // template.
                enc.scalabilityMode = tmpl?.scalabilityMode ?: "L1T1"
            }
            val res = sender.setParameters(params)
            SdkLog.d(TAG, "applySimulcastSenderParameters result: $res")
        } catch (e: Exception) {
            Log.w(TAG, "applySimulcastSenderParameters failed", e)
        }
    }

    /**
     * Two layers: rid h at a third of the resolution with 33 percent of the max bitrate, and rid f
     * at full size and bitrate; min bitrate and fps are copied unscaled. Example: maxBitrateKbps
     * 3000 gives 990000 bps for h and 3000000 for f.
     */
    private fun buildSimulcastEncodings(cfg: WhipConfig): List<RtpParameters.Encoding> {
        fun layer(
            fps: Int?,
            baseMax: Int?,
            baseMin: Int?,
            rid: String,
            scale: Double,
            bitrateScale: Double
        ): RtpParameters.Encoding {
            val enc = RtpParameters.Encoding(rid, true, scale)
            fps?.let { enc.maxFramerate = it }
            baseMin?.let { enc.minBitrateBps = it }
            baseMax?.let { enc.maxBitrateBps = (it * bitrateScale).toInt() }
            return enc
        }

        // Audio-only configs get no layers, so the caller falls back to a single encoding.
        if (cfg.isAudioOnly) return emptyList()
        val maxKbps = cfg.maxBitrateKbps?.takeIf { it > 0 }
        val minKbps = cfg.minBitrateKbps?.takeIf { it > 0 }
        val fps = cfg.fps?.takeIf { it > 0 }
        val baseMax = maxKbps?.times(1000)
        val baseMin = minKbps?.times(1000)
        val low = layer(fps, baseMax, baseMin, "h", 3.0, 0.33)
        val high = layer(fps, baseMax, baseMin, "f", 1.0, 1.0)
        return listOf(low, high)
    }

    /**
     * One loop at a time, guarded by iceRestartJob. Each iteration checks the outage deadline,
     * increments the attempt, restarts ICE up to the escalation threshold or rebuilds the
     * PeerConnection after it, reports Reconnecting and sleeps the backoff. The loop ends when
     * CONNECTED cancels it, when a limit or rebuild failure calls stop(), or when a stop clears
     * isPublishing.
     */
    private fun startIceRestartLoop() {
        if (userInitiatedStop) return
        if (!isPublishing) return
        if (iceRestartJob != null) return
        cancelDisconnectedRecovery()
        // The deadline is read once when the loop starts; changing the policy or idle timeout
        // later does not move it for this outage.
        val deadlineAtMs = ensureIceRestartDeadline()
        val job = coroutineScope.launch(Dispatchers.IO) {
            while (isActive && isPublishing && !userInitiatedStop) {
                val now = System.currentTimeMillis()
                if (deadlineAtMs > 0 && now > deadlineAtMs) {
                    dispatchState(LiveState.Failed, "ice restart timeout", reconnectExtras("reconnect_timeout"))
                    stop()
                    return@launch
                }

                iceRestartAttemptCount++
                val maxAttempts = effectiveMaxRecoveryAttempts()
                // The threshold is capped at the limit. Example with defaults 3 and 8: attempts 1
                // to 3 restart ICE, 4 to 8 rebuild the connection, and attempt 9 reports Failed.
                val escalationThreshold = effectiveEscalationThreshold().coerceAtMost(maxAttempts)
                // 超过升级阈值后由 ICE restart 改为重建 PeerConnection
                val currentAction = if (iceRestartAttemptCount <= escalationThreshold) {
                    "ice_restart"
                } else {
                    "pc_rebuild"
                }
                // Checked after the increment, so exactly maxAttempts iterations run before the
                // failure.
                if (iceRestartAttemptCount > maxAttempts) {
                    dispatchState(LiveState.Failed, "ice restart exceeded max attempts", reconnectExtras("max_attempts"))
                    stop()
                    return@launch
                }

                try {
                    if (iceRestartAttemptCount <= escalationThreshold) {
                        peerConnection?.restartIce()
                    } else {
                        rebuildPeerConnectionKeepCapture()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "ICE restart/rebuild failed: ${e.message}")
                    // A failed ICE restart is only logged and the loop continues; a failed rebuild
                    // ends recovery with Failed and stop().
                    if (iceRestartAttemptCount > escalationThreshold) {
                        val detail = "pc rebuild failed: ${e.message ?: e.javaClass.simpleName}"
                        dispatchState(LiveState.Failed, detail, reconnectExtras(currentAction))
                        stop()
                        return@launch
                    }
                }

                dispatchState(
                    LiveState.Reconnecting,
                    if (currentAction == "ice_restart") "ice restarting" else "pc rebuilding",
                    reconnectExtras(currentAction)
                )

                // The delay grows with the attempt number and is capped by
                // effectiveBackoffMaxDelayMs; ReconnectBackoff defines the curve.
                val delayMs = ReconnectBackoff.delayMs(iceRestartAttemptCount, effectiveBackoffMaxDelayMs())
                delay(delayMs)
            }
        }
        // Clearing the field on completion lets a later FAILED or DISCONNECTED start a new loop.
        job.invokeOnCompletion { iceRestartJob = null }
        iceRestartJob = job
    }

    private fun cancelIceRestartLoop() {
        iceRestartJob?.cancel()
        iceRestartJob = null
    }

    /**
     * Replaces the PeerConnection and the audio source and track while the video capturer, source
     * and track stay running, then renegotiates under a new session id. Throws when no URL or
     * factory is available, which the ICE loop turns into Failed.
     */
    private fun rebuildPeerConnectionKeepCapture() {
        // URL priority: the last published URL, then the override, then a freshly built one.
        val targetUrl = lastWhipUrl.takeIf { it.isNotBlank() }
            ?: overridePublishUrl?.takeIf { it.isNotBlank() }
            ?: buildFinalWhipUrl()
        require(targetUrl.isNotBlank()) { "WHIP publish url unavailable for rebuild" }

        val factory = peerConnectionFactory
            ?: throw IllegalStateException("PeerConnectionFactory not initialized")
        // The id is bumped before the old connection closes, so its pending callbacks fail the
        // session check.
        val sessionId = nextPublishSessionId()

        stopStatsCollection()

        peerConnection?.close()
        peerConnection = null
        videoSender = null
        audioSender = null

        // Audio is recreated with the new connection, while video keeps its existing track and
        // capturer.
        audioTrack?.dispose()
        audioTrack = null
        audioSource?.dispose()
        audioSource = null

        if (peerConnectionFactory == null) {
            peerConnectionFactory = factory
        }
        createLocalAudioTrack()

        val pc = createPeerConnectionObserverAware()
            ?: throw IllegalStateException("Failed to recreate peer connection")
        peerConnection = pc
        attachTracksAndConfigure(pc)
        // allowTransientRetry true lets a transient HTTP failure report Reconnecting so the loop
        // retries.
        startWhipNegotiation(pc, targetUrl, sessionId, allowTransientRetry = true)
    }

    /**
     * When a proxy address is configured, its resolved IP replaces the host; if resolution throws
     * or returns nothing the configured host is used, and with no host the result is an empty
     * string.
     */
    private fun buildFinalWhipUrl(): String {
        // 允许 appName 携带额外 query 参数（如 vhost / token），例如：
        // "live&vhost=dev&token=xxx"
        val (appName, legacyExtra) = splitAppNameAndExtraQuery(config.appName)

        val streamKey = config.streamKey?.takeIf { it.isNotBlank() }
        // The configured host doubles as the vhost parameter, so a URL built on a resolved proxy
        // IP still carries the original host.
        val vhost = config.host?.takeIf { it.isNotBlank() }

        // 优先尝试代理解析
        val proxyAddr = LiveRuntimeConfig.proxyAddress
        // A blank proxy address skips resolution entirely.
        if (proxyAddr.isNotBlank()) {
            try {
                val ip = ProxyAddressResolver.resolveRealIp(proxyAddr, ProxyAddressResolver.StreamMode.RTC)
                if (!ip.isNullOrEmpty()) {
                    return buildWhipUrlWithHost(ip, appName, legacyExtra, streamKey, vhost)
                }
            } catch (e: Exception) {
                Log.w(TAG, "代理解析失败: ${e.message}")
            }
        }

        val host = config.host?.takeIf { it.isNotBlank() } ?: return ""
        return buildWhipUrlWithHost(host, appName, legacyExtra, streamKey, vhost)
    }

    /**
     * The base URL uses plain HTTP with the index/api/whip path and app and stream query
     * parameters; legacy extras are appended as they are.
     */
    private fun buildWhipUrlWithHost(host: String, appName: String, legacyExtra: String, streamKey: String?, vhost: String?): String {
        val base = "http://$host/index/api/whip?app=$appName&stream=${config.streamName}"
        val legacyAppended = if (legacyExtra.isNotBlank()) "$base&$legacyExtra" else base
        // token and vhost are added only when a stream key is set, through UrlParamAppender.
        if (streamKey.isNullOrBlank()) return legacyAppended
        val params = buildMap {
            put("token", streamKey)
            if (vhost != null) put("vhost", vhost)
        }
        return UrlParamAppender.appendParams(legacyAppended, params)
    }

    /**
     * Splits at the first & only when the tail contains token= or vhost=. Example: live&vhost=a
     * gives live and vhost=a; live&x=1 stays whole as the app name, and so does any value starting
     * with &.
     */
    private fun splitAppNameAndExtraQuery(appName: String): Pair<String, String> {
        val idx = appName.indexOf('&')
        if (idx <= 0) return appName to ""
        val base = appName.substring(0, idx)
        val extra = appName.substring(idx + 1)
        val looksLikeEmbeddedParams =
            extra.contains("token=") || extra.contains("vhost=")
        return if (looksLikeEmbeddedParams) base to extra else appName to ""
    }

    /**
     * Picks the first camera whose facing matches config.facing and records its name. With no
     * camera of that facing, or on any exception, it returns null rather than using another
     * camera.
     */
    private fun createVideoCapturer(eventsHandler: CameraVideoCapturer.CameraEventsHandler? = null): VideoCapturer? {
        return try {
            val cameraFacing = config.facing
            val enumerator = ensureCameraEnumerator() ?: return null
            // Back-facing camera when BACK is requested
            for (deviceName in enumerator.deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    if (cameraFacing == CameraHelper.Facing.BACK) {
                        val capturer = enumerator.createCapturer(deviceName, eventsHandler)
                        if (capturer != null) {
                            currentCameraName = deviceName
                            // Clears the base rotation for the newly chosen camera.
                            updateStreamRotationForOrientation()
                            return capturer
                        }
                    }
                }
            }
            
            // Front-facing camera when FRONT is requested
            for (deviceName in enumerator.deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    if (cameraFacing == CameraHelper.Facing.FRONT) {
                        val capturer = enumerator.createCapturer(deviceName, eventsHandler)
                        if (capturer != null) {
                            currentCameraName = deviceName
                            updateStreamRotationForOrientation()
                            return capturer
                        }
                    }
                }
            }
            
            Log.e(TAG, "No camera capturer could be created")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error creating video capturer", e)
            null
        }
    }

    /**
     * Tries stop and start on the same capturer first; if that throws, or the Camera1 fallback is
     * active, the capturer is disposed and a new one is created from the current enumerator and
     * wired to the same helper and observer. Returns early when the current capturer is not a
     * camera.
     */
    private suspend fun restartCameraCapture(reason: String) {
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
        if (!forceCamera1Fallback) {
            try {
                try {
                    capturer.stopCapture()
                } catch (_: Exception) {
                }
                capturer.startCapture(captureWidth, captureHeight, captureFps)
                SdkLog.i(TAG, "Camera restarted after $reason")
                scheduleFirstFrameWatchdog("restart:$reason")
                return
            } catch (retryError: Exception) {
                Log.w(TAG, "Restart capture failed, will recreate: ${retryError.message}")
            }
        } else {
            Log.w(TAG, "Camera1 fallback active, recreate capturer for $reason")
        }

        // Full re-create path
        val source = videoSource ?: return
        // Reuses the intercepting observer so the recreated camera keeps rotation and processing;
        // without one, frames go straight to the source.
        val observer = activeCapturerObserver ?: source.getCapturerObserver()
        val helper = surfaceTextureHelper ?: return
        try {
            capturer.dispose()
        } catch (_: Exception) {
        }
        val newCapturer = createVideoCapturer(cameraEventsHandler())
        if (newCapturer != null) {
            videoCapturer = newCapturer
            try {
                newCapturer.initialize(helper, context, observer)
                newCapturer.startCapture(captureWidth, captureHeight, captureFps)
                SdkLog.i(TAG, "Camera reinitialized after $reason")
                scheduleFirstFrameWatchdog("reinit:$reason")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to reinitialize camera after $reason: ${e.message}")
            }
        }
    }

    /**
     * Returns the cached enumerator while its type still matches the Camera1 decision, otherwise
     * builds a new one. Example: after a fallback sets forceCamera1Fallback, a cached
     * Camera2Enumerator is dropped and a Camera1Enumerator is created.
     */
    private fun ensureCameraEnumerator(): CameraEnumerator? {
        val useCamera1 = shouldUseCamera1()
        // Recreate if toggled
        if (cameraEnumerator != null) {
            val isCamera1 = cameraEnumerator is Camera1Enumerator
            if (useCamera1 && !isCamera1) {
                cameraEnumerator = null
            } else if (!useCamera1 && cameraEnumerator !is Camera2Enumerator) {
                cameraEnumerator = null
            }
        }
        if (cameraEnumerator == null) {
            cameraEnumerator = if (useCamera1) {
                Log.w(TAG, "Camera enumerator: Camera1 (fallback=$forceCamera1Fallback)")
                // The true argument makes Camera1 deliver frames as textures.
                Camera1Enumerator(true)
            } else {
                SdkLog.d(TAG, "Camera enumerator: Camera2")
                Camera2Enumerator(context)
            }
        }
        return cameraEnumerator
    }

    /**
     * Swaps the capturer feeding the existing video source without touching the track or
     * PeerConnection. When a camera is replaced by a screen capturer, the camera is only stopped
     * and kept in previousCameraCapturer for stopScreenCapture; any other old capturer is
     * disposed. Returns false without a video source or when a step throws.
     */
    private fun switchVideoCapturer(newCapturer: org.webrtc.VideoCapturer): Boolean {
        SdkLog.d(TAG, "switchVideoCapturer called, newCapturer type: ${newCapturer::class.simpleName}")
        val src = videoSource
        if (src == null) {
            Log.e(TAG, "switchVideoCapturer failed: videoSource is null")
            return false
        }
        return try {
            // Keep existing camera capturer if the new one is a ScreenCapturer
            val isScreenShare = newCapturer is org.webrtc.ScreenCapturerAndroid
            val keepOldCamera = isScreenShare && videoCapturer != null && videoCapturer !is org.webrtc.ScreenCapturerAndroid
            // Only the first saved camera is kept, so repeated screen switches do not replace it.
            if (keepOldCamera && previousCameraCapturer == null) {
                previousCameraCapturer = videoCapturer
            }
            try {
                videoCapturer?.stopCapture()
                SdkLog.d(TAG, "Old capturer stopped")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to stop old capturer: ${e.message}")
            }
            if (!keepOldCamera) {
                try {
                    videoCapturer?.dispose()
                    SdkLog.d(TAG, "Old capturer disposed")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to dispose old capturer: ${e.message}")
                }
            }
            videoCapturer = newCapturer
            SdkLog.d(TAG, "New capturer assigned: ${newCapturer::class.simpleName}")

            // Initialize with existing SurfaceTextureHelper
            surfaceTextureHelper?.let { helper ->
                SdkLog.d(TAG, "Initializing new capturer with SurfaceTextureHelper")
                // The new capturer gets a fresh intercepting observer over the source's own
                // observer.
                val observer = src.getCapturerObserver()
                val wrappedObserver = createCapturerObserver(observer).also {
                    activeCapturerObserver = it
                }
                newCapturer.initialize(helper, context, wrappedObserver)
                SdkLog.d(TAG, "New capturer initialized successfully")
            } ?: Log.w(TAG, "surfaceTextureHelper is null, cannot initialize capturer")

            // Start with the desired capture size
            SdkLog.d(TAG, "Starting capture with: width=${captureWidth}, height=${captureHeight}, fps=${captureFps}")
            newCapturer.startCapture(captureWidth, captureHeight, captureFps)
            isCaptureRunning = true
            SdkLog.d(TAG, "New capturer started successfully")
            // The watchdog only arms when the new capturer is a Camera2 camera.
            scheduleFirstFrameWatchdog("switch_capturer")
            rebuildVideoProcessingPipeline()
            true
        } catch (e: Exception) {
            Log.e(TAG, "switchVideoCapturer failed with exception: ${e.message}", e)
            e.printStackTrace()
            false
        }
    }

    /**
     * Keeps only H264 payload types on the first m=video line and forces baseline fmtp on each;
     * rtpmap, fmtp and rtcp-fb lines of the dropped video payloads are deleted. Without a video
     * section or any H264 payload the SDP is returned as it was, plus a trailing CRLF.
     */
    private fun preferH264BaselineOnly(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        val vIdx = lines.indexOfFirst { it.startsWith("m=video") }
        if (vIdx == -1) return ensureCrlf(sdp)
        val mParts = lines[vIdx].split(" ")
        // An m= line holds media, port and protocol before its payload types, so three parts or
        // fewer means there are no payloads.
        if (mParts.size <= 3) return ensureCrlf(sdp)

        val payloadTypes = mParts.drop(3)
        // collect H264 payload types
        val h264Pts = payloadTypes.mapNotNull { pt ->
            val rtpmapLine = lines.firstOrNull { it.startsWith("a=rtpmap:$pt") }
            if (rtpmapLine != null && rtpmapLine.contains("H264", ignoreCase = true)) pt else null
        }
        if (h264Pts.isEmpty()) return ensureCrlf(sdp)

        // rewrite m=video with only desired payload types
        val desiredM = (mParts.take(3) + h264Pts).joinToString(" ")
        // Retransmission payloads are not H264, so they are dropped from the m= line along with
        // the other codecs.
        lines[vIdx] = desiredM

        // enforce profile-level-id=42e01f for all H264 payload types
        h264Pts.forEach { pt ->
            val fmtpIndex = lines.indexOfFirst { it.startsWith("a=fmtp:$pt") }
            val existing = if (fmtpIndex != -1) lines[fmtpIndex].substringAfter("a=fmtp:$pt ").trim() else null
            val newFmtp = upsertH264Fmtp(existing, H264_BASELINE_PROFILE_LEVEL_ID)
            val newLine = "a=fmtp:$pt $newFmtp"
            if (fmtpIndex != -1) {
                lines[fmtpIndex] = newLine
            } else {
                // insert right after its rtpmap if present, else append
                val rtpmapIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt") }
                if (rtpmapIdx != -1) lines.add(rtpmapIdx + 1, newLine) else lines.add(newLine)
            }
        }

        // remove attributes/lines for non-desired PTs in m=video
        val videoPayloads = payloadTypes.toSet()
        val removeIdx = mutableListOf<Int>()
        for (i in lines.indices) {
            val line = lines[i]
            when {
                line.startsWith("a=rtpmap:") -> {
                    val pt = line.substringAfter("a=rtpmap:").substringBefore(" ")
                    if (pt in videoPayloads && pt !in h264Pts) removeIdx.add(i)
                }
                line.startsWith("a=fmtp:") -> {
                    val pt = line.substringAfter("a=fmtp:").substringBefore(" ")
                    if (pt in videoPayloads && pt !in h264Pts) removeIdx.add(i)
                }
                line.startsWith("a=rtcp-fb:") -> {
                    val pt = line.substringAfter("a=rtcp-fb:").substringBefore(" ")
                    if (pt in videoPayloads && pt !in h264Pts) removeIdx.add(i)
                }
            }
        }
        // Indexes are removed from highest to lowest so each removal leaves the remaining indexes
        // valid.
        removeIdx.sortedDescending().forEach { lines.removeAt(it) }
        return ensureCrlf(lines.joinToString("\r\n"))
    }

    /**
     * 完整停止：
     * 1) 设置 isPublishing=false 阻断新帧；
     * 2) 取消断线恢复与 ICE 重启，停止统计采集；
     * 3) 调用 cleanup 释放资源。
     */
    fun stop() {
        SdkLog.d(TAG, "Stopping WHIP client")
        // Bumping the session id first makes in-flight SDP and HTTP callbacks discard their
        // results.
        nextPublishSessionId()
        userInitiatedStop = true
        isPublishing = false
        lastWhipUrl = ""
        cancelDisconnectedRecovery()
        cancelIceRestartLoop()
        resetIceRestartState(clearDeadline = true)
        stopStatsCollection()
        // cleanup releases capture, preview and the factory as well; stop() itself dispatches no
        // Stopped state.
        cleanup()
    }

    /**
     * 推流结束但保留预览：
     * - 释放音频轨/Source 并关闭 PeerConnection；
     * - 不调用 cleanup，便于后续重推。
     */
    fun stopPublishingKeepPreview() {
        SdkLog.d(TAG, "Stopping publishing but keeping preview")
        nextPublishSessionId()
        userInitiatedStop = true
        isPublishing = false
        lastWhipUrl = ""
        cancelDisconnectedRecovery()
        cancelIceRestartLoop()
        resetIceRestartState(clearDeadline = true)
        stopStatsCollection()
        unregisterNetworkListenerIfNeeded()

        try {
            // 释放音频源与连接（推送已结束）
            audioTrack?.dispose(); audioTrack = null
            audioSource?.dispose(); audioSource = null
            // The video capturer, source, track and sinks stay as they are, and isPreviewing is
            // unchanged, so the next publish() reuses them when a preview was running.
            peerConnection?.close(); peerConnection = null
            SdkLog.d(TAG, "Publishing stopped, preview maintained")
            dispatchState(LiveState.Stopped, "推流已停止", mapOf("protocol" to "whip"))
        } catch (e: Exception) {
            Log.e(TAG, "Error during stopPublishingKeepPreview", e)
        }
    }

    /**
     * Moves every Opus payload type to the front of the m=audio line and keeps the rest in their
     * order. Example: with 111 as Opus, 103 111 9 0 becomes 111 103 9 0.
     */
    private fun preferOpusPriority(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        val audioMIdx = lines.indexOfFirst { it.startsWith("m=audio") }
        if (audioMIdx == -1) return ensureCrlf(sdp)

        val rtpMap = mutableMapOf<String, String>()
        for (line in lines) {
            if (line.startsWith("a=rtpmap:")) {
                val parts = line.substringAfter("a=rtpmap:").split(" ")
                if (parts.size >= 2) {
                    val pt = parts[0].trim()
                    val codec = parts[1].substringBefore("/").trim()
                    rtpMap[pt] = codec
                }
            }
        }
        val opusPts = rtpMap.filterValues { it.equals("opus", ignoreCase = true) }.keys.toMutableSet()
        if (opusPts.isEmpty()) return ensureCrlf(sdp)

        val mParts = lines[audioMIdx].split(" ")
        if (mParts.size > 3) {
            val prefix = mParts.take(3).joinToString(" ")
            val payloads = mParts.drop(3)
            val newOrder = mutableListOf<String>()
            // The contains check skips a payload listed twice, so each appears once in the new
            // order.
            payloads.forEach { if (opusPts.contains(it) && !newOrder.contains(it)) newOrder.add(it) }
            payloads.forEach { if (!newOrder.contains(it)) newOrder.add(it) }
            lines[audioMIdx] = "$prefix ${newOrder.joinToString(" ")}"
        }
        return ensureCrlf(lines.joinToString("\r\n"))
    }

    /**
     * Parses semicolon-separated key=value pairs into an ordered map, overwrites three keys and
     * joins them again. Existing keys keep their position, new keys go to the end, and parts
     * without = stay bare. A null input yields just the three keys.
     */
    private fun upsertH264Fmtp(existing: String?, profileLevelId: String): String {
        val map = linkedMapOf<String, String>()
        existing?.split(";")?.forEach { kv ->
            val p = kv.trim()
            if (p.isNotEmpty()) {
                val idx = p.indexOf("=")
                if (idx > 0) {
                    map[p.substring(0, idx).trim()] = p.substring(idx + 1).trim()
                } else {
                    map[p] = ""
                }
            }
        }
        map["profile-level-id"] = profileLevelId
        map["packetization-mode"] = "1"
        map["level-asymmetry-allowed"] = "1"
        return map.entries.joinToString(";") { (key, value) -> if (value.isEmpty()) key else "$key=$value" }
    }

    private fun ensureCrlf(raw: String): String = if (raw.endsWith("\r\n")) raw else "${raw}\r\n"

    internal fun logNegotiatedCodec() {
        try {
            val local = peerConnection?.localDescription
            val remote = peerConnection?.remoteDescription
            local?.let { desc ->
                val codec = extractVideoCodecFromSdp(desc.description)
                SdkLog.d(TAG, "Local video codec: $codec")
            }
            remote?.let { desc ->
                val codec = extractVideoCodecFromSdp(desc.description)
                SdkLog.d(TAG, "Remote video codec: $codec")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error logging negotiated codec", e)
        }
    }

    /**
     * Reports the codec of the first payload type on the m=video line; a=rtpmap:102 H264/90000
     * gives H264. Unknown when there is no video line, no payload type or no matching rtpmap.
     */
    private fun extractVideoCodecFromSdp(sdp: String): String {
        val lines = sdp.split("\r\n")
        val videoMediaLine = lines.firstOrNull { it.startsWith("m=video") } ?: return "Unknown"
        val parts = videoMediaLine.split(" ")
        if (parts.size > 3) {
            val firstPayloadType = parts[3]
            val rtpmapLine = lines.firstOrNull { it.startsWith("a=rtpmap:$firstPayloadType") }
            return rtpmapLine?.substringAfter(" ")?.substringBefore("/") ?: "Unknown"
        }
        return "Unknown"
    }

    /**
     * Blocking HTTP POST of the offer as application/sdp with 10 s connect and read timeouts, so
     * it runs off the main thread. 200 or 201 with a non-blank body is success; 5xx and transient
     * socket errors are TransientFailure; other statuses, a blank body and remaining exceptions
     * are FatalFailure.
     */
    internal fun sendSdp(url: String, sdp: SessionDescription?): WhipSdpResult {
        if (sdp == null) return WhipSdpResult.FatalFailure("本地SDP为空")
        return try {
            SdkLog.d(TAG, "Sending SDP to: $url")
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/sdp")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }

            val outputStream = connection.outputStream
            outputStream.write(sdp.description.toByteArray(Charsets.UTF_8))
            outputStream.flush()

            val responseCode = connection.responseCode
            when (responseCode) {
                HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_OK -> {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()
                    
                    SdkLog.d(TAG, "SDP response length: ${response.length}")
                    if (config.verboseSdpLog) {
                        SdkLog.d(TAG, "SDP response body: $response")
                    }
                    if (response.isBlank()) {
                        WhipSdpResult.FatalFailure("WHIP服务未返回有效SDP")
                    } else {
                        WhipSdpResult.Success(response)
                    }
                }
                else -> {
                    Log.e(TAG, "HTTP error: $responseCode ${connection.responseMessage}")
                    // Each rejected status maps to a fixed message; only the 5xx range is treated
                    // as retryable.
                    when (responseCode) {
                        401 -> WhipSdpResult.FatalFailure("鉴权失败，请检查推流密钥")
                        403 -> WhipSdpResult.FatalFailure("服务器拒绝访问")
                        404 -> WhipSdpResult.FatalFailure("WHIP端点不存在")
                        in 500..599 -> WhipSdpResult.TransientFailure("服务器暂时不可用")
                        else -> WhipSdpResult.FatalFailure("WHIP服务返回HTTP $responseCode")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending SDP", e)
            val detail = mapErrorToFriendlyMessage(e)
            if (isTransientWhipNegotiationError(e)) {
                WhipSdpResult.TransientFailure(detail, e)
            } else {
                WhipSdpResult.FatalFailure(detail, e)
            }
        }
    }

    /**
     * Socket-level exception types count as transient; for other exceptions only a lowercased
     * message containing one of the listed connection, timeout or EOF phrases does.
     */
    private fun isTransientWhipNegotiationError(e: Exception): Boolean {
        if (e is ConnectException ||
            e is SocketTimeoutException ||
            e is NoRouteToHostException
        ) {
            return true
        }
        if (e is SocketException ||
            e is EOFException
        ) {
            return true
        }
        val message = e.message?.lowercase() ?: ""
        return message.contains("connectexception") ||
            message.contains("failed to connect") ||
            message.contains("timeout") ||
            message.contains("timed out") ||
            message.contains("connection reset") ||
            message.contains("broken pipe") ||
            message.contains("eof")
    }

    /**
     * Tears down in dependency order: capturer, sinks and track, source, audio, GL resources and
     * helper, encryptors, connection, factory and EGL last. It also bumps the session id, stops
     * recovery and stats, unregisters the network listener, and resets preview, capture and send
     * flags so a new publish() starts from defaults.
     */
    private fun cleanup() {
        nextPublishSessionId()
        cancelDisconnectedRecovery()
        cancelIceRestartLoop()
        resetIceRestartState(clearDeadline = true)
        stopStatsCollection()
        unregisterNetworkListenerIfNeeded()
        try {
            try {
                videoCapturer?.stopCapture()
            } catch (_: Exception) {
            }
            videoCapturer?.dispose()
            videoCapturer = null
            videoTrack?.let { t ->
                try {
                    localPreviewTarget?.let { t.removeSink(it.videoSink) }
                } catch (_: Exception) {
                }
            }
            try {
                videoTrack?.let { t ->
                    extraPreviewSinks.forEach { sink ->
                        try {
                            t.removeSink(sink)
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (_: Exception) {
            }
            videoTrack?.dispose()
            videoTrack = null

            videoSource?.dispose()
            videoSource = null

            audioTrack?.dispose()
            audioTrack = null
            audioSource?.dispose()
            audioSource = null
            // GL callbacks are released before the helper is disposed, since they run on its
            // handler.
            releaseVideoProcessingGlResources()
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null
            xorVideoCrypto?.dispose()
            xorVideoCrypto = null
            xorAudioCrypto?.dispose()
            xorAudioCrypto = null

            peerConnection?.close()
            peerConnection = null

            peerConnectionFactory?.dispose()
            peerConnectionFactory = null

            eglBase?.release()
            eglBase = null
            // Extra sinks are forgotten here, so callers add them again after cleanup.
            extraPreviewSinks.clear()
            extraPreviewTargets.clear()

            currentCameraName = null
            cameraEnumerator = null
            isPreviewing = false
            previewStarting.set(false)
            isCaptureRunning = false
            videoSender = null
            audioSender = null
            captureVideoEnabled = true
            sendVideoEnabled = true
            sendAudioEnabled = true
            idleTimeoutMs = 0L

            SdkLog.d(TAG, "WhipClient cleanup completed")
        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup", e)
        }
    }

    /**
     * Video is active only when both the send and capture flags are set. The track is enabled or
     * disabled, and each sender encoding's active flag follows; without a sender only the track
     * changes.
     */
    private fun applyVideoSenderState() {
        val enable = sendVideoEnabled && captureVideoEnabled
        videoTrack?.setEnabled(enable)
        val sender = videoSender ?: return
        try {
            val params = sender.parameters
            val encs = params.encodings
            if (encs != null && encs.isNotEmpty()) {
                encs.forEach { it.active = enable }
                sender.setParameters(params)
            }
        } catch (e: Exception) {
            Log.w(TAG, "applyVideoSenderState failed: ${e.message}")
        }
    }

    /**
     * Same pattern for audio, driven by sendAudioEnabled alone.
     */
    private fun applyAudioSenderState() {
        val enable = sendAudioEnabled
        audioTrack?.setEnabled(enable)
        val sender = audioSender ?: return
        try {
            val params = sender.parameters
            val encs = params.encodings
            if (encs != null && encs.isNotEmpty()) {
                encs.forEach { it.active = enable }
                sender.setParameters(params)
            }
        } catch (e: Exception) {
            Log.w(TAG, "applyAudioSenderState failed: ${e.message}")
        }
    }

    // runtime controls
    fun setVideoCaptureEnabled(enable: Boolean) {
        // Starts or stops the capturer only on a real state change, then re-applies the sender
        // state. Errors from the capturer are logged and the flag keeps its new value.
        captureVideoEnabled = enable
        try {
            val capturer = videoCapturer
            if (capturer != null) {
                if (enable && !isCaptureRunning) {
                    // This uses the stored capture config, which is 1280x720@30 until it is set.
                    capturer.startCapture(captureWidth, captureHeight, captureFps)
                    isCaptureRunning = true
                    scheduleFirstFrameWatchdog("enable_capture")
                } else if (!enable && isCaptureRunning) {
                    capturer.stopCapture()
                    isCaptureRunning = false
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "setVideoCaptureEnabled failed: ${e.message}")
        }
        applyVideoSenderState()
    }

    /**
     * Only the sending side changes; the camera keeps capturing and the local preview keeps
     * receiving frames.
     */
    fun setVideoSendingEnabled(enable: Boolean) {
        sendVideoEnabled = enable
        applyVideoSenderState()
    }

    /**
     * A bitmap source is replaced by the camera first in both directions, so disabling the camera
     * also ends a bitmap stream. Disabling turns sending off before stopping capture; enabling
     * starts capture before turning sending on.
     */
    fun setCameraEnabled(enabled: Boolean) {
        if (!enabled) {
            if (bitmapCapturer != null) {
                restoreCameraVideoSource()
            }
            setVideoSendingEnabled(false)
            setVideoCaptureEnabled(false)
        } else {
            if (bitmapCapturer != null) {
                restoreCameraVideoSource()
            }
            setVideoCaptureEnabled(true)
            setVideoSendingEnabled(true)
        }
    }

    /**
     * audioEnabled is the value new audio tracks start with in createLocalAudioTrack, so the
     * setting survives a rebuild.
     */
    fun setAudioSendingEnabled(enable: Boolean) {
        sendAudioEnabled = enable
        audioEnabled = enable
        applyAudioSenderState()
    }

    fun setVideoProcessor(processor: VideoProcessor?) {
        userVideoProcessor = processor
        rebuildVideoProcessingPipeline()
    }

    fun setBeautyVideoProcessor(processor: VideoProcessor?) {
        beautyVideoProcessor = processor
        rebuildVideoProcessingPipeline()
    }

    /**
    * WHIP 端当前仅支持捕获预编码链路（CAPTURE_PRE_ENCODE）。
    * 即使外部注册了其他阶段的 observer（例如 ENCODED / DECODED），也会在这里显式忽略，避免误以为已经挂载成功。
    */
    fun setVideoFrameObservers(observers: List<VideoFrameObserver>) {
        videoFrameObservers = observers
        rebuildVideoProcessingPipeline()
    }

    /**
     * Beauty runs before the user processor. Processors and observers are split by preferred
     * format: TEXTURE_2D goes to the texture stage, anything else to the CPU stage. The new
     * snapshot applies from the next frame on.
     */
    private fun rebuildVideoProcessingPipeline() {
        // 屏幕共享模式下忽略摄像头本地视频处理链，保持与 setBeautyVideoProcessor 的约束一致。
        val resolvedUserProcessor = resolveUserVideoProcessor()
        val resolvedBeautyProcessor = resolveBeautyVideoProcessor()
        val ordered = listOfNotNull(
            resolvedBeautyProcessor,
            resolvedUserProcessor
        )
        val observerSnapshot = videoFrameObservers
        val captureObservers = observerSnapshot.filter { observer ->
            if (observer.config.stage == VideoStage.CAPTURE_PRE_ENCODE) {
                true
            } else {
                Log.w(TAG, "WHIP only supports CAPTURE_PRE_ENCODE observers; ignore observer at ${observer.config.stage}")
                false
            }
        }
        val textureProcessors = ordered.filter { it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D }
        val cpuProcessors = ordered.filter { it.config.preferredFormat != VideoProcessFormat.TEXTURE_2D }
        val textureObservers = captureObservers.filter { it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D }
        val cpuObservers = captureObservers.filter { it.config.preferredFormat != VideoProcessFormat.TEXTURE_2D }
        effectiveVideoProcessingPipeline = VideoProcessingPipeline(
            textureProcessors = textureProcessors,
            cpuProcessors = cpuProcessors,
            textureObservers = textureObservers,
            cpuObservers = cpuObservers
        )
        refreshVideoProcessingGlCallbacks()
    }

    /**
     * distinct() makes an object registered twice, for example as both beauty and user processor,
     * receive each GL callback once.
     */
    private fun buildVideoProcessingGlCallbackTargets(): VideoProcessingGlCallbackTargets {
        val pipeline = effectiveVideoProcessingPipeline
        return VideoProcessingGlCallbackTargets(
            processors = (pipeline.textureProcessors + pipeline.cpuProcessors).distinct(),
            observers = (pipeline.textureObservers + pipeline.cpuObservers).distinct()
        )
    }

    /**
     * Without a helper nothing happens and the stored targets stay. When the set changes, old
     * targets get onGlContextDestroyed and new ones onGlContextCreated on the helper's thread, and
     * an empty set also releases the texture bridge there. Data-class equality means the same
     * lists in the same order count as no change.
     */
    private fun refreshVideoProcessingGlCallbacks() {
        val helper = surfaceTextureHelper ?: return
        val handler = helper.handler
        val previousTargets = videoProcessingGlCallbackTargets
        val newTargets = buildVideoProcessingGlCallbackTargets().takeIf {
            !it.isEmpty
        }
        if (previousTargets == newTargets) {
            return
        }
        handler.runOnHandler {
            if (previousTargets != null) {
                previousTargets.processors.forEach { processor ->
                    runCatching { processor.onGlContextDestroyed() }.onFailure { error ->
                        Log.w(TAG, "释放推流端处理器 GL 资源失败: ${error.message}")
                    }
                }
                previousTargets.observers.forEach { observer ->
                    runCatching { observer.onGlContextDestroyed() }.onFailure { error ->
                        Log.w(TAG, "释放推流端观察者 GL 资源失败: ${error.message}")
                    }
                }
            }
            newTargets?.processors?.forEach { processor ->
                runCatching { processor.onGlContextCreated() }.onFailure { error ->
                    Log.w(TAG, "初始化推流端处理器 GL 资源失败: ${error.message}")
                }
            }
            newTargets?.observers?.forEach { observer ->
                runCatching { observer.onGlContextCreated() }.onFailure { error ->
                    Log.w(TAG, "初始化推流端观察者 GL 资源失败: ${error.message}")
                }
            }
            if (newTargets == null) {
                textureFrameBridge?.release(handler)
                textureFrameBridge = null
            }
        }
        // The field is updated at once, before any posted callbacks have run.
        videoProcessingGlCallbackTargets = newTargets
    }

    /**
    * WhipClient 在 cleanup 阶段也要同步释放纹理桥与处理器 GL 资源。
    * 处理器与观察者的 GL 释放在 SurfaceTextureHelper 的 handler 线程上执行，没有 handler 时直接在当前线程执行；失败会被忽略。
    */
    private fun releaseVideoProcessingGlResources() {
        val handler = surfaceTextureHelper?.handler
        val previousTargets = videoProcessingGlCallbackTargets
        if (previousTargets != null) {
            handler.runOnHandler {
                previousTargets.processors.forEach { processor ->
                    runCatching { processor.onGlContextDestroyed() }
                }
                previousTargets.observers.forEach { observer ->
                    runCatching { observer.onGlContextDestroyed() }
                }
            }
            videoProcessingGlCallbackTargets = null
        }
        // The bridge is released even when there were no GL targets.
        textureFrameBridge?.release(handler)
        textureFrameBridge = null
    }

    /**
     * Runs inline when there is no handler or the caller is already on its looper; otherwise posts
     * the action and returns before it runs.
     */
    private fun Handler?.runOnHandler(action: () -> Unit) {
        val targetHandler = this
        if (targetHandler == null) {
            action()
        } else if (Looper.myLooper() == targetHandler.looper) {
            action()
        } else {
            targetHandler.post { action() }
        }
    }

    private fun resolveUserVideoProcessor(): VideoProcessor? {
        return userVideoProcessor?.takeSupportedWhipProcessor("user")
    }

    private fun resolveBeautyVideoProcessor(): VideoProcessor? {
        if (bitmapCapturer != null || isScreenCapturerActive) {
            return null
        }
        return beautyVideoProcessor?.takeSupportedWhipProcessor("beauty")
    }

    /**
     * Processors meant for other stages are dropped with a warning instead of being attached.
     */
    private fun VideoProcessor.takeSupportedWhipProcessor(owner: String): VideoProcessor? {
        if (config.stage != VideoStage.CAPTURE_PRE_ENCODE) {
            Log.w(TAG, "WHIP only supports CAPTURE_PRE_ENCODE processors; ignore $owner processor at ${config.stage}")
            return null
        }
        return this
    }

    /**
     * Chains the processors, each taking the previous output; the original frame is passed along
     * as rootFrame so it is not released as an intermediate and stays owned by the caller.
     */
    private fun applyCpuProcessors(
        processors: List<VideoProcessor>,
        frame: SellyVideoFrame
    ): SellyVideoFrame {
        var current = frame
        for (processor in processors) {
            current = applyCpuProcessor(processor, current, frame)
        }
        return current
    }

    /**
     * Converts the current frame to the processor's format, runs it, and keeps the result only for
     * READ_WRITE with unchanged width and height. Example: a 640x360 result for a 1280x720 frame
     * is released and the current frame passes through. The converted input is released unless it
     * became the result, and the previous frame unless it is the root.
     */
    private fun applyCpuProcessor(
        processor: VideoProcessor,
        currentFrame: SellyVideoFrame,
        rootFrame: SellyVideoFrame
    ): SellyVideoFrame {
        val inputFrame = currentFrame.ensureFormat(processor.config.preferredFormat)
        val result = try {
            processor.processCpu(inputFrame)
        } catch (t: Throwable) {
            Log.w(TAG, "Processor threw: ${t.message}")
            null
        }

        // Only a READ_WRITE result with the same size as the current frame replaces it
        val accepted = if (processor.config.mode == VideoProcessMode.READ_WRITE &&
            result != null &&
            result.buffer.width == currentFrame.buffer.width &&
            result.buffer.height == currentFrame.buffer.height
        ) {
            result
        } else {
            if (result != null && result !== currentFrame && result !== inputFrame) {
                try {
                    result.release()
                } catch (_: Exception) {
                }
            }
            if (result != null && processor.config.mode == VideoProcessMode.READ_WRITE) {
                Log.w(
                    TAG,
                    "Processor returned wrong size (${result.buffer.width}x${result.buffer.height} vs ${currentFrame.buffer.width}x${currentFrame.buffer.height}), passthrough"
                )
            }
            currentFrame
        }

        if (inputFrame !== currentFrame && inputFrame !== accepted) {
            try {
                inputFrame.release()
            } catch (_: Exception) {
            }
        }
        if (accepted !== currentFrame && currentFrame !== rootFrame) {
            try {
                currentFrame.release()
            } catch (_: Exception) {
            }
        }

        return accepted
    }

    /**
     * Builds the same WebRTC factory, capturer, source, helper and track as publish(), but no
     * PeerConnection, so publish() can reuse them. Ignored while publishing, previewing or already
     * starting; setup runs on IO and errors are only logged.
     */
    fun startPreview() {
        if (isPublishing) {
            Log.w(TAG, "startPreview ignored: already publishing")
            return
        }
        if (isPreviewing) {
            SdkLog.d(TAG, "startPreview: already previewing")
            return
        }
        if (!previewStarting.compareAndSet(false, true)) {
            SdkLog.d(TAG, "startPreview ignored: already starting")
            return
        }

        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Ensure WebRTC global init once
                if (!isWebRtcInitialized) {
                    try {
                        PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(context)
                                .setEnableInternalTracer(false)
                                .setFieldTrials(H264_HIGH_PROFILE_FIELD_TRIAL)
                                .createInitializationOptions()
                        )
                        isWebRtcInitialized = true
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to initialize WebRTC for preview", e)
                        return@launch
                    }
                }

                if (eglBase == null) {
                    eglBase = if (sharedEglContext != null) {
                        EglBase.create(sharedEglContext)
                    } else {
                        EglBase.create()
                    }
                }
                // Prepare local preview target for local video rendering
                localPreviewTarget?.let { target ->
                    try {
                        // An init failure is logged and preview setup continues.
                        target.init(eglBase!!.eglBaseContext)
                    } catch (e: Exception) {
                        Log.w(TAG, "Init local preview target failed", e)
                    }
                    configurePreviewTarget(target)
                }

                if (peerConnectionFactory == null) {
                    val eglCtx = eglBase!!.eglBaseContext
                    peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(PeerConnectionFactory.Options())
                        .setVideoEncoderFactory(createVideoEncoderFactory(eglCtx))
                        .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglCtx))
                        .createPeerConnectionFactory()
                }

                // A capturer left from earlier is reused rather than recreated.
                if (videoCapturer == null) {
                    videoCapturer = createVideoCapturer(cameraEventsHandler())
                }
                val vc = videoCapturer
                if (vc == null) {
                    Log.e(TAG, "startPreview: failed to create video capturer")
                    return@launch
                }

                val decision = resolveCaptureDecision(
                    config.width,
                    config.height,
                    config.fps,
                )
                SdkLog.d(
                    TAG,
                    "Capture decision(preview/${decision.reason}): req=${config.width}x${config.height}@${config.fps} -> ${decision.width}x${decision.height}@${decision.fps}"
                )
                updateCaptureFormatIfNeeded(
                    decision.width,
                    decision.height,
                    decision.fps,
                    "preview/${decision.reason}"
                )

                if (videoSource == null) {
                    // Preview always creates a camera source, not a screencast one.
                    videoSource = peerConnectionFactory!!.createVideoSource(false)
                }
                updateOutputFormat("preview/${decision.reason}")

                if (surfaceTextureHelper == null) {
                    surfaceTextureHelper =
                        SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                    refreshVideoProcessingGlCallbacks()
                }

                val source = videoSource
                val helper = surfaceTextureHelper
                if (source != null && helper != null) {
                    val observer = source.capturerObserver
                    val wrapped = createCapturerObserver(observer)
                    activeCapturerObserver = wrapped
                    vc.initialize(helper, context, wrapped)
                    vc.startCapture(captureWidth, captureHeight, captureFps)
                    isCaptureRunning = true
                    rebuildVideoProcessingPipeline()
                    scheduleFirstFrameWatchdog("preview")
                }

                applyPreviewTransform()

                if (videoTrack == null) {
                    videoTrack = peerConnectionFactory!!.createVideoTrack(VIDEO_TRACK_ID, videoSource)
                }

                try {
                    localPreviewTarget?.let { target ->
                        configurePreviewTarget(target)
                        videoTrack?.addSink(target.videoSink)
                    }
                } catch (_: Exception) {
                }

                try {
                    for (s in extraPreviewSinks) {
                        try {
                            // Only sinks that are render targets get scaling configured; every
                            // sink is attached.
                            if (s is RtcRenderTarget) {
                                configurePreviewTarget(s)
                            }
                            videoTrack?.addSink(s)
                        } catch (_: Exception) {
                        }
                    }
                } catch (_: Exception) {
                }

                dispatchState(LiveState.Idle, "初始化预览")
                // Set last, so publish() reuses the preview objects only after setup has finished.
                isPreviewing = true
                SdkLog.d(
                    TAG,
                    "startPreview: preview started ${captureWidth}x${captureHeight}@${captureFps}"
                )
            } catch (e: Exception) {
                Log.e(TAG, "startPreview failed", e)
            } finally {
                previewStarting.set(false)
            }
        }
    }

    /**
     * Refused while publishing, since the preview capturer, source and track are the ones being
     * sent. Each release step has its own try so one failure does not skip the rest; the factory,
     * EGL base and extra sink list are kept.
     */
    fun stopPreview() {
        if (isPublishing) {
            Log.w(TAG, "stopPreview ignored: currently publishing")
            return
        }
        if (!isPreviewing) return
        try {
            try {
                videoCapturer?.stopCapture()
            } catch (_: Exception) {
            }
            try {
                videoCapturer?.dispose()
            } catch (_: Exception) {
            }
            videoCapturer = null

            try {
                localPreviewTarget?.let { videoTrack?.removeSink(it.videoSink) }
            } catch (_: Exception) {
            }
            try {
                videoTrack?.let { track ->
                    for (s in extraPreviewSinks) {
                        try {
                            track.removeSink(s)
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (_: Exception) {
            }

            try {
                videoTrack?.dispose()
            } catch (_: Exception) {
            }
            videoTrack = null

            try {
                videoSource?.dispose()
            } catch (_: Exception) {
            }
            videoSource = null

            try {
                releaseVideoProcessingGlResources()
            } catch (_: Exception) {
            }
            try {
                surfaceTextureHelper?.dispose()
            } catch (_: Exception) {
            }
            surfaceTextureHelper = null
        } catch (_: Exception) {
        } finally {
            // Cancelling stops a pending Camera1 fallback for the capturer just released.
            cancelFirstFrameWatchdog()
            isPreviewing = false
            SdkLog.d(TAG, "stopPreview: preview stopped")
        }
    }

    fun isOnPreview(): Boolean = isPreviewing

    /**
     * Only mirroring is applied, to the local and extra render targets; bitmap and screen sources
     * are not mirrored. For a front camera the default and the preview flip are combined by
     * inequality: default true with flip false mirrors, both true does not. For other cameras
     * either horizontal flip mirrors.
     */
    private fun applyPreviewTransform() {
        val isCameraCapture = !isScreenCapturerActive
                && videoCapturer !is ScreenCapturerAndroid
                && bitmapCapturer == null
        // An unknown camera name or missing enumerator counts as not front-facing.
        val isFrontCamera = isCameraCapture &&
                (currentCameraName?.let { cameraEnumerator?.isFrontFacing(it) } == true)

        val shouldMirror = if (!isCameraCapture) {
            false
        } else if (isFrontCamera) {
            isFrontCameraPreviewMirroredByDefault != isPreviewHFlip
        } else {
            isPreviewHFlip || isStreamHFlip
        }

        localPreviewTarget?.let {
            try {
                it.setMirror(shouldMirror)
            } catch (_: Exception) {
            }
        }
        extraPreviewTargets.values.forEach {
            try {
                it.setMirror(shouldMirror)
            } catch (_: Exception) {
            }
        }

        // Vertical flip would need a frame-level transform. Not implemented yet.
        if (isPreviewVFlip || isStreamVFlip) {
            Log.w(TAG, "Vertical flip requested but not applied: implement frame-level transform if needed.")
        }
    }

    private fun applyOutputFormatForOrientation() {
        updateOutputFormat("orientation")
    }

    /**
     * A camera gets 0 for portrait and 270 for landscape on top of its frames' rotation. The base
     * rotation is cleared, so the next camera frame records it again for the current camera.
     */
    private fun updateStreamRotationForOrientation() {
        streamRotation = if (streamOrientation == StreamOrientation.LANDSCAPE) 270 else 0
        baseFrameRotation = null
    }

    /**
     * The first camera frame's rotation is kept as the base, so the stream keeps one orientation
     * while the device turns. Bitmap and screen frames keep their own rotation.
     */
    private fun resolveFrameRotation(frameRotation: Int): Int {
        if (bitmapCapturer != null || isScreenCapturerActive) return frameRotation
        val base = baseFrameRotation ?: frameRotation.also { baseFrameRotation = it }
        // Example: a first camera frame at 90 in landscape gives (90 + 270) % 360 = 0, and later
        // camera frames get 0 whatever rotation they carry.
        return (base + streamRotation) % 360
    }

    /**
     * Output size comes from streamConfig, turned to streamOrientation and made even; fps follows
     * captureFps, else the config fps. Example: 1280x720 in portrait gives 720x1280. Without a
     * video source only the fields update.
     */
    private fun updateOutputFormat(reason: String) {
        val (targetWidth, targetHeight) = resolveOutputSize(
            streamConfig.width,
            streamConfig.height,
            streamOrientation,
        )
        outputWidth = evenSize(targetWidth)
        outputHeight = evenSize(targetHeight)
        outputFps = if (captureFps > 0) captureFps else streamConfig.fps
        videoSource?.adaptOutputFormat(outputWidth, outputHeight, outputFps)
        SdkLog.d(
            TAG,
            "updateOutputFormat($reason): out=${outputWidth}x${outputHeight}@${outputFps} orient=${streamOrientation}",
        )
    }

    /**
     * Returns the configured size with its long side matched to the orientation, after clamping
     * both values to at least 1. A square size counts as landscape and comes back unchanged.
     */
    private fun resolveOutputSize(
        width: Int,
        height: Int,
        orientation: StreamOrientation,
    ): Pair<Int, Int> {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        val isLandscape = w >= h
        return if (orientation == StreamOrientation.PORTRAIT) {
            if (isLandscape) h to w else w to h
        } else {
            if (isLandscape) w to h else h to w
        }
    }

    /**
     * Clamps the request to at least 1 and picks a camera format; with no known formats the
     * clamped request is used as it is, with reason no_formats.
     */
    private fun resolveCaptureDecision(
        userWidth: Int,
        userHeight: Int,
        targetFps: Int,
    ): CaptureDecision {
        val requestedWidth = userWidth.coerceAtLeast(1)
        val requestedHeight = userHeight.coerceAtLeast(1)
        val desiredFps = targetFps.coerceAtLeast(1)

        val formats = resolveSupportedFormats()
        if (formats.isEmpty()) {
            return CaptureDecision(requestedWidth, requestedHeight, desiredFps, "no_formats")
        }

        return selectCaptureDecision(requestedWidth, requestedHeight, desiredFps, formats)
    }

    /**
     * Uses the current camera, else the first camera with the configured facing, else the first
     * camera at all, so formats can be read before any capturer exists.
     */
    private fun resolveSupportedFormats(): List<CameraEnumerationAndroid.CaptureFormat> {
        val enumerator = ensureCameraEnumerator() ?: return emptyList()
        val cameraName = currentCameraName ?: selectCameraNameForFormat(enumerator) ?: return emptyList()
        return enumerator.getSupportedFormats(cameraName)
    }

    /**
     * Tries four rules in order, comparing long and short sides so orientation does not matter:
     * the smallest format covering both sides at the target fps; the smallest covering both at a
     * lower fps; one covering the long side at the target fps with the least excess, then smallest
     * area; otherwise the format closest in summed side difference.
     */
    private fun selectCaptureDecision(
        requestedWidth: Int,
        requestedHeight: Int,
        targetFps: Int,
        formats: List<CameraEnumerationAndroid.CaptureFormat>,
    ): CaptureDecision {
        val requestedLong = maxOf(requestedWidth, requestedHeight)
        val requestedShort = minOf(requestedWidth, requestedHeight)

        // Example: a 1920x1080 request at 30 with formats 1280x720, 1920x1080 and 3840x2160, all
        // reaching 30 fps, gives 1920x1080 with reason full_match.
        val fullMatch = formats.filter { fmt ->
            longerSide(fmt) >= requestedLong &&
                shorterSide(fmt) >= requestedShort &&
                supportsFps(targetFps, fmt)
        }
        if (fullMatch.isNotEmpty()) {
            val candidate = fullMatch.minByOrNull { formatArea(it) } ?: fullMatch.first()
            return CaptureDecision(candidate.width, candidate.height, targetFps, "full_match")
        }

        val fpsDowngrade = formats.filter { fmt ->
            longerSide(fmt) >= requestedLong &&
                shorterSide(fmt) >= requestedShort
        }
        if (fpsDowngrade.isNotEmpty()) {
            val candidate = fpsDowngrade.minByOrNull { formatArea(it) } ?: fpsDowngrade.first()
            // Example: when the smallest covering format reaches only 24 fps and the target is 30,
            // 24 is used.
            val downgradedFps = minOf(targetFps, formatMaxFps(targetFps, candidate))
            return CaptureDecision(candidate.width, candidate.height, downgradedFps, "fps_downgrade")
        }

        val shortDowngrade = formats.filter { fmt ->
            longerSide(fmt) >= requestedLong &&
                supportsFps(targetFps, fmt)
        }
        if (shortDowngrade.isNotEmpty()) {
            // Least excess on the long side wins first, so a 1920 request prefers a 1920-wide
            // format over a 2560-wide one even if the latter has a smaller area.
            val candidate = shortDowngrade.minWithOrNull(
                compareBy<CameraEnumerationAndroid.CaptureFormat> { longerSide(it) - requestedLong }
                    .thenBy { formatArea(it) }
            ) ?: shortDowngrade.first()
            return CaptureDecision(candidate.width, candidate.height, targetFps, "short_downgrade")
        }

        // Example: a 1920x1080 request against only 1280x720 and 640x480 picks 1280x720, since 640
        // + 360 = 1000 is below 1280 + 600 = 1880.
        val closest = formats.minWithOrNull(
            compareBy<CameraEnumerationAndroid.CaptureFormat> {
                abs(longerSide(it) - requestedLong) +
                    abs(shorterSide(it) - requestedShort)
            }.thenBy { formatArea(it) }
        ) ?: formats.first()
        val closestFps = minOf(targetFps, formatMaxFps(targetFps, closest))
        return CaptureDecision(closest.width, closest.height, closestFps, "closest_fallback")
    }

    private fun selectCameraNameForFormat(enumerator: CameraEnumerator): String? {
        val preferFront = config.facing == CameraHelper.Facing.FRONT
        val names = enumerator.deviceNames
        return names.firstOrNull { name ->
            if (preferFront) enumerator.isFrontFacing(name) else enumerator.isBackFacing(name)
        } ?: names.firstOrNull()
    }

    /**
     * Identical values return without touching the capturer. Otherwise the format is stored and
     * the current capturer is asked to switch; if changeCaptureFormat throws, a camera restart
     * picks up the stored values.
     */
    private fun updateCaptureFormatIfNeeded(
        targetWidth: Int,
        targetHeight: Int,
        targetFps: Int,
        reason: String,
    ) {
        if (captureWidth == targetWidth && captureHeight == targetHeight && captureFps == targetFps) {
            return
        }
        captureWidth = targetWidth
        captureHeight = targetHeight
        captureFps = targetFps
        try {
            videoCapturer?.changeCaptureFormat(captureWidth, captureHeight, captureFps)
        } catch (e: Exception) {
            Log.w(TAG, "changeCaptureFormat($reason) fallback via restart: ${e.message}")
            scheduleCameraRestart(reason)
        }
    }

    /**
     * Wraps the given observer with the interceptor from buildFrameInterceptor, which reads the
     * current pipeline snapshot on every frame.
     */
    private fun createCapturerObserver(downstream: CapturerObserver): InterceptingCapturerObserver {
        return InterceptingCapturerObserver(downstream) { buildFrameInterceptor() }
    }

    private fun obtainTextureFrameBridge(): WebRtcTextureFrameBridge {
        val existing = textureFrameBridge
        if (existing != null) {
            return existing
        }
        val bridge = WebRtcTextureFrameBridge("WhipClient-capture")
        textureFrameBridge = bridge
        return bridge
    }

    private fun logUnsupportedTextureFrameSourceOnce(frame: VideoFrame) {
        if (loggedUnsupportedTextureFrameSource) {
            return
        }
        Log.w(
            TAG,
            "WHIP texture processing requires texture-backed frames; current buffer is " +
                frame.buffer::class.java.simpleName +
                ". Falling back to CPU path.",
        )
        loggedUnsupportedTextureFrameSource = true
    }

    private fun logUnsupportedTextureBufferImplOnce(buffer: VideoFrame.TextureBuffer) {
        if (loggedUnsupportedTextureBufferImpl) {
            return
        }
        Log.w(
            TAG,
            "WHIP texture processing requires TextureBufferImpl metadata; current buffer is " +
                buffer.javaClass.simpleName +
                ". Falling back to CPU path.",
        )
        loggedUnsupportedTextureBufferImpl = true
    }

    /**
     * Logs the CPU stage lists once per client, the first time CPU work runs on texture-backed
     * frames.
     */
    private fun logCpuStageOnTexturePathOnce(pipeline: VideoProcessingPipeline) {
        if (loggedCpuStageOnTexturePath) {
            return
        }
        Log.w(
            TAG,
            "WHIP capture CPU stage active on texture-backed frames. " +
                "processors=${pipeline.cpuProcessors.size}[${pipeline.cpuProcessors.joinToString { it.javaClass.simpleName }}], " +
                "observers=${pipeline.cpuObservers.size}[${pipeline.cpuObservers.joinToString { it.javaClass.simpleName }}]. " +
                "This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers/processors unless CPU access is required.",
        )
        loggedCpuStageOnTexturePath = true
    }

    /**
     * Reflection check whether the processor's class overrides processCpu; objects keeping the
     * default implementation are skipped on each frame.
     */
    private fun hasCpuCallback(target: VideoProcessor): Boolean {
        return target.overridesMethod(VideoProcessor::class.java, "processCpu", SellyVideoFrame::class.java)
    }

    private fun hasTextureCallback(target: VideoProcessor): Boolean {
        return target.overridesMethod(
            VideoProcessor::class.java,
            "processTexture",
            VideoTextureFrame::class.java,
            Int::class.javaPrimitiveType!!,
        )
    }

    private fun hasCpuCallback(target: VideoFrameObserver): Boolean {
        return target.overridesMethod(VideoFrameObserver::class.java, "onFrame", SellyVideoFrame::class.java)
    }

    private fun hasTextureCallback(target: VideoFrameObserver): Boolean {
        return target.overridesMethod(
            VideoFrameObserver::class.java,
            "onTextureFrame",
            VideoTextureFrame::class.java,
        )
    }

    // True when the receiver's class overrides the method of ownerType; assumed true if the lookup fails.
    private fun Any.overridesMethod(ownerType: Class<*>, name: String, vararg parameterTypes: Class<*>): Boolean {
        return try {
            // getMethod finds public methods including inherited ones; a declaring class other
            // than the base type means the method was overridden.
            javaClass.getMethod(name, *parameterTypes).declaringClass != ownerType
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * 按观察者偏好的格式分发 CPU 帧，同一格式只转换一次，转换出的帧在分发结束后释放。
     */
    private fun dispatchCpuObservers(observers: List<VideoFrameObserver>, currentFrame: SellyVideoFrame) {
        val convertedFrames = LinkedHashMap<VideoProcessFormat, SellyVideoFrame>()
        try {
            observers.forEach { observer ->
                val format = observer.config.preferredFormat
                // Example: with two observers wanting the frame's own format and two wanting
                // another format, the first pair get the frame itself and one conversion is made
                // and shared by the second pair.
                val observerInput = convertedFrames[format] ?: if (currentFrame.matchesFormat(format)) {
                    currentFrame
                } else {
                    currentFrame.ensureFormat(format).also { convertedFrames[format] = it }
                }
                try {
                    observer.onFrame(observerInput)
                } catch (error: Throwable) {
                    Log.w(TAG, "WHIP observer threw: ${error.message}")
                }
            }
        } finally {
            convertedFrames.values.forEach { frame ->
                try {
                    frame.release()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * 构建 WebRTC 视频帧拦截器。
     */
    private fun buildFrameInterceptor(): WebRtcFrameInterceptor {
        // Per frame: apply the rotation, run texture processors and observers on a standardized
        // RGB texture, then CPU processors and observers, then build an output frame from
        // whichever stage last wrote. null is returned whenever the result would be the incoming
        // frame unchanged.
        return WebRtcFrameInterceptor { frame ->
            val originalFrame = frame
            val targetRotation = resolveFrameRotation(frame.rotation)
            val rotatedFrame = if (targetRotation != frame.rotation) {
                // retain() gives the rotated wrapper its own reference to the shared buffer, so
                // releasing the wrapper later leaves the original frame's buffer intact.
                frame.retain()
                VideoFrame(frame.buffer, targetRotation, frame.timestampNs)
            } else {
                frame
            }
            val pipeline = effectiveVideoProcessingPipeline
            if (pipeline.isEmpty) {
                return@WebRtcFrameInterceptor if (rotatedFrame === originalFrame) null else rotatedFrame
            }

            // 运行期仅挑选真实实现了对应回调的对象。
            val activeTextureProcessors = pipeline.textureProcessors.filter { hasTextureCallback(it) }
            val activeCpuProcessors = pipeline.cpuProcessors.filter { hasCpuCallback(it) }
            val activeTextureObservers = pipeline.textureObservers.filter { hasTextureCallback(it) }
            val activeCpuObservers = pipeline.cpuObservers.filter { hasCpuCallback(it) }

            if (activeTextureProcessors.isEmpty() &&
                activeCpuProcessors.isEmpty() &&
                activeTextureObservers.isEmpty() &&
                activeCpuObservers.isEmpty()
            ) {
                return@WebRtcFrameInterceptor if (rotatedFrame === originalFrame) null else rotatedFrame
            }

            val sourceBuffer = rotatedFrame.buffer
            val sourceTextureBuffer = sourceBuffer as? VideoFrame.TextureBuffer
            val textureBufferImpl = sourceTextureBuffer as? TextureBufferImpl
            val needTextureStage = activeTextureProcessors.isNotEmpty() || activeTextureObservers.isNotEmpty()

            // Texture id 0 means no usable texture; it stays 0 when the frame is not a
            // TextureBufferImpl or standardization fails, which later rules out the texture output
            // path.
            var currentTextureId = 0
            var currentTextureWidth = sourceTextureBuffer?.width ?: 0
            var currentTextureHeight = sourceTextureBuffer?.height ?: 0
            var currentOwnedTexture: WebRtcTextureFrameBridge.ManagedRgbTexture? = null
            var textureWriterChanged = false

            if (needTextureStage) {
                if (sourceTextureBuffer == null) {
                    logUnsupportedTextureFrameSourceOnce(rotatedFrame)
                } else if (textureBufferImpl == null) {
                    logUnsupportedTextureBufferImplOnce(sourceTextureBuffer)
                } else {
                    val bridge = obtainTextureFrameBridge()
                    // The result is either a texture the bridge created, marked owned, or one it
                    // does not own; only owned textures are released by this code.
                    val standardizedTexture = bridge.standardizeTexture(sourceTextureBuffer)
                    if (standardizedTexture != null) {
                        currentTextureId = standardizedTexture.textureId
                        currentTextureWidth = standardizedTexture.width
                        currentTextureHeight = standardizedTexture.height
                        currentOwnedTexture = standardizedTexture.takeIf { it.owned }

                        // READ_WRITE processors get a fresh owned texture to draw into, pre-filled
                        // with the current image unless fullRewrite is set; other modes get -1 as
                        // the output id.
                        activeTextureProcessors.forEach { processor ->
                            val outputTexture = if (processor.config.mode == VideoProcessMode.READ_WRITE) {
                                bridge.createOwnedTexture(currentTextureWidth, currentTextureHeight)
                            } else {
                                null
                            }
                            val outputTextureId = outputTexture?.textureId ?: -1
                            try {
                                if (outputTexture != null && !processor.config.fullRewrite) {
                                    bridge.copyRgbTextureTo(
                                        inputTextureId = currentTextureId,
                                        outputTextureId = outputTextureId,
                                        width = currentTextureWidth,
                                        height = currentTextureHeight
                                    )
                                }

                                processor.processTexture(
                                    VideoTextureFrame(
                                        textureId = currentTextureId,
                                        width = currentTextureWidth,
                                        height = currentTextureHeight,
                                        rotation = targetRotation,
                                        timestampNs = rotatedFrame.timestampNs,
                                        transformMatrix = null
                                    ),
                                    outputTextureId
                                )
                            } catch (error: Throwable) {
                                // A throwing processor is skipped: its output texture is freed and
                                // the current texture stays as input for the next processor.
                                Log.w(TAG, "WHIP texture processor threw: ${error.message}")
                                outputTexture?.releaseNow()
                                return@forEach
                            }

                            // After a READ_WRITE pass the output becomes the current texture and
                            // the previously owned one is released, so at most one owned texture
                            // is held between processors.
                            if (processor.config.mode == VideoProcessMode.READ_WRITE) {
                                if (outputTexture != null) {
                                    if (currentOwnedTexture !== null && currentOwnedTexture !== outputTexture) {
                                        currentOwnedTexture.releaseNow()
                                    }
                                    currentOwnedTexture = outputTexture
                                    currentTextureId = outputTexture.textureId
                                    textureWriterChanged = true
                                } else {
                                    Log.w(TAG, "WHIP texture processor requested READ_WRITE without output texture, passthrough")
                                }
                            } else {
                                outputTexture?.releaseNow()
                            }
                        }

                        // Texture observers all see one frame built from the final texture, after
                        // every processor has run.
                        if (activeTextureObservers.isNotEmpty()) {
                            val observerTextureFrame = VideoTextureFrame(
                                textureId = currentTextureId,
                                width = currentTextureWidth,
                                height = currentTextureHeight,
                                rotation = targetRotation,
                                timestampNs = rotatedFrame.timestampNs,
                                transformMatrix = null
                            )
                            activeTextureObservers.forEach { observer ->
                                try {
                                    observer.onTextureFrame(observerTextureFrame)
                                } catch (error: Throwable) {
                                    Log.w(TAG, "WHIP texture observer threw: ${error.message}")
                                }
                            }
                        }
                    }
                }
            }

            var cpuWriterChanged = false
            var cpuOutputFrame: SellyVideoFrame? = null
            val needCpuStage = activeCpuProcessors.isNotEmpty() || activeCpuObservers.isNotEmpty()
            if (needCpuStage) {
                if (textureBufferImpl != null) {
                    logCpuStageOnTexturePathOnce(
                        VideoProcessingPipeline(
                            cpuProcessors = activeCpuProcessors,
                            cpuObservers = activeCpuObservers
                        )
                    )
                }
                // When a texture processor changed the image, the CPU stage reads from that
                // texture; otherwise it converts the rotated frame directly.
                val cpuInput = if (textureWriterChanged && textureBufferImpl != null && currentTextureId > 0) {
                    obtainTextureFrameBridge().toSellyVideoFrame(
                        textureId = currentTextureId,
                        width = currentTextureWidth,
                        height = currentTextureHeight,
                        rotation = targetRotation,
                        timestampNs = rotatedFrame.timestampNs,
                        templateBuffer = textureBufferImpl
                    )
                } else {
                    rotatedFrame.toSellyVideoFrame()
                }
                // If conversion fails, the owned texture is freed and the rotated frame is
                // returned without any processing.
                if (cpuInput == null) {
                    currentOwnedTexture?.releaseNow()
                    return@WebRtcFrameInterceptor if (rotatedFrame === originalFrame) null else rotatedFrame
                }
                var observerFrame = cpuInput
                try {
                    if (activeCpuProcessors.isNotEmpty()) {
                        val processed = applyCpuProcessors(activeCpuProcessors, cpuInput)
                        if (processed !== cpuInput) {
                            cpuWriterChanged = true
                            cpuOutputFrame = processed
                            observerFrame = processed
                        }
                    }
                    if (activeCpuObservers.isNotEmpty()) {
                        // Observers see the processed frame when a processor changed it, otherwise
                        // the unmodified input.
                        dispatchCpuObservers(activeCpuObservers, observerFrame)
                    }
                } finally {
                    // cpuInput is released here; a processed frame survives in cpuOutputFrame
                    // until it is converted below.
                    cpuInput.release()
                }
            }

            // A CPU change wins over a texture change, since the CPU stage already started from
            // the processed texture.
            val outputFrame = when {
                cpuWriterChanged -> runCatching { cpuOutputFrame?.toWebRtcVideoFrame() }
                    .onFailure { error ->
                        Log.w(TAG, "外部处理器输出转换失败: ${error.message}")
                    }
                    .getOrNull()
                textureWriterChanged && textureBufferImpl != null && currentTextureId > 0 -> {
                    val bridge = obtainTextureFrameBridge()
                    // If the current texture is the owned one it is handed to the output frame and
                    // no longer released here; otherwise it is copied so the output frame has a
                    // texture of its own.
                    val outputTexture = if (currentOwnedTexture?.textureId == currentTextureId) {
                        currentOwnedTexture.also { currentOwnedTexture = null }
                    } else {
                        bridge.copyRgbTexture(
                            textureId = currentTextureId,
                            width = currentTextureWidth,
                            height = currentTextureHeight
                        )
                    }
                    outputTexture?.let {
                        bridge.toVideoFrame(
                            texture = it,
                            rotation = targetRotation,
                            timestampNs = rotatedFrame.timestampNs,
                            templateBuffer = textureBufferImpl
                        )
                    }
                }
                else -> null
            }

            cpuOutputFrame?.let {
                try {
                    it.release()
                } catch (_: Exception) {
                }
            }
            currentOwnedTexture?.releaseNow()

            // The rotated wrapper is released only when a new output frame replaces it; otherwise
            // the wrapper itself is returned.
            if (outputFrame != null && rotatedFrame !== originalFrame) {
                try {
                    rotatedFrame.release()
                } catch (_: Exception) {
                }
            }

            return@WebRtcFrameInterceptor outputFrame ?: if (rotatedFrame === originalFrame) null else rotatedFrame
        }
    }

    /**
     * Raises values below 2 to 2 and rounds odd values down: 721 gives 720 and 1 gives 2.
     */
    private fun evenSize(value: Int): Int {
        var size = value
        if (size < 2) size = 2
        if (size % 2 != 0) size -= 1
        return size
    }

    /**
     * Needs an existing video source and texture helper, so preview or publish must have started.
     * A later call while a bitmap is active only swaps the pixels. The first call keeps the camera
     * in previousCameraCapturer, saves the camera format, sets the capture size to the oriented
     * output size and starts the bitmap capturer without the beauty processor.
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        SdkLog.d(TAG, "setBitmapAsVideoSource called, bitmap size: ${bitmap.width}x${bitmap.height}")
        SdkLog.d(TAG, "Current capture resolution: ${captureWidth}x${captureHeight}")
        
        if (bitmap.isRecycled) {
            Log.e(TAG, "setBitmapAsVideoSource: bitmap is recycled")
            return false
        }
        val vSource = videoSource ?: run {
            Log.e(TAG, "setBitmapAsVideoSource: videoSource is null")
            return false
        }

        // If already using bitmap capturer, hot-swap pixels without recreating
        bitmapCapturer?.let { existing ->
            existing.updateBitmap(bitmap)
            SdkLog.d(TAG, "BitmapVideoCapturer updated with new bitmap")
            return true
        }

        var pendingBitmapCapturer: BitmapVideoCapturer? = null
        return try {
            // Create bitmap capturer
            val newCapturer = BitmapVideoCapturer(bitmap).apply {
                setScaleMode(BitmapVideoCapturer.Companion.ScaleMode.FIT)
            }
            pendingBitmapCapturer = newCapturer
            SdkLog.d(TAG, "BitmapVideoCapturer created with FIT scale mode")

            // Stop previous camera capturer gently
            videoCapturer?.let { currentCapturer ->
                if (previousCameraCapturer == null) {
                    previousCameraCapturer = currentCapturer
                    try {
                        currentCapturer.stopCapture()
                        SdkLog.d(TAG, "Previous camera capturer stopped (gentle, not disposed)")
                    } catch (e: Exception) {
                        Log.w(TAG, "Stop previous camera capturer fail: ${e.message}")
                    }
                }
            }

            bitmapCapturer = newCapturer
            // Rebuilt before the capturer starts, so the first bitmap frame already skips the
            // beauty processor.
            rebuildVideoProcessingPipeline()
            SdkLog.d(TAG, "Interceptor chain rebuilt for bitmap source (user only)")
            
            // Save current capture state before switching to bitmap
            if (savedCaptureStateWhileBitmap == null) {
                savedCaptureStateWhileBitmap = CaptureState(
                    width = captureWidth,
                    height = captureHeight,
                    fps = captureFps
                )
            }

            // Set capture format based on current stream orientation
            val (targetW, targetH) = resolveOutputSize(streamConfig.width, streamConfig.height, streamOrientation)
            captureWidth = evenSize(targetW)
            captureHeight = evenSize(targetH)
            captureFps = if (captureFps > 0) captureFps else streamConfig.fps

            val sth = surfaceTextureHelper
            if (sth != null) {
                val downstream = vSource.capturerObserver
                val observer = createCapturerObserver(downstream)
                activeCapturerObserver = observer

                newCapturer.initialize(sth, context, observer)
                newCapturer.startCapture(captureWidth, captureHeight, captureFps)
                videoCapturer = newCapturer
                isCaptureRunning = true
                // Bitmap capture turns both video flags on, overriding a camera that had been
                // disabled.
                captureVideoEnabled = true
                sendVideoEnabled = true
                applyVideoSenderState()
                applyPreviewTransform()
                SdkLog.i(TAG, "Successfully switched to BitmapVideoCapturer (gentle)")
                SdkLog.d(TAG, "Bitmap will be scaled to fit ${captureWidth}x${captureHeight} with aspect ratio preserved")
                true
            } else {
                // bitmapCapturer is reset so the next call creates a capturer instead of only
                // updating the bitmap.
                if (bitmapCapturer === newCapturer) {
                    bitmapCapturer = null
                    rebuildVideoProcessingPipeline()
                }
                Log.w(TAG, "surfaceTextureHelper is null, cannot initialize bitmap capturer")
                false
            }
        } catch (e: Exception) {
            if (bitmapCapturer === pendingBitmapCapturer) {
                // clear on failure
                bitmapCapturer = null
                rebuildVideoProcessingPipeline()
            }
            Log.e(TAG, "Exception in setBitmapAsVideoSource", e)
            false
        }
    }

    /**
     * Needs an existing video source. Applies the requested or current format, recreates the
     * texture helper, builds a screen capturer from the projection Intent and swaps it in through
     * switchVideoCapturer, which keeps the camera for later restore. Returns true without change
     * while screen capture is already active.
     */
    fun startScreenCapture(data: Intent, width: Int? = null, height: Int? = null, fps: Int? = null): Boolean {
        if (isScreenCapturerActive) return true
        val vSource = videoSource ?: run {
            Log.e(TAG, "startScreenCapture failed: videoSource is null (publish/preview not ready)")
            return false
        }
        val targetW = width ?: captureWidth
        val targetH = height ?: captureHeight
        val targetFps = fps ?: captureFps

        // 先设置采集格式，确保在第一帧到来前就以目标分辨率对齐
        captureWidth = targetW
        captureHeight = targetH
        captureFps = targetFps
        updateOutputFormat("screenCapture")

        // 停掉 GL 预处理资源
        releaseVideoProcessingGlResources()

        // 确保 surfaceTextureHelper 重新创建
        try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
        surfaceTextureHelper = null
        if (eglBase == null) eglBase = EglBase.create()
        // GL callbacks are sent again for the new helper's thread.
        if (surfaceTextureHelper == null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
            refreshVideoProcessingGlCallbacks()
        }

        // Callback for projection lifecycle
        val projectionCallback = object : android.media.projection.MediaProjection.Callback() {
            // When the projection stops from outside, capture goes back to the camera.
            override fun onStop() {
                Log.w(TAG, "MediaProjection stopped by system/user")
                // 同步停回摄像头
                stopScreenCapture()
            }
        }

        val newCapturer = try {
            ScreenCapturerAndroid(data, projectionCallback)
        } catch (e: Exception) {
            Log.e(TAG, "startScreenCapture: create capturer failed: ${e.message}")
            return false
        }

        applyPreviewTransform()
        val ok = switchVideoCapturer(newCapturer)
        if (ok) {
            screenCapturer = newCapturer
            isScreenCapturerActive = true
            // Rebuilt after the active flag is set, so the beauty processor is dropped for screen
            // frames.
            rebuildVideoProcessingPipeline()
            try { videoSource?.setIsScreencast(true) } catch (_: Exception) {}
            applyPreviewTransform()
        } else {
            try { newCapturer.dispose() } catch (_: Exception) {}
        }
        return ok
    }

    /**
     * Restores the saved camera, or creates a new one, through switchVideoCapturer, then clears
     * the screen state and the saved camera. Returns false, leaving screen capture active, when no
     * camera is available or the switch fails.
     */
    fun stopScreenCapture(): Boolean {
        if (!isScreenCapturerActive) return true
        val cameraToRestore = previousCameraCapturer ?: createVideoCapturer(cameraEventsHandler())
        if (cameraToRestore == null) {
            Log.e(TAG, "stopScreenCapture: no camera capturer to restore")
            return false
        }
        val ok = switchVideoCapturer(cameraToRestore)
        if (ok) {
            try { screenCapturer?.stopCapture() } catch (_: Exception) {}
            try { screenCapturer?.dispose() } catch (_: Exception) {}
            screenCapturer = null
            isScreenCapturerActive = false
            previousCameraCapturer = null
            try { videoSource?.setIsScreencast(false) } catch (_: Exception) {}
            applyPreviewTransform()
            rebuildVideoProcessingPipeline()
        }
        return ok
    }

    /**
     * Disposes the bitmap capturer, then restarts the saved camera, or a new one, with the format
     * saved before the bitmap switch, on the current helper with a fresh intercepting observer.
     * Returns at once when no bitmap source is active; failures are logged.
     */
    fun restoreCameraVideoSource() {
        if (bitmapCapturer == null) return
        try {
            try { bitmapCapturer?.stopCapture() } catch (_: Exception) {}
            try { bitmapCapturer?.dispose() } catch (_: Exception) {}
            bitmapCapturer = null
            SdkLog.d(TAG, "Bitmap capturer stopped & disposed")

            val toRestore = previousCameraCapturer ?: createVideoCapturer(cameraEventsHandler())
            if (toRestore == null) {
                Log.e(TAG, "restoreCameraVideoSource: no camera capturer available")
                previousCameraCapturer = null
                return
            }

            savedCaptureStateWhileBitmap?.let { s ->
                captureWidth = s.width
                captureHeight = s.height
                captureFps = s.fps
                savedCaptureStateWhileBitmap = null
            }

            val vSource = videoSource
            val sth = surfaceTextureHelper
            if (vSource == null) {
                Log.e(TAG, "restoreCameraVideoSource: videoSource null")
                return
            }
            if (sth == null) {
                Log.e(TAG, "restoreCameraVideoSource: surfaceTextureHelper null")
                return
            }

            val downstream = vSource.capturerObserver
            val observer = createCapturerObserver(downstream)
            activeCapturerObserver = observer

            toRestore.initialize(sth, context, observer)
            toRestore.startCapture(captureWidth, captureHeight, captureFps)
            videoCapturer = toRestore
            isCaptureRunning = true
            SdkLog.d(TAG, "Camera capturer restored")
            scheduleFirstFrameWatchdog("restore_camera")

            // Clears the base rotation so the camera's next frame records it again after the
            // bitmap frames.
            baseFrameRotation = null
            applyPreviewTransform()
            rebuildVideoProcessingPipeline()
            SdkLog.d(TAG, "Interceptor chain rebuilt after camera source restore")
            previousCameraCapturer = null
        } catch (e: Exception) {
            Log.e(TAG, "restoreCameraVideoSource failed", e)
        }
    }

    /**
     * Fits the requested size to a camera format at the config fps, then updates capture and
     * output formats; the output size still comes from streamConfig, not from the request.
     */
    fun changeResolution(width: Int, height: Int) {
        val decision = resolveCaptureDecision(width, height, streamConfig.fps)
        SdkLog.d(
            TAG,
            "Capture decision(changeResolution/${decision.reason}): " +
                "req=${width}x${height}@${streamConfig.fps} -> ${decision.width}x${decision.height}@${decision.fps}"
        )
        updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, "changeResolution/${decision.reason}")
        updateOutputFormat("changeResolution/${decision.reason}")
    }

    /**
     * Add an extra preview sink that mirrors the publish frames.
     *
     * @param target The RtcRenderTarget to receive frames
     */
    fun addPreviewSink(target: RtcRenderTarget) {
        addPreviewSink(target.videoSink, target)
    }

    /**
     * Add an extra preview sink that mirrors the publish frames (raw VideoSink).
     */
    fun addPreviewSink(sink: VideoSink) {
        addPreviewSink(sink, sink as? RtcRenderTarget)
    }

    /**
     * Creates the EGL base if needed so the target can be initialized before any preview. Adding
     * the same sink again only updates its render target and mirroring, so it is not attached
     * twice. A sink added before the track exists is attached when preview or publish creates the
     * track.
     */
    private fun addPreviewSink(sink: VideoSink, renderTarget: RtcRenderTarget?) {
        try {
            if (eglBase == null) {
                // Prefer sharing the provided EGL context
                eglBase = if (sharedEglContext != null) EglBase.create(sharedEglContext) else EglBase.create()
            }

            // Initialize RtcRenderTarget if provided and not yet initialized
            if (renderTarget != null) {
                try {
                    renderTarget.init(eglBase!!.eglBaseContext)
                    SdkLog.d(TAG, "Initialized RtcRenderTarget for preview sink")
                } catch (e: Exception) {
                    // Already initialized or init failed, continue
                    SdkLog.d(TAG, "RtcRenderTarget already initialized or init failed: ${e.message}")
                }

                configurePreviewTarget(renderTarget)
            }

            // A sink already present is not added to the track again.
            if (extraPreviewSinks.contains(sink)) {
                if (renderTarget != null) {
                    extraPreviewTargets[sink] = renderTarget
                }
                applyPreviewTransform()
                return
            }

            extraPreviewSinks.add(sink)
            if (renderTarget != null) {
                extraPreviewTargets[sink] = renderTarget
            }

            videoTrack?.let {
                try {
                    it.addSink(sink)
                    SdkLog.d(TAG, "Added preview sink to video track")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to add sink to video track: ${e.message}")
                }
            }

            applyPreviewTransform()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add preview sink", e)
        }
    }

    /** @deprecated Use [addPreviewSink]. */
    @Deprecated("Use addPreviewSink(sink: VideoSink) instead.", ReplaceWith("addPreviewSink(renderer as VideoSink)"))
    fun addPreviewSink(renderer: SurfaceViewRenderer) = addPreviewSink(renderer as VideoSink)

    /**
     * Remove a previously added preview sink.
     *
     * @param target The RtcRenderTarget to remove
     */
    fun removePreviewSink(target: RtcRenderTarget) {
        removePreviewSink(target.videoSink)
    }

    /**
     * Also drops the sink from the stored list, so later track creation does not reattach it.
     */
    fun removePreviewSink(sink: VideoSink) {
        try {
            extraPreviewSinks.remove(sink)
            extraPreviewTargets.remove(sink)
            videoTrack?.let {
                try { it.removeSink(sink) } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /** @deprecated Use [removePreviewSink]. */
    @Deprecated("Use removePreviewSink(sink: VideoSink) instead.", ReplaceWith("removePreviewSink(renderer as VideoSink)"))
    fun removePreviewSink(renderer: SurfaceViewRenderer) = removePreviewSink(renderer as VideoSink)

    private fun configurePreviewTarget(target: RtcRenderTarget) {
        try {
            target.setEnableHardwareScaler(true)
            target.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        } catch (_: Exception) {}
    }

    /**
     * Started on CONNECTED and stopped on DISCONNECTED, rebuild, stop and cleanup. The collector
     * reads the current connection through a lambda, and each snapshot is dispatched as Publishing
     * with detail stats; bitrate_kbps is the sum of video and audio.
     */
    private fun startStatsCollection() {
        if (statsCollector != null) return
        statsCollector = RtcStatsCollector(coroutineScope).apply {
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
        // Uses its own enumerator chosen only by Camera2 support, independent of preferCamera1 and
        // the fallback flag; formats are sorted by width, then height, then maximum frame rate.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
        val result = LinkedHashMap<String, List<CameraEnumerationAndroid.CaptureFormat>>()
        enumerator.deviceNames.forEach { name ->
            val formats = enumerator.getSupportedFormats(name)
            result[name] = formats!!.sortedWith(
                compareBy<CameraEnumerationAndroid.CaptureFormat> { it.width }
                    .thenBy { it.height }
                    .thenBy { it.framerate.max }
            )
        }
        return result
    }

    /**
     * Checks run in order on the lowercased message and the first match wins, so a message
     * containing both timeout and 401 maps to the timeout text. Unmatched errors return the raw
     * message.
     */
    internal fun mapErrorToFriendlyMessage(e: Exception): String {
        val msg = e.message?.lowercase() ?: ""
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

    /**
     * reason names the selectCaptureDecision rule that produced the values and only feeds log text
     * and restart reasons.
     */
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

    // Nested types that group video processors and frame observers, and the sealed
    // result types returned for WHIP SDP exchanges.
    private data class VideoProcessingGlCallbackTargets(
        val processors: List<VideoProcessor> = emptyList(),
        val observers: List<VideoFrameObserver> = emptyList()
    ) {
        val isEmpty: Boolean
            get() = processors.isEmpty() && observers.isEmpty()
    }

    /**
     * Immutable, so the frame thread can read one snapshot while another thread swaps in a new
     * one.
     */
    private data class VideoProcessingPipeline(
        val textureProcessors: List<VideoProcessor> = emptyList(),
        val cpuProcessors: List<VideoProcessor> = emptyList(),
        val textureObservers: List<VideoFrameObserver> = emptyList(),
        val cpuObservers: List<VideoFrameObserver> = emptyList()
    ) {
        val isEmpty: Boolean
            get() = textureProcessors.isEmpty() &&
                cpuProcessors.isEmpty() &&
                textureObservers.isEmpty() &&
                cpuObservers.isEmpty()
    }

    /**
     * TransientFailure leads to a retry only during a rebuild; FatalFailure ends the session.
     */
    internal sealed interface WhipSdpResult {
        data class Success(val answerSdp: String) : WhipSdpResult
        data class TransientFailure(
            val detail: String,
            val cause: Exception? = null
        ) : WhipSdpResult

        data class FatalFailure(
            val detail: String,
            val cause: Exception? = null
        ) : WhipSdpResult
    }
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
 * Computed as Long so large dimensions cannot overflow when multiplied.
 */
internal fun formatArea(format: CameraEnumerationAndroid.CaptureFormat): Long =
    format.width.toLong() * format.height.toLong()

// Frame rates are reported in thousandths of fps; a non-positive value means the rate is unknown.
private fun formatMaxFps(targetFps: Int, format: CameraEnumerationAndroid.CaptureFormat): Int {
    val maxFps = format.framerate.max / 1000
    return if (maxFps > 0) maxFps else targetFps
}

/**
 * Unknown rates count as supported; a max of 30000 supports a 30 fps target, while 24000 does not.
 */
private fun supportsFps(targetFps: Int, format: CameraEnumerationAndroid.CaptureFormat): Boolean {
    val maxFps = format.framerate.max / 1000
    return maxFps <= 0 || maxFps >= targetFps
}
