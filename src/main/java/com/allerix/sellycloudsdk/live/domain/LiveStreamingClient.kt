/*
 * Drives a live stream through a bound StreamingService, over RTMP (OpenGlView or TextureView
 * preview) or WHIP (WebRTC render target on SurfaceViewRenderer or TextureView). Creating the
 * client binds the service and registers a receiver that turns service status broadcasts into
 * state callbacks on the main thread. Public operations that change the pipeline are launched on a
 * main-dispatcher scope and serialized by one mutex, so a later call waits for an earlier
 * initialize or switch to finish. Settings made before the service binds are cached in fields and
 * replayed in onServiceBound. A LiveReconnectPolicy is derived from the stored policy plus legacy
 * StreamConfig retry fields and pushed to the service whenever config or protocol changes. release
 * must be last: it stops both protocols, unbinds and cancels the scope.
 */
package com.allerix.sellycloudsdk.live.domain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.view.View
import androidx.core.content.ContextCompat
import com.pedro.library.view.OpenGlView
import com.allerix.sellycloudsdk.Disposable
import com.allerix.sellycloudsdk.LiveState
import com.allerix.sellycloudsdk.Protocol
import com.allerix.sellycloudsdk.RtmpPusher
import com.allerix.sellycloudsdk.SdkLog
import com.allerix.sellycloudsdk.SellyLiveAutoFramingCapability
import com.allerix.sellycloudsdk.SellyLiveAutoFramingState
import com.allerix.sellycloudsdk.SellyLiveAutoFramingUnsupportedReason
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.StreamOrientation
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.internal.StreamingService
import com.allerix.sellycloudsdk.live.api.LiveReconnectPolicy
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineConfig
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineEventHandler
import com.allerix.sellycloudsdk.live.infra.StreamingServiceBinding
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.allerix.sellycloudsdk.live.model.LiveStreamingState
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.render.SurfaceViewRtcTarget
import com.allerix.sellycloudsdk.render.TextureViewRtcTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Client for one streaming session; its engineConfig supplies the context, main dispatcher, bind
 * timeout and starting reconnect policy.
 */
