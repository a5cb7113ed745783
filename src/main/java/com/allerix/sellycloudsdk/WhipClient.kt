package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import com.allerix.sellycloudsdk.live.api.LiveReconnectPolicy
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.render.SurfaceViewRtcTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SellyXorFrameCrypto
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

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
         * This lives in the companion object, so it is shared by every WhipClient in the process.
         */
        private var isWebRtcInitialized = false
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
        private const val AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl"
        private const val AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter"
        private const val AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression"
    }

    // ======== 配置（SDK 内部从 StreamConfig 转换而来）========
    private val config: WhipConfig get() = WhipConfig(streamConfig)

    // ======== 调试开关（测试用） ========
    private var enableSimulcastForTest: Boolean = false
    /**
     * This is volatile because it may be set from a different thread than the one that reads it
     * when publishing.
     */
    @Volatile
    private var overridePublishUrl: String? = null

    // ======== 统计信息收集器 ========
    private var statsCollector: RtcStatsCollector? = null

    // ======== 生命周期状态监听 ========
    private var liveStateListener: LiveStateListener? = null

    // ======== WebRTC 核心组件 ========
    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var activeCapturerObserver: CapturerObserver? = null

    // ======== 媒体发送 ========
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null
    private var xorVideoCrypto: SellyXorFrameCrypto? = null
    private var xorAudioCrypto: SellyXorFrameCrypto? = null

    // ======== 采集控制 ========
    @Volatile private var audioEnabled: Boolean = true
    @Volatile private var captureVideoEnabled: Boolean = true
    @Volatile private var sendVideoEnabled: Boolean = true
    @Volatile private var sendAudioEnabled: Boolean = true
    @Volatile private var isCaptureRunning = false
    @Volatile private var isPublishing = false
    @Volatile private var userInitiatedStop = false

    // 记录最后一次推流的 WHIP URL
    @Volatile private var lastWhipUrl: String = ""
    private val publishLock = Any()

    // ======== 视频处理/帧观察 ========
    @Volatile private var userVideoProcessor: VideoProcessor? = null
    @Volatile private var beautyVideoProcessor: VideoProcessor? = null
    @Volatile private var effectiveVideoProcessingPipeline = VideoProcessingPipeline()
    @Volatile private var videoFrameObservers: List<VideoFrameObserver> = emptyList()
    @Volatile private var loggedUnsupportedTextureFrameSource = false
    @Volatile private var loggedUnsupportedTextureBufferImpl = false
    @Volatile private var loggedCpuStageOnTexturePath = false
    private var textureFrameBridge: WebRtcTextureFrameBridge? = null
    private var videoProcessingGlCallbackTargets: VideoProcessingGlCallbackTargets? = null

    // ======== 本地预览 ========
    private val extraPreviewSinks = mutableSetOf<VideoSink>()
    private val extraPreviewTargets = mutableMapOf<VideoSink, RtcRenderTarget>()

    // ======== 镜像控制 ========
    private var isPreviewHFlip = false
    private var isPreviewVFlip = false
    private var isStreamHFlip = false
    private var isStreamVFlip = false

    // ======== 默认镜像相关 ========
    private var isFrontCameraPreviewMirroredByDefault = true

    // ======== 旋转与方向 ========
    private var streamOrientation: StreamOrientation = streamConfig.orientation
    private var streamRotation = 0
    @Volatile private var baseFrameRotation: Int? = null

    // ======== 推流参数 ========
    private var captureWidth = 1280
    private var captureHeight = 720
    private var captureFps = 30
    private var outputWidth = 0
    private var outputHeight = 0
    private var outputFps = 0

    // ======== 位图采集（静态推流）========
    private var bitmapCapturer: BitmapVideoCapturer? = null
    private var screenCapturer: VideoCapturer? = null
    private var savedCaptureStateWhileBitmap: CaptureState? = null

    // ======== 备用相机采集器（用于快速切换）========
    private var previousCameraCapturer: VideoCapturer? = null

    // ======== 屏幕捕获状态 ========
    private var isScreenCapturerActive = false
    // ======== 重连与空闲超时 ========
    private var idleTimeoutMs: Long = 0L // 空闲超时（默认禁用）
    /**
     * This is atomic so ids can be issued and checked from different threads without locking.
     */
    private val publishSessionId = AtomicLong(0)
    @Volatile private var networkListenerRegistered = false
    @Volatile private var lastPeerConnectionState: PeerConnection.PeerConnectionState? = null

    // ======== 相机状态 ========
    private var currentCameraName: String? = null
    private var cameraEnumerator: CameraEnumerator? = null
    private var forceCamera1Fallback = false
    private var lastCamera2ErrorAtMs = 0L
    @Volatile private var firstFrameReceived = false
    /**
     * First-frame timeout and Camera2 fallback window are both 3 s.
     */
    private val firstFrameTimeoutMs = 3_000L
    private val camera2FallbackWindowMs = 3_000L
    @Volatile private var firstFrameWatchdogId = 0
    @Volatile private var isPreviewing = false
    private val previewStarting = AtomicBoolean(false)

    // ======== ICE 重连任务 ========
    private var iceRestartJob: Job? = null
    private var disconnectedRecoveryJob: Job? = null
    private var iceRestartAttemptCount = 0
    /**
     * This starts from the constructor policy. setLiveReconnectPolicy keeps it in step when the
     * policy changes later.
     */
    private var recoveryWindowMs: Long = liveReconnectPolicy?.maxRecoveryWindowMs ?: 0L
    private var iceRestartDeadlineMs = 0L
    private var recoveryStartedAtMs = 0L

    // 网络恢复时重启重连流程，网络丢失时进入重连状态
    private val networkListener = object : NetworkStateManager.NetworkStateListener {
        override fun onNetworkAvailable() {
            // With no policy, retrying on network restore is on by default.
            if (!shouldRetryOnNetworkRestore()) return
            if (isPublishing && !userInitiatedStop) {
                // Nothing is restarted unless a recovery job is already running. A
                // network-available event during healthy publishing is ignored.
                if (iceRestartJob == null && disconnectedRecoveryJob == null) return
                SdkLog.d(TAG, "Network available while publishing, restart reconnect loop")
                // Both jobs are cancelled before the loop starts again, so only one reconnect loop
                // runs.
                cancelDisconnectedRecovery()
                cancelIceRestartLoop()
                // Passing false resets only the attempt count. The start time and deadline stay,
                // so a flapping network cannot stretch the recovery window.
                resetIceRestartState(false)
                startIceRestartLoop()
            }
        }

        override fun onNetworkLost() {
            if (isPublishing && !userInitiatedStop) {
                // The window starts at the loss itself, so the deadline and elapsed_ms count from
                // the moment the network dropped.
                markRecoveryWindowStarted()
                dispatchState(LiveState.Reconnecting, "network lost", reconnectExtras("network_lost"))
            }
        }
    }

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
        liveStateListener = listener
    }

    fun setAudioEnabled(enable: Boolean) {
        setAudioSendingEnabled(enable)
    }

    /**
     * 设置空闲超时时间（空闲检测）
     * @param timeoutMs 空闲超时阈值（毫秒），0 表示禁用
     */
    fun setIdleTimeoutMs(timeoutMs: Long?) {
        // Null and 0 both disable the idle timeout. It is used as a deadline only when no recovery
        // window is set.
        this.idleTimeoutMs = timeoutMs ?: 0L
    }

    fun setLiveReconnectPolicy(policy: LiveReconnectPolicy?) {
        liveReconnectPolicy = policy
        // The window is updated together with the policy, so later deadlines use the new value. A
        // deadline already set is not changed.
        recoveryWindowMs = policy?.maxRecoveryWindowMs ?: 0L
    }

    // ======== 生命周期与恢复 ========

    private fun registerNetworkListenerIfNeeded() {
        // The flag stops the same listener from being added twice when publishing restarts.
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
     * A zero or negative window counts as no window, and the idle timeout is used in its place.
     */
    private fun effectiveRecoveryWindowMs(): Long = if (recoveryWindowMs > 0) recoveryWindowMs else 0L

    /**
     * Values below 1000 ms are raised to 1000. A policy of 500 gives 1000, and no policy gives
     * 4000.
     */
    private fun effectiveBackoffMaxDelayMs(): Long =
        liveReconnectPolicy?.backoffMaxDelayMs?.coerceAtLeast(1_000) ?: 4_000

    /**
     * A negative threshold is treated as 0. With no policy the companion default of 3 applies.
     */
    private fun effectiveEscalationThreshold(): Int =
        liveReconnectPolicy?.iceRestartEscalationThreshold?.coerceAtLeast(0) ?: ICE_RESTART_ESCALATION_THRESHOLD

    /**
     * A negative limit is treated as 0. With no policy the limit is 8.
     */
    private fun effectiveMaxRecoveryAttempts(): Int =
        liveReconnectPolicy?.maxRecoveryAttempts?.coerceAtLeast(0) ?: 8

    private fun shouldRetryOnNetworkRestore(): Boolean = liveReconnectPolicy?.retryOnNetworkRestore ?: true

    private fun markRecoveryWindowStarted(now: Long = System.currentTimeMillis()) {
        // Only the first call in a window records the start, so later calls do not move it and
        // elapsed_ms keeps counting from the first loss.
        if (recoveryStartedAtMs == 0L) {
            recoveryStartedAtMs = now
        }
        // The deadline is fixed once per recovery window: the recovery window wins, then the idle
        // timeout, and 0 means no deadline. For example, a 30000 ms window starting at now = 1000
        // gives a deadline of 31000.
        if (iceRestartDeadlineMs == 0L) {
            iceRestartDeadlineMs = when {
                effectiveRecoveryWindowMs() > 0L -> now + effectiveRecoveryWindowMs()
                idleTimeoutMs > 0L -> now + idleTimeoutMs
                else -> 0L
            }
        }
    }

    private fun ensureIceRestartDeadline(): Long {
        markRecoveryWindowStarted()
        return iceRestartDeadlineMs
    }

    private fun resetIceRestartState(clearDeadline: Boolean) {
        if (clearDeadline) {
            iceRestartDeadlineMs = 0L
            recoveryStartedAtMs = 0L
        }
        iceRestartAttemptCount = 0
    }

    private fun recoveryElapsedMs(now: Long = System.currentTimeMillis()): Long? {
        // This is null until a window has started. It is clamped at 0 so a clock moved backwards
        // never gives a negative value.
        return recoveryStartedAtMs.takeIf { it > 0L }?.let { (now - it).coerceAtLeast(0L) }
    }

    private fun reconnectExtras(phase: String, attempt: Int = iceRestartAttemptCount): Map<String, Any> {
        return buildMap {
            put("protocol", "whip")
            put("phase", phase)
            // The attempt is added only after the first try, and elapsed_ms only once time has
            // passed, so early events carry only protocol and phase.
            if (attempt > 0) put("attempt", attempt)
            recoveryElapsedMs()?.takeIf { it > 0L }?.let { put("elapsed_ms", it) }
        }
    }

    /**
     * Each publish gets a new id, starting at 1 because the counter begins at 0.
     */
    private fun nextPublishSessionId(): Long = publishSessionId.incrementAndGet()

    /**
     * This holds only for the most recent id handed out. Work tagged with an older session can
     * check it and drop itself.
     */
    internal fun isPublishSessionValid(sessionId: Long): Boolean = publishSessionId.get() == sessionId

    // ======== 相机事件监听 ========

    private fun cameraEventsHandler(): CameraVideoCapturer.CameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraOpening(cameraName: String?) {}

        override fun onCameraError(errorDescription: String?) {
            Log.e(TAG, "Camera error: $errorDescription")
            markCamera2Error(errorDescription)
            scheduleCameraRestart("error:${errorDescription ?: "unknown"}")
        }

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

        override fun onFirstFrameAvailable() {
            firstFrameReceived = true
        }

        override fun onCameraClosed() {}
    }

    /**
     * 统一的安全状态派发，防止监听器异常影响主流程。
     */
    internal fun dispatchState(state: LiveState, detail: String? = null, extras: Map<String, Any?>? = null) {
        // The listener is user code, so any Exception it throws is logged and swallowed. State
        // changes then never break the reconnect or capture flow that called this.
        try {
            SdkLog.d(TAG, "WHIP State: $state, detail: $detail, extras=$extras")
            liveStateListener?.onLiveStateChanged(state, detail, extras)
        } catch (e: Exception) {
            Log.w(TAG, "LiveStateListener dispatch error: ${e.message}")
        }
    }
}
