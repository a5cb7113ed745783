package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.Logging
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// WHIP publisher: runs the publish flow on the IO dispatcher, prepares the WebRTC factory,
// capture pipeline and tracks, negotiates the connection, and reports failures on the main dispatcher.
class WhipClient(
    private val context: Context,
    private val localPreviewTarget: RtcRenderTarget?,
    private val sharedEglContext: EglBase.Context?,
) {

    companion object {
        private const val TAG = "WhipClient"

        // 进程内仅初始化一次WebRTC
        private var isWebRtcInitialized = false

    }

    /**
     * SupervisorJob keeps a failed publish coroutine from cancelling the scope, so later publishes
     * can still launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var overridePublishUrl: String? = null

    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null

    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var activeCapturerObserver: CapturerObserver? = null

    // 视频采集开关：为 false 时不启动摄像头采集
    @Volatile
    private var captureVideoEnabled: Boolean = false

    // 跟踪采集是否正在运行
    @Volatile
    private var isCaptureRunning: Boolean = false

    @Volatile
    private var isPublishing = false

    @Volatile
    private var userInitiatedStop = false

    @Volatile
    private var lastWhipUrl: String = ""

    private val publishLock = Any()

    private val extraPreviewSinks: MutableSet<VideoSink> = mutableSetOf()

    private var captureWidth = 0
    private var captureHeight = 0
    private var captureFps = 0

    @Volatile
    private var isPreviewing = false

    fun publish() {
        val sessionId: Long
        // The check and set of isPublishing happen under one lock, so of two concurrent calls only
        // one starts a session; the other reports Failed and returns without touching state.
        synchronized(publishLock) {
            if (isPublishing) {
                Log.w(TAG, "Already publishing")
                dispatchState(LiveState.Failed, "已在推流中", mapOf("protocol" to "whip"))
                return
            }
            isPublishing = true
            userInitiatedStop = false
            // The session id is taken inside the lock so it matches the call that won the
            // isPublishing flag, and it is handed to the negotiation.
            sessionId = nextPublishSessionId()
        }
        registerNetworkListenerIfNeeded()

        coroutineScope.launch(Dispatchers.IO) {
            try {
                dispatchState(LiveState.Idle, extra = mapOf("protocol" to "whip"))
                // The override is used only when it is non-blank; otherwise the URL is built from
                // configuration, and an empty result aborts the session.
                val targetUrl = overridePublishUrl?.takeIf { it.isNotBlank() } ?: buildFinalWhipUrl()
                if (targetUrl.isEmpty()) {
                    Log.e(TAG, "WHIP target url is empty")
                    withContext(Dispatchers.Main) { reportEmptyTargetUrl() }
                    // Every early exit runs cleanup() and then clears isPublishing, so a later
                    // publish() can start again.
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                dispatchState(LiveState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to targetUrl))
                lastWhipUrl = targetUrl
                SdkLog.d(TAG, "WHIP target url: $targetUrl")

                dispatchState(LiveState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to targetUrl))

                SdkLog.d(TAG, "Starting WHIP publish to: $targetUrl, cfg=${getConfig()}")

                // 1. 初始化WebRTC（进程内只初始化一次）
                if (!isWebRtcInitialized) {
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR)
                    try {
                        PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(context)
                                .setEnableInternalTracer(false)
                                .setFieldTrials("WebRTC-H264HighProfile/Disabled/")
                                .createInitializationOptions()
                        )
                        // The flag is set only after initialize succeeds, so a failed
                        // initialization is retried by the next publish.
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
                    // Creating the EGL base from the shared context lets textures from this
                    // pipeline be used by the caller's GL context.
                    eglBase = if (sharedEglContext != null) {
                        EglBase.create(sharedEglContext)
                    } else {
                        EglBase.create()
                    }
                }

                // 3. 创建PeerConnectionFactory
                if (peerConnectionFactory == null) {
                    val eglCtx = eglBase!!.eglBaseContext
                    peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(PeerConnectionFactory.Options())
                        .setVideoEncoderFactory(createVideoEncoderFactory(eglCtx))
                        .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglCtx))
                        .createPeerConnectionFactory()
                }

                // 4. 创建视频源和轨道
                // 如果已在预览中，复用预览时创建的 videoCapturer
                val vc = if (videoCapturer != null && isPreviewing) {
                    SdkLog.d(TAG, "Reusing existing videoCapturer from preview")
                    videoCapturer
                } else {
                    createVideoCapturer(cameraEventsHandler()).also {
                        videoCapturer = it
                    }
                }
                if (vc == null) {
                    val ex = IllegalStateException("Failed to create video capturer")
                    val message = ex.message ?: "Failed to create video capturer"
                    Log.e(TAG, message)
                    withContext(Dispatchers.Main) { reportMissingCapturer(ex) }
                    cleanup()
                    isPublishing = false
                    return@launch
                }

                val vcNonNull = vc

                // When previewing, the source, texture helper and track set up by preview are
                // kept, and only the audio and connection steps below run.
                if (!isPreviewing) {
                    // 如果没有预览，新建 videoSource / surfaceTextureHelper 并初始化 capturer
                    videoSource = peerConnectionFactory!!.createVideoSource(vcNonNull.isScreencast)
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
                    refreshVideoProcessingGlCallbacks()

                    videoSource?.let { source ->
                        surfaceTextureHelper?.let { helper ->
                            val upstream = source.capturerObserver
                            // Frames from the capturer pass through this observer before reaching
                            // the source's own observer; it is kept so later steps can reach the
                            // same instance.
                            val interceptingObserver = createCapturerObserver(upstream)
                            activeCapturerObserver = interceptingObserver
                            vcNonNull.initialize(helper, context, interceptingObserver)

                            val decision = resolveCaptureDecision(getConfig().width, getConfig().height, getConfig().fps)
                            SdkLog.d(TAG, "Capture decision(publish/${decision.reason}): req=${getConfig().width}x${getConfig().height}@${getConfig().fps} -> ${decision.width}x${decision.height}@${decision.fps}")

                            updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, reason = "publish/${decision.reason}")
                            updateOutputFormat("publish/${decision.reason}")

                            // With video capture disabled, the capturer is initialized but never
                            // started, and isCaptureRunning stays false.
                            if (captureVideoEnabled) {
                                // Capture starts with the stored capture fields, not the decision
                                // values directly, so the format set just above is the one used.
                                vcNonNull.startCapture(captureWidth, captureHeight, captureFps)
                                isCaptureRunning = true
                                scheduleFirstFrameWatchdog("publish")
                                rebuildVideoProcessingPipeline()
                            } else {
                                isCaptureRunning = false
                            }
                        }
                    }

                    // 创建本地视频轨道
                    videoTrack = peerConnectionFactory!!.createVideoTrack("ARDAMSv0", videoSource)

                    // 如果外部提供了 localPreviewTarget，则添加 sink
                    try {
                        // Failures while attaching preview sinks are swallowed so a rendering
                        // problem never aborts publishing.
                        localPreviewTarget?.let { target ->
                            videoTrack?.addSink(target.videoSink)
                        }
                    } catch (e: Exception) {
                        // ignore
                    }
                    // 附加所有额外的预览 sinks（如果存在）
                    try {
                        // Extra sinks are attached to each newly created track; each one is tried
                        // on its own so one failure does not skip the rest.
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

                // A null connection is reported on the main dispatcher and then the session is
                // torn down like the other failures.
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
                    startWhipNegotiation(pc, targetUrl, sessionId, false)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error in publish", e)
                withContext(Dispatchers.Main) { reportPublishError(e) }
                cleanup()
                isPublishing = false
            }
        }
    }

}