class LiveStreamingClient(
    private val engineConfig: LiveStreamingEngineConfig,
) {
    companion object {
        /**
         * Log tag shared by this client and the service binding.
         */
        private const val TAG = "LiveStreamingEngine"
        /**
         * Bundle key under which dispatchState adds this client's session id to the extras it
         * forwards.
         */
        private const val EXTRA_SESSION_ID = "sessionId"
    }

    /**
     * The application context is kept rather than the caller's, so binding and the receiver do not
     * hold an Activity.
     */
    private val appContext: Context = engineConfig.context.applicationContext
    /**
     * Every event-handler callback is posted here, so handlers run on the main thread whatever
     * thread raised the event.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed launched operation from cancelling the rest; release cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + engineConfig.dispatchers.main)
    /**
     * Serializes initialize, switchProtocol and the streaming, camera and orientation operations,
     * so cleanup delays and re-initialization never interleave.
     */
    private val opMutex = Mutex()
    /**
     * Set once by release; most entry points check it first and turn into no-ops afterwards.
     */
    private val released = AtomicBoolean(false)
    /**
     * First 8 characters of a random UUID, used to tell sessions apart in logs and in state
     * extras.
     */
    private val sessionId = UUID.randomUUID().toString().take(8)

    private var eventHandler: LiveStreamingEngineEventHandler? = null

    /**
     * Failures to bind within bindTimeoutMs go to onError; a disconnect is ignored and cached
     * state is left as is.
     */
    private val binding = StreamingServiceBinding(
        context = appContext,
        bindTimeoutMs = engineConfig.bindTimeoutMs,
        scope = scope,
        onBindFailed = { err -> dispatchError(err) },
        onServiceBound = { svc -> onServiceBound(svc) },
        onServiceDisconnected = { },
        tag = TAG
    )

    /**
     * Set only on the OpenGlView RTMP path; the TextureView RTMP path sets it to null.
     */
    private var openGlView: OpenGlView? = null
    /**
     * RTMP preview view kept so onServiceBound can rebuild the RTMP pusher when the service binds
     * after initialize.
     */
    private var rtmpPreviewView: View? = null
    /**
     * WHIP render target, replaced on each WHIP initialize and released on cleanup or release.
     */
    private var whipPreviewTarget: RtcRenderTarget? = null
    /**
     * Created lazily by ensureWhipInitialized, shared by the WHIP target and startWhipPreview,
     * released together with the target.
     */
    private var whipEgl: EglBase? = null

    /**
     * Remembers that preview was asked for, so it can start once the service binds or a WHIP
     * target is created; stopPreview clears it.
     */
    private var requestedPreview = false
    /**
     * Tracks the video source last selected, so setCameraEnabled can skip repeated calls.
     */
    private var videoSourceMode = VideoSourceMode.CAMERA

    /**
     * Protocol whose pipeline is actually initialized; null before initialize, after cleanup and
     * after release.
     */
    private var currentProtocol: Protocol? = null
    /**
     * Mutable config handed by reference to RtmpPusher and startWhipPreview, so later edits here
     * are visible to objects holding it.
     */
    private val currentStreamConfig = StreamConfig()
    /**
     * Default values used only to tell whether setStreamConfig received non-default legacy retry
     * settings.
     */
    private val defaultStreamConfig = StreamConfig()
    @Volatile
    private var currentReconnectPolicy: LiveReconnectPolicy = engineConfig.reconnectPolicy
    /**
     * True when a retry count set through StreamConfig should override maxRecoveryAttempts of the
     * reconnect policy.
     */
    private var legacyMaxRetryConfigured = false
    /**
     * True when a retry delay set through StreamConfig should override backoffMaxDelayMs of the
     * reconnect policy.
     */
    private var legacyRetryDelayConfigured = false
    private var beautyEnabled = false
    /**
     * Kept in 0..1 before use; the service receives six times this value, so 0.5 becomes 3.0.
     */
    private var beautyLevel = 0.5f
    private var beautyEngine: BeautyEngine? = null
    private var audioMuted = false
    private var autoFramingEnabled = false
    private var videoProcessor: VideoProcessor? = null
    /**
     * Keyed by the id returned to the caller; a linked map keeps registration order in the list
     * sent to the service.
     */
    private val videoFrameObservers = linkedMapOf<Long, VideoFrameObserver>()
    private var nextVideoFrameObserverId = 1L

    /**
     * Converts status broadcasts from StreamingService into LiveStreamingState callbacks; only the
     * status action is handled.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null || intent.action != StreamingService.ACTION_STATUS_UPDATE) return
            val msg = intent.getStringExtra(StreamingService.STREAMING_MESSAGE)
            val stateStr = intent.getStringExtra(StreamingService.STREAMING_STATE)
            val extras = intent.getBundleExtra(StreamingService.STREAMING_EXTRAS)
            // A missing or unknown state name gives null through runCatching, and such broadcasts
            // are dropped.
            val svcState = stateStr?.let { runCatching { LiveState.valueOf(it) }.getOrNull() }
            if (svcState != null) {
                dispatchState(LiveStreamingState.from(svcState), msg, extras)
            }
        }
    }

    init {
        SdkLog.d(TAG, "[sid=$sessionId] bind StreamingService")
        // Binding starts at construction, so settings applied before onServiceBound are cached and
        // replayed there.
        binding.bind()
        val filt = IntentFilter(StreamingService.ACTION_STATUS_UPDATE)
        // Not exported, so only broadcasts sent from inside this app reach the receiver.
        ContextCompat.registerReceiver(appContext, statusReceiver, filt, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun setEventHandler(handler: LiveStreamingEngineEventHandler?) {
        eventHandler = handler
    }

    /**
     * Stores the policy and pushes it, adjusted for the active or configured protocol, to the
     * service if bound.
     */
    fun setReconnectPolicy(policy: LiveReconnectPolicy) {
        currentReconnectPolicy = policy
        applyReconnectPolicyToBoundService(currentProtocol ?: currentStreamConfig.protocol)
    }

    fun getReconnectPolicy(): LiveReconnectPolicy = currentReconnectPolicy

    /**
     * Returns a copy, so callers cannot change the live config held by this client and by the
     * pushers.
     */
    fun getStreamConfigSnapshot(): StreamConfig = currentStreamConfig.copy()

    /**
     * Copies every field into the existing object instead of replacing it, because pushers hold a
     * reference to currentStreamConfig.
     */
    fun setStreamConfig(config: StreamConfig) {
        currentStreamConfig.width = config.width
        currentStreamConfig.height = config.height
        currentStreamConfig.fps = config.fps
        currentStreamConfig.iFrameInterval = config.iFrameInterval
        currentStreamConfig.videoBitrate = config.videoBitrate
        currentStreamConfig.audioBitrate = config.audioBitrate
        currentStreamConfig.enableAdaptiveBitrate = config.enableAdaptiveBitrate
        currentStreamConfig.maxRetryCount = config.maxRetryCount
        currentStreamConfig.retryDelayMs = config.retryDelayMs
        currentStreamConfig.orientation = config.orientation
        currentStreamConfig.facing = config.facing
        currentStreamConfig.protocol = config.protocol
        currentStreamConfig.host = config.host
        currentStreamConfig.appName = config.appName
        currentStreamConfig.streamName = config.streamName
        currentStreamConfig.streamKey = config.streamKey
        currentStreamConfig.publishUrl = config.publishUrl
        currentStreamConfig.isAudioOnly = config.isAudioOnly
        currentStreamConfig.minVideoBitrateKbps = config.minVideoBitrateKbps
        currentStreamConfig.maxVideoBitrateKbps = config.maxVideoBitrateKbps
        currentStreamConfig.xorKeyHex = config.xorKeyHex
        currentStreamConfig.autoFramingEnabled = config.autoFramingEnabled
        // The legacy flags reflect only whether the values differ from defaults; passing default
        // retry values clears an earlier override.
        legacyMaxRetryConfigured = config.maxRetryCount != defaultStreamConfig.maxRetryCount
        legacyRetryDelayConfigured = config.retryDelayMs != defaultStreamConfig.retryDelayMs
        applyReconnectPolicyToBoundService(currentProtocol ?: currentStreamConfig.protocol)
    }

    /**
     * Logs immediately and posts onError to the main thread; nothing is delivered if no handler is
     * set at that time.
     */
    private fun dispatchError(error: LiveStreamingError) {
        Log.w(TAG, "[sid=$sessionId] error code=${error.code} message=${error.message}")
        mainHandler.post { eventHandler?.onError(error) }
    }

    private fun dispatchState(
        state: LiveStreamingState,
        message: String?,
        extras: Bundle?,
    ) {
        // Extras are copied before the session id is added, so the broadcast bundle is not
        // changed; null extras stay null and carry no session id.
        val outExtras = extras?.let { Bundle(it).apply { putString(EXTRA_SESSION_ID, sessionId) } }
        mainHandler.post { eventHandler?.onStateUpdate(state, message, outExtras) }
    }

    /**
     * Replays cached settings onto a newly bound service, then builds whichever protocol pipeline
     * has a cached view, then starts preview if it was requested.
     */
    private fun onServiceBound(svc: StreamingService) {
        // A bind that completes after release is ignored.
        if (released.get()) return
        SdkLog.d(TAG, "[sid=$sessionId] service bound")
        // 尝试应用已缓存的美颜和 control 相关设置
        try {
            svc.setBeautyEngine(beautyEngine)
            svc.enableBeauty(beautyEnabled)
            // Intensity is sent only when beauty is on; for example level 1.4 is clamped to 1 and
            // sent as 6.0.
            if (beautyEnabled) svc.setBeautyIntensity(beautyLevel.coerceIn(0f, 1f) * 6.0)
            svc.setAudioEnabled(!audioMuted)
            // Auto-framing state changes are forwarded to the handler on the main thread.
            svc.setAutoFramingStateCallback { state ->
                mainHandler.post { eventHandler?.onAutoFramingStateChanged(state) }
            }
            if (autoFramingEnabled) {
                svc.setAutoFramingEnabled(true)
            }
            svc.setLiveReconnectPolicy(resolveReconnectPolicy(currentProtocol ?: currentStreamConfig.protocol))
            svc.setVideoProcessor(videoProcessor)
            svc.setVideoFrameObservers(videoFrameObservers.values.toList())
        } catch (t: Throwable) {
            // A failure here is only logged; pipeline initialization below still runs.
            Log.w(TAG, "apply cached settings failed: ${t.message}")
        }
        // 如果有缓存的渲染目标，则初始化协议管线
        rtmpPreviewView?.let { view ->
            when (view) {
                is OpenGlView -> ensureRtmpInitialized(view)
                else -> ensureRtmpInitializedWithView(view)
            }
        }
        whipPreviewTarget?.let { view -> ensureWhipInitialized(view) }
        // 预览延后启动
        if (requestedPreview) startPreview()
    }

    /**
     * 初始化引擎并绑定渲染视图。
     */
    fun initialize(previewView: View) {
        // Work runs asynchronously under the mutex; view-type errors thrown by initializeInternal
        // are not turned into onError here.
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                initializeInternal(previewView)
            }
        }
    }

    /**
     * 初始化引擎并绑定渲染视图（显式指定协议），用于 TextureView。
     */
    fun initialize(previewView: View, protocol: Protocol, sdkOwned: Boolean = false) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                initializeInternal(previewView, protocol, sdkOwned)
            }
        }
    }

    /**
     * OpenGlView maps to RTMP and SurfaceViewRenderer to WHIP; a TextureView fits either, so it
     * needs the explicit-protocol overload.
     */
    private suspend fun initializeInternal(previewView: View) {
        // 根据视图类型推断协议
        val protocol = when (previewView) {
            is OpenGlView -> Protocol.RTMP
            is SurfaceViewRenderer -> Protocol.WHIP
            is TextureView -> throw IllegalArgumentException("TextureView cannot infer protocol. Use initialize(previewView, protocol) instead.")
            else -> throw IllegalArgumentException("不支持的预览视图类型: ${previewView.javaClass.simpleName}")
        }
        initializeInternal(previewView, protocol)
    }

    /**
     * Prepares the view, tears down a different earlier protocol, then builds the new pipeline;
     * currentProtocol is set only after all of that succeeds.
     */
    private suspend fun initializeInternal(previewView: View, protocol: Protocol, sdkOwned: Boolean = false) {
        // 预览 Surface 不置顶、不作为媒体覆盖层
        try {
            // Both surface types are kept out of the overlay layers and set to RGBA_8888; failures
            // here are ignored.
            when (previewView) {
                is OpenGlView -> {
                    // 兜底：确保RTMP编码预览视图不覆盖WebRTC的SurfaceViewRenderer
                    previewView.setZOrderOnTop(false)
                    previewView.setZOrderMediaOverlay(false)
                    previewView.holder?.setFormat(PixelFormat.RGBA_8888)
                }
                is SurfaceViewRenderer -> {
                    previewView.setZOrderOnTop(false)
                    previewView.setZOrderMediaOverlay(false)
                    previewView.holder?.setFormat(PixelFormat.RGBA_8888)
                }
            }
        } catch (_: Exception) {}
        SdkLog.d(TAG, "[sid=$sessionId] initialize -> protocol=$protocol view=${previewView.javaClass.simpleName} sdkOwned=$sdkOwned")
        // 如果已切换协议，先清理上一协议资源，避免占用与相互遮挡
        if (currentProtocol != null && currentProtocol != protocol) {
            // Switching protocols releases the old pipeline first, then waits 250 ms before
            // building the new one.
            cleanupCurrentProtocolInternal()
            delay(250)
        }

        when (protocol) {
            Protocol.RTMP -> {
                // Cached before the type check, so onServiceBound can rebuild the pusher later.
                rtmpPreviewView = previewView
                when (previewView) {
                    is OpenGlView -> {
                        openGlView = previewView
                        // Does nothing more than caching if the service is not bound yet;
                        // onServiceBound finishes the work.
                        ensureRtmpInitialized(previewView)
                    }
                    is TextureView -> {
                        // RTMP TextureView 路径：使用专用预览管线
                        openGlView = null
                        ensureRtmpInitializedWithView(previewView)
                    }
                    else -> {
                        // Thrown from inside the coroutine; only switchProtocol catches it and
                        // reports onError.
                        throw IllegalArgumentException("RTMP 不支持 ${previewView.javaClass.simpleName}")
                    }
                }
            }
            Protocol.WHIP -> {
                // 为 WHIP 准备渲染目标
                val target = when (previewView) {
                    is SurfaceViewRenderer -> SurfaceViewRtcTarget(previewView, sdkOwned)
                    is TextureView -> TextureViewRtcTarget(previewView, ownedBySdk = sdkOwned)
                    else -> throw IllegalArgumentException("WHIP 不支持 ${previewView.javaClass.simpleName}")
                }
                // A target from an earlier initialize is detached and released before it is replaced.
                whipPreviewTarget?.let { old ->
                    binding.getServiceOrNull()?.let { svc -> try { svc.whipDetachPreview(old.videoSink) } catch (_: Exception) {} }
                    // Release failures on the old target are ignored, so a broken old target
                    // cannot block the new one.
                    try { old.release() } catch (_: Exception) {}
                }
                whipPreviewTarget = target
                // Unbound service means the target is only stored here; onServiceBound initializes
                // it later.
                ensureWhipInitialized(target)
                // A preview requested while the service was already bound found no target yet.
                if (requestedPreview && binding.isBound) startPreview()
            }
        }
        // Recorded even when the service was not bound, so later calls validate against this
        // protocol.
        currentProtocol = protocol
    }

    /**
     * Builds an RTMP pusher drawing into the OpenGlView, using the live config and an
     * RTMP-resolved reconnect policy.
     */
    private fun ensureRtmpInitialized(view: OpenGlView) {
        // 缓存以便服务连接后初始化
        rtmpPreviewView = view
        openGlView = view
        // The pusher is built before ensureRtmpInitializedWithPusher checks binding, so a new
        // pusher is made on each attempt.
        val pusher = RtmpPusher(
            previewView = view,
            previewSurfaceTexture = null,
            previewStWidth = 0,
            previewStHeight = 0,
            context = appContext,
            streamConfig = currentStreamConfig,
            liveReconnectPolicy = resolveReconnectPolicy(Protocol.RTMP),
        )
        ensureRtmpInitializedWithPusher(pusher)
    }

    /**
     * TextureView path: same pusher setup as the OpenGlView path, with positional arguments.
     */
    private fun ensureRtmpInitializedWithView(view: View) {
        // 缓存以便服务连接后初始化（TextureView 路径）
        rtmpPreviewView = view
        val pusher = RtmpPusher(
            view,
            null,
            0,
            0,
            appContext,
            currentStreamConfig,
            resolveReconnectPolicy(Protocol.RTMP),
        )
        ensureRtmpInitializedWithPusher(pusher)
    }

    /**
     * Hands the pusher to the bound service after stopping any WHIP preview and wiring
     * camera-facing updates back to the service.
     */
    private fun ensureRtmpInitializedWithPusher(pusher: RtmpPusher) {
        // Unbound: returns quietly, relying on the cached view for the rebind in onServiceBound.
        if (!binding.isBound) return
        try {
            // 若之前有 WHIP 预览，先停止
            binding.runWhenBound { svc -> try { svc.stopWhipPreview() } catch (_: Exception) {} }

            // 监听 RtmpPusher 的摄像头翻转事件，同步给服务进行状态更新
            pusher.setCameraFacingChangeCallback { newFacing ->
                binding.runWhenBound { svc -> svc.updateCameraFacing(newFacing) }
            }

            binding.runWhenBound { svc -> svc.initializeRTMPPusher(pusher) }
        } catch (t: Throwable) {
            Log.e(TAG, "初始化 RTMP 失败: ${t.message}", t)
            // Errors reach the caller through onError, not as exceptions.
            dispatchError(LiveStreamingError.InitializationFailed("初始化 RTMP 失败: ${t.message}", t))
        }
    }

    /**
     * Sets up the WHIP target on the shared EGL context with hardware scaling and aspect-fit;
     * frames start flowing only in startPreview.
     */
    private fun ensureWhipInitialized(target: RtcRenderTarget) {
        if (!binding.isBound) return
        whipPreviewTarget = target
        // One EGL context is reused across target replacements until cleanup or release drops it.
        if (whipEgl == null) whipEgl = EglBase.create()
        try {
            target.init(whipEgl!!.eglBaseContext)
            target.setEnableHardwareScaler(true)
            target.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            // 预览在 startPreview() 中统一启动，避免重复
        } catch (t: Throwable) {
            Log.e(TAG, "初始化 WHIP 预览失败: ${t.message}", t)
            dispatchError(LiveStreamingError.InitializationFailed("初始化 WHIP 预览失败: ${t.message}", t))
        }
    }

    /**
     * Stops and releases whatever currentProtocol is, then clears it; each step swallows its own
     * errors so later steps still run.
     */
    private suspend fun cleanupCurrentProtocolInternal() {
        // 预先释放美颜 GL 上下文
        binding.getServiceOrNull()?.let { svc ->
            try { svc.releaseBeautyGlContext() } catch (t: Throwable) { Log.w(TAG, "release beauty GL failed: ${t.message}") }
            // Waits 300 ms after releasing the beauty GL context, only when a service is bound,
            // before stopping the protocol.
            delay(300)
        }
        when (currentProtocol) {
            Protocol.RTMP -> {
                binding.runWhenBound { svc ->
                    try { svc.stopRtmpStream() } catch (_: Exception) {}
                    try { svc.stopRtmpPreview() } catch (_: Exception) {}
                }
                openGlView = null
                rtmpPreviewView = null
            }
            Protocol.WHIP -> {
                binding.runWhenBound { svc ->
                    try { svc.stopWhipStream() } catch (_: Exception) {}
                    try { svc.stopWhipPreview() } catch (_: Exception) {}
                    // Detaching before release keeps the service from sending frames into a
                    // released sink.
                    try { whipPreviewTarget?.let { svc.whipDetachPreview(it.videoSink) } } catch (_: Exception) {}
                }
                // The target is released before the EGL context it was initialized with.
                try { whipPreviewTarget?.release() } catch (_: Exception) {}
                try { whipEgl?.release() } catch (_: Exception) {}
                whipEgl = null
                whipPreviewTarget = null
            }
            null -> Unit
        }
        currentProtocol = null
    }

    /**
     * Validates the protocol, refreshes the reconnect policy on the service, then starts the
     * matching stream.
     */
    fun startStreaming() {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // On a missing or mismatched protocol, onError is dispatched and nothing starts.
                val protocol = validateProtocolOrNotify() ?: return@withLock
                SdkLog.d(TAG, "[sid=$sessionId] startStreaming protocol=$protocol ${streamLabel()}")
                applyReconnectPolicyToBoundService(protocol)
                binding.runWhenBound { svc ->
                    when (protocol) {
                        Protocol.RTMP -> svc.startRtmpStream()
                        Protocol.WHIP -> svc.startWhipStream()
                    }
                }
                currentProtocol = protocol
            }
        }
    }

    fun startStreamingWithUrl(url: String) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // The URL is stored before validation, so it stays in the config even when
                // validation fails.
                currentStreamConfig.publishUrl = url

                val protocol = validateProtocolOrNotify() ?: return@withLock
                SdkLog.d(TAG, "[sid=$sessionId] startStreamingWithUrl protocol=$protocol ${streamLabel()}")
                applyReconnectPolicyToBoundService(protocol)
                binding.runWhenBound { svc ->
                    when (protocol) {
                        Protocol.RTMP -> svc.startRtmpStream()
                        Protocol.WHIP -> svc.startWhipStream()
                    }
                }
                currentProtocol = protocol
            }
        }
    }

    /**
     * Stops only the stream of the validated protocol; preview keeps running.
     */
    fun stopStreaming() {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                val protocol = validateProtocolOrNotify() ?: return@withLock
                SdkLog.d(TAG, "[sid=$sessionId] stopStreaming protocol=$protocol")
                binding.runWhenBound { svc ->
                    when (protocol) {
                        Protocol.RTMP -> svc.stopRtmpStream()
                        Protocol.WHIP -> svc.stopWhipStream()
                    }
                }
            }
        }
    }

    /**
     * Not serialized by the mutex; sets requestedPreview first, so a later bind or WHIP initialize
     * can start preview if the service is not ready now.
     */
    fun startPreview() {
        if (released.get()) return
        requestedPreview = true
        SdkLog.d(TAG, "[sid=$sessionId] startPreview")
        binding.runWhenBound { svc ->
            // 启动 RTMP 预览（如果有渲染视图）
            try {
                // Each protocol step sits in its own try, so an RTMP failure does not prevent the
                // WHIP preview.
                applyReconnectPolicyToBoundService(Protocol.RTMP)
                if (rtmpPreviewView != null) svc.startRtmpPreview()
            } catch (_: Exception) {}
            // 启动 WHIP 预览（如果已初始化）
            try {
                whipPreviewTarget?.let { target ->
                    applyReconnectPolicyToBoundService(Protocol.WHIP)
                    // WHIP preview starts only when a target exists, using the shared EGL context
                    // and current config, then the target is attached.
                    svc.startWhipPreview(whipEgl?.eglBaseContext, currentStreamConfig)
                    svc.whipAttachPreview(target)
                }
            } catch (_: Exception) {}
        }
    }

    fun stopPreview() {
        if (released.get()) return
        // Cleared before stopping, so a later bind does not restart preview.
        requestedPreview = false
        SdkLog.d(TAG, "[sid=$sessionId] stopPreview")
        binding.runWhenBound { svc -> try { svc.stopRtmpPreview() } catch (_: Exception) {} }
        binding.runWhenBound { svc -> try { svc.stopWhipPreview() } catch (_: Exception) {} }
    }

    /**
     * Pause and resume are the same as stop and start of preview, including the requestedPreview
     * flag.
     */
    fun pausePreview() { stopPreview() }

    fun resumePreview() { startPreview() }

    fun stopWhipPreview() {
        binding.runWhenBound { svc -> try { svc.stopWhipPreview() } catch (_: Exception) {} }
    }

    /**
     * No-op when no WHIP target exists; the target itself is kept for reuse.
     */
    fun detachWhipPreviewTarget() {
        val target = whipPreviewTarget ?: return
        binding.runWhenBound { svc -> try { svc.whipDetachPreview(target) } catch (_: Exception) {} }
    }

    fun switchCamera() {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                val protocol = validateProtocolOrNotify() ?: return@withLock
                SdkLog.d(TAG, "[sid=$sessionId] switchCamera protocol=$protocol")
                binding.runWhenBound { svc -> svc.switchCamera(protocol) }
                // Facing is toggled as a string: "front" becomes "back", any other value becomes
                // "front".
                updateStreamConfig(facing = if (currentStreamConfig.facing == "front") "back" else "front")
            }
        }
    }

    fun switchOrientation() {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                val protocol = validateProtocolOrNotify() ?: return@withLock
                // Flips between the two orientations: PORTRAIT goes to LANDSCAPE, anything else
                // goes to PORTRAIT.
                val target = if (currentStreamConfig.orientation == StreamOrientation.PORTRAIT) {
                    StreamOrientation.LANDSCAPE
                } else {
                    StreamOrientation.PORTRAIT
                }
                updateStreamConfig(orientation = target)
                SdkLog.d(TAG, "[sid=$sessionId] switchOrientation protocol=$protocol target=$target")
                binding.runWhenBound { svc -> svc.setStreamOrientation(protocol, target) }
            }
        }
    }

    fun setStreamOrientation(orientation: StreamOrientation) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // The config is updated before validation, so the orientation is stored even when
                // no protocol is set; changed is only logged.
                val changed = currentStreamConfig.orientation != orientation
                updateStreamConfig(orientation = orientation)
                val protocol = validateProtocolOrNotify() ?: return@withLock
                SdkLog.d(TAG, "[sid=$sessionId] setStreamOrientation protocol=$protocol orientation=$orientation changed=$changed")
                binding.runWhenBound { svc -> svc.setStreamOrientation(protocol, orientation) }
            }
        }
    }

    fun changeResolution(width: Int, height: Int) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                // Same width and height as stored: returns with no log, no service call and no
                // error.
                if (currentStreamConfig.width == width && currentStreamConfig.height == height) return@withLock
                // Stored before validation, so a later initialize uses the new size even if no
                // protocol is set yet.
                updateStreamConfig(width = width, height = height)
                val protocol = validateProtocolOrNotify() ?: return@withLock
                SdkLog.d(TAG, "[sid=$sessionId] changeResolution protocol=$protocol ${width}x${height}")
                binding.runWhenBound { svc -> svc.changeResolution(protocol, width, height) }
            }
        }
    }

    fun setMirror(horizontal: Boolean = false, vertical: Boolean = false) {
        if (released.get()) return
        scope.launch {
            opMutex.withLock {
                val protocol = validateProtocolOrNotify() ?: return@withLock
                SdkLog.d(TAG, "[sid=$sessionId] setMirror protocol=$protocol h=$horizontal v=$vertical")
                binding.runWhenBound { svc -> svc.setMirror(protocol, horizontal, vertical) }
            }
        }
    }

    /**
     * Beauty setters store the value for replay in onServiceBound and forward it only if bound.
     */
    fun setBeautyEngine(engine: BeautyEngine?) {
        beautyEngine = engine
        binding.runWhenBound { svc -> svc.setBeautyEngine(engine) }
    }

    fun setBeautyEnabled(enabled: Boolean) {
        beautyEnabled = enabled
        binding.runWhenBound { svc -> svc.enableBeauty(enabled) }
    }

    fun setBeautyLevel(level: Float) {
        beautyLevel = level
        binding.runWhenBound { svc ->
            val intensity = level.coerceIn(0f, 1f) * 6.0
            svc.setBeautyIntensity(intensity)
        }
    }

    /**
     * Also written into the config; returns true when unbound, otherwise the service's result.
     */
    fun setAutoFramingEnabled(enabled: Boolean): Boolean {
        autoFramingEnabled = enabled
        currentStreamConfig.autoFramingEnabled = enabled
        val service = binding.getServiceOrNull() ?: return true
        return service.setAutoFramingEnabled(enabled)
    }

    fun isAutoFramingEnabled(): Boolean = autoFramingEnabled

    /**
     * Reports NOT_READY as unsupported until the service is bound.
     */
    fun getAutoFramingCapability(): SellyLiveAutoFramingCapability {
        val service = binding.getServiceOrNull()
            ?: return SellyLiveAutoFramingCapability(
                supported = false,
                reason = SellyLiveAutoFramingUnsupportedReason.NOT_READY
            )
        return service.getAutoFramingCapability()
    }

    fun getAutoFramingState(): SellyLiveAutoFramingState {
        val service = binding.getServiceOrNull()
            ?: return SellyLiveAutoFramingState.UNSUPPORTED
        return service.getAutoFramingState()
    }

    fun setVideoProcessor(processor: VideoProcessor?) {
        videoProcessor = processor
        binding.runWhenBound { svc -> svc.setVideoProcessor(processor) }
    }

    /**
     * After release, returns a Disposable that does nothing and registers nothing.
     */
    fun addVideoFrameObserver(observer: VideoFrameObserver): Disposable {
        if (released.get()) return Disposable { }
        // Ids start at 1 and only increase, so a removed observer's id is never reused.
        val observerId = nextVideoFrameObserverId++
        videoFrameObservers[observerId] = observer
        // The full observer list is resent on each change instead of a delta.
        binding.runWhenBound { svc ->
            svc.setVideoFrameObservers(videoFrameObservers.values.toList())
        }
        return Disposable {
            // Only the first dispose changes anything; later calls find no entry and skip the
            // service update.
            if (videoFrameObservers.remove(observerId) != null) {
                binding.runWhenBound { svc ->
                    svc.setVideoFrameObservers(videoFrameObservers.values.toList())
                }
            }
        }
    }

    fun setMuted(muted: Boolean) {
        audioMuted = muted
        binding.runWhenBound { svc -> svc.setAudioEnabled(!muted) }
    }

    /**
     * 切换协议并自动完成清理与初始化（不自动 start）。
     */
    fun switchProtocol(newProtocol: Protocol, newView: View): Boolean {
        if (released.get()) return false
        // 若正在推流，为安全起见拒绝，由上层先 stop 再切换
        if (isStreaming) {
            dispatchError(LiveStreamingError.InvalidState("请先停止推流再切换协议"))
            return false
        }
        // Same protocol: returns true without rebuilding the pipeline or using newView.
        if (currentProtocol == newProtocol) return true
        SdkLog.d(TAG, "[sid=$sessionId] switchProtocol $currentProtocol -> $newProtocol")
        // The config protocol changes at once, before the asynchronous switch, so
        // validateProtocolOrNotify sees the new protocol immediately.
        updateStreamConfig(protocol = newProtocol)
        scope.launch {
            opMutex.withLock {
                cleanupCurrentProtocolInternal()
                // Delays of 200 ms come before and after initialization of the new protocol.
                delay(200)
                try {
                    initializeInternal(newView, newProtocol)
                } catch (e: IllegalArgumentException) {
                    dispatchError(LiveStreamingError.InitializationFailed("切换协议失败: ${e.message}", e))
                    return@withLock
                }
                delay(200)
                // 尝试重新初始化美颜上下文，避免在切换协议后遗失上下文
                binding.getServiceOrNull()?.let { svc ->
                    try {
                        // Beauty GL context is rebuilt after the pipeline swap, and settings are
                        // resent only when beauty is enabled.
                        svc.reinitializeBeautyGlContext()
                        if (beautyEnabled) {
                            svc.enableBeauty(true)
                            val intensity = beautyLevel.coerceIn(0f, 1f) * 6.0
                            svc.setBeautyIntensity(intensity)
                        }
                    } catch (t: Throwable) {
                        Log.w(TAG, "reinitialize beauty failed: ${t.message}")
                    }
                }
            }
        }
        return true
    }

    /**
     * Synchronous; needs both an initialized protocol and a bound service, and switches mode only
     * if the service accepts the bitmap.
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        val proto = currentProtocol ?: return false
        val svc = binding.getServiceOrNull() ?: return false
        val ok = svc.setBitmapAsVideoSource(proto, bitmap)
        if (ok) {
            videoSourceMode = VideoSourceMode.BITMAP_SOURCE
        }
        return ok
    }

    fun restoreCameraVideoSource() {
        // Does nothing before a protocol is initialized; otherwise the mode is set to CAMERA
        // whether or not the service is bound yet.
        val proto = currentProtocol ?: return
        binding.runWhenBound { svc -> svc.restoreCameraVideoSource(proto) }
        videoSourceMode = VideoSourceMode.CAMERA
    }

    fun setCameraEnabled(enabled: Boolean) {
        val proto = currentProtocol ?: return
        // Repeated calls are skipped by mode: enabled while CAMERA or disabled while CAMERA_OFF do
        // nothing; from BITMAP_SOURCE, enabling reaches the service.
        if (enabled && videoSourceMode == VideoSourceMode.CAMERA) {
            return
        }
        if (!enabled && videoSourceMode == VideoSourceMode.CAMERA_OFF) {
            return
        }
        binding.runWhenBound { svc -> svc.setCameraEnabled(proto, enabled) }
        videoSourceMode = if (enabled) VideoSourceMode.CAMERA else VideoSourceMode.CAMERA_OFF
    }

    fun onPause() {
        // Falls back to the configured protocol when no pipeline is initialized.
        val proto = currentProtocol ?: currentStreamConfig.protocol
        binding.runWhenBound { svc ->
            val isStreaming = proto?.let { svc.isStreaming(it) } ?: false
            if (!isStreaming) {
                // The beauty pipeline is prepared for pause only when not streaming, so a running
                // stream is left untouched.
                svc.prepareBeautyPipelineForPause()
            }
        }
    }

    fun onResume() {
        val proto = currentProtocol ?: currentStreamConfig.protocol
        binding.runWhenBound { svc ->
            if (proto == Protocol.WHIP) {
                // WHIP reapplies beauty after the GL context is rebuilt; RTMP refreshes its
                // preview only if preview was requested.
                svc.reapplyBeautyAfterGlContextRecreated()
            }
            if (requestedPreview && proto == Protocol.RTMP) {
                svc.refreshRtmpPreviewAfterResume()
            }
        }
    }

    /**
     * False when no protocol is initialized or no service is bound; otherwise asks the service.
     */
    val isStreaming: Boolean
        get() = currentProtocol?.let { binding.getServiceOrNull()?.isStreaming(it) } ?: false

    /**
     * Changes only the fields passed as non-null, then repushes the reconnect policy.
     */
    fun updateStreamConfig(
        width: Int? = null,
        height: Int? = null,
        fps: Int? = null,
        iFrameInterval: Int? = null,
        videoBitrate: Int? = null,
        audioBitrate: Int? = null,
        enableAdaptiveBitrate: Boolean? = null,
        maxRetryCount: Int? = null,
        retryDelayMs: Long? = null,
        orientation: StreamOrientation? = null,
        facing: String? = null,
        protocol: Protocol? = null,
        host: String? = null,
        appName: String? = null,
        streamName: String? = null,
        streamKey: String? = null,
        publishUrl: String? = null,
        isAudioOnly: Boolean? = null,
        xorKeyHex: String? = null
    ) {
        width?.let { currentStreamConfig.width = it }
        height?.let { currentStreamConfig.height = it }
        fps?.let { currentStreamConfig.fps = it }
        iFrameInterval?.let { currentStreamConfig.iFrameInterval = it }
        videoBitrate?.let { currentStreamConfig.videoBitrate = it }
        audioBitrate?.let { currentStreamConfig.audioBitrate = it }
        enableAdaptiveBitrate?.let { currentStreamConfig.enableAdaptiveBitrate = it }
        maxRetryCount?.let {
            currentStreamConfig.maxRetryCount = it
            // Unlike setStreamConfig, passing a retry value here marks it as an override even when
            // it equals the default.
            legacyMaxRetryConfigured = true
        }
        retryDelayMs?.let {
            currentStreamConfig.retryDelayMs = it
            legacyRetryDelayConfigured = true
        }
        orientation?.let { currentStreamConfig.orientation = it }
        facing?.let { currentStreamConfig.facing = it }
        protocol?.let { currentStreamConfig.protocol = it }
        host?.let { currentStreamConfig.host = it }
        appName?.let { currentStreamConfig.appName = it }
        streamName?.let { currentStreamConfig.streamName = it }
        streamKey?.let { currentStreamConfig.streamKey = it }
        publishUrl?.let { currentStreamConfig.publishUrl = it }
        isAudioOnly?.let { currentStreamConfig.isAudioOnly = it }
        xorKeyHex?.let { currentStreamConfig.xorKeyHex = it }
        applyReconnectPolicyToBoundService(currentProtocol ?: currentStreamConfig.protocol)
    }

    /**
     * Picks the protocol from the config, else from the active pipeline, and rejects a config
     * protocol that differs from an initialized one.
     */
    fun validateProtocolOrNotify(): Protocol? {
        if (released.get()) return null
        val protocol = currentStreamConfig.protocol
            ?: currentProtocol?.also { currentStreamConfig.protocol = it }
        if (protocol == null) {
            dispatchError(LiveStreamingError.InvalidState("未设置协议（protocol）"))
            return null
        }
        val cur = currentProtocol
        // A config protocol different from the initialized pipeline is reported, not acted on;
        // switchProtocol is the path that changes both.
        if (cur != null && cur != protocol) {
            dispatchError(
                LiveStreamingError.InvalidState(
                    "协议不匹配：当前为 ${cur}，请先停止并释放后再切换到 $protocol"
                )
            )
            return null
        }
        return protocol
    }

    /**
     * Builds a log label from the non-blank parts, e.g. host "h", app "a" and blank stream give
     * "host=h app=a".
     */
    private fun streamLabel(): String {
        val sb = StringBuilder()
        if (currentStreamConfig.host.isNotBlank()) sb.append("host=").append(currentStreamConfig.host).append(' ')
        if (currentStreamConfig.appName.isNotBlank()) sb.append("app=").append(currentStreamConfig.appName).append(' ')
        if (currentStreamConfig.streamName.isNotBlank()) sb.append("stream=").append(currentStreamConfig.streamName)
        return sb.toString().trim()
    }

    /**
     * Resolved now but delivered through runWhenBound, so an unbound service gets the policy again
     * in onServiceBound.
     */
    private fun applyReconnectPolicyToBoundService(protocol: Protocol?) {
        val resolved = resolveReconnectPolicy(protocol)
        binding.runWhenBound { svc ->
            svc.setLiveReconnectPolicy(resolved)
        }
    }

    /**
     * Starts from the stored policy and applies legacy overrides only when their flags are set.
     */
    private fun resolveReconnectPolicy(protocol: Protocol?): LiveReconnectPolicy {
        var resolved = currentReconnectPolicy
        if (legacyMaxRetryConfigured) {
            // A negative retry count becomes 0, e.g. -3 gives maxRecoveryAttempts 0.
            resolved = resolved.copy(maxRecoveryAttempts = currentStreamConfig.maxRetryCount.coerceAtLeast(0))
        }
        if (legacyRetryDelayConfigured) {
            // The delay has a floor of one second, e.g. 500 ms gives backoffMaxDelayMs 1000.
            resolved = resolved.copy(backoffMaxDelayMs = currentStreamConfig.retryDelayMs.coerceAtLeast(1000L))
        }
        if (protocol == Protocol.RTMP) {
            // RTMP 时仅将第三个字段置 0，其余保持不变
            resolved = resolved.copy(iceRestartEscalationThreshold = 0)
        }
        return resolved
    }

    /**
     * Runs once; compareAndSet makes repeated or concurrent calls return at once.
     */
    fun release() {
        if (!released.compareAndSet(false, true)) return
        SdkLog.d(TAG, "[sid=$sessionId] release")
        // Unregistered first, so no status callbacks arrive during teardown.
        try { appContext.unregisterReceiver(statusReceiver) } catch (_: Exception) {}
        binding.getServiceOrNull()?.let { svc ->
            try { svc.stopRtmpStream() } catch (_: Exception) {}
            try { svc.stopWhipStream() } catch (_: Exception) {}
            try { svc.stopWhipPreview() } catch (_: Exception) {}
            try { svc.stopRtmpPreview() } catch (_: Exception) {}
            try { whipPreviewTarget?.let { svc.whipDetachPreview(it.videoSink) } } catch (_: Exception) {}
        }
        // The binding is closed after the service calls above, which still need the bound service.
        binding.close()
        // Target is released before its EGL context, as in protocol cleanup.
        try { whipPreviewTarget?.release() } catch (_: Exception) {}
        try { whipEgl?.release() } catch (_: Exception) {}
        whipEgl = null
        whipPreviewTarget = null
        openGlView = null
        rtmpPreviewView = null
        eventHandler = null
        currentProtocol = null
        beautyEngine = null
        videoProcessor = null
        videoFrameObservers.clear()
        // Cancelling the scope drops operations still queued behind the mutex.
        scope.cancel()
    }

    /**
     * CAMERA is the starting mode; BITMAP_SOURCE is set only by a successful
     * setBitmapAsVideoSource.
     */
    private enum class VideoSourceMode { CAMERA, CAMERA_OFF, BITMAP_SOURCE }
}
