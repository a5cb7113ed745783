/*
 * Drives camera streaming through a bound in-process service, over either RTMP, previewed on an
 * OpenGlView, or WHIP, previewed on a SurfaceViewRenderer with its own EGL context. Construction
 * binds the service, registers a receiver that turns status broadcasts into listener callbacks,
 * and arms a 5-second binding timeout. Until binding completes, calls are queued by runWhenBound
 * and flushed in onServiceConnected, which also injects the cached beauty engine and initializes
 * any views already handed in. A local StreamConfig snapshot and cached beauty settings outlive
 * protocol switches, which run cleanupCurrentProtocol, then initialize with the new view, with
 * blocking sleeps between the steps.
 */
package com.allerix.sellycloudsdk

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.pedro.library.view.OpenGlView
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.internal.StreamingService
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * 推流管理器 - 统一管理RTMP和WHIP推流
 * 
 * 用法：
 * 1. 初始化时传入对应的View（OpenGlView或SurfaceViewRenderer）
 * 2. 使用 startStreaming() 开始推流
 * 3. 使用 stopStreaming() 停止推流
 * 4. 不要手动管理EGL相关内容
 */
internal class StreamingManager(private val context: Context) {

    /**
     * Used for the service intent and for receiver registration and unregistration, while
     * bindService and unbindService both go through the constructor's context.
     */
    private val appContext = context.applicationContext
    /**
     * Set together with isBound in onServiceConnected and cleared in onServiceDisconnected and
     * release; runWhenBound checks only isBound.
     */
    private var boundService: StreamingService? = null
    private var isBound = false

    // RTMP预览视图
    private var openGlView: OpenGlView? = null
    
    // WHIP预览渲染：独立EGL上下文
    private var whipPreview: SurfaceViewRenderer? = null
    /**
     * Created lazily by ensureWhipInitialized, shared with the service as the WHIP preview's EGL
     * context, and released by cleanupCurrentProtocol and release.
     */
    private var whipEgl: EglBase? = null
    
    /**
     * The single receiver of state updates and errors; release sets it to null, so later errors
     * and broadcasts reach no one.
     */
    private var listener: StreamingListener? = null

    // 标记是否已经请求预览
    private var requestedPreview = false

    // 延迟执行队列（用于服务未绑定时的操作）
    private val pendingActions = mutableListOf<() -> Unit>()

    // 绑定超时检测
    private var bindingTimeout: Runnable? = null
    /**
     * Main-thread handler that only runs the binding timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 当前协议状态
    private var currentProtocol: Protocol? = Protocol.RTMP
    // 当前推流配置快照
    private var currentStreamConfig: StreamConfig = StreamConfig()
    // 缓存美颜开关与强度，用于协议切换后重新挂载
    private var beautyEnabled: Boolean = false
    /**
     * Default cached level; if it is restored without ever being set, intensity 0.5 * 6.0 = 3.0 is
     * sent.
     */
    private var beautyLevel: Float = 0.5f
    // 缓存 Manager 侧的美颜引擎实例，避免服务未就绪时丢失
    private var beautyEngine: BeautyEngine? = null

    /**
     * Turns StreamingService status broadcasts into StreamingState values for the listener; the
     * message and extras are passed through as received and may be null.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action == StreamingService.ACTION_STATUS_UPDATE) {
                val message = intent.getStringExtra(StreamingService.STREAMING_MESSAGE)
                val stateName = intent.getStringExtra(StreamingService.STREAMING_STATE)
                val extras = intent.getBundleExtra(StreamingService.STREAMING_EXTRAS)
                // A missing state extra or a name that is not a LiveState constant makes valueOf
                // throw inside runCatching, so state becomes null.
                val state = stateName?.let { runCatching { LiveState.valueOf(it) }.getOrNull() }
                val sdkState = when (state) {
                    LiveState.Idle -> StreamingState.IDLE
                    LiveState.Connecting -> StreamingState.CONNECTING
                    LiveState.Publishing -> StreamingState.STREAMING
                    LiveState.Reconnecting -> StreamingState.RECONNECTING
                    LiveState.Stopped -> StreamingState.STOPPED
                    LiveState.Failed -> StreamingState.FAILED
                    null -> null
                }
                // Broadcasts whose state could not be mapped are dropped without calling the
                // listener.
                if (sdkState != null) {
                    listener?.onStateUpdate(sdkState, message, extras)
                }
            }
        }
    }

    /**
     * Completes binding: stores the service, replays cached setup in a fixed order (beauty engine,
     * view initialization, requested RTMP preview), then drains the queue of deferred calls.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d("StreamingManager", "服务已绑定")
            Log.d("StreamingManager", "name: $name, service: $service")
            
            // 移除绑定超时检测
            bindingTimeout?.let { mainHandler.removeCallbacks(it) }
            
            // Expects the in-process LocalBinder returned by StreamingService; the service is
            // reached by direct method calls, not IPC.
            val binder = service as StreamingService.LocalBinder
            boundService = binder.getService()
            isBound = true
            
            // 设置美颜引擎
            beautyEngine?.let { engine ->
                try {
                    // Injecting the engine before the pushers are set up below means they are
                    // created with the engine already set on the service.
                    boundService?.setBeautyEngine(engine)
                } catch (e: Throwable) {
                    Log.w("StreamingManager", "apply beauty engine failed: ${e.message}")
                }
            }

            // 如果有待初始化的视图，现在执行初始化
            openGlView?.let { view ->
                ensureRtmpInitialized(view)
            }
            // Views passed in before binding were only stored, because both ensure functions
            // return early while unbound; they are initialized here now that isBound is true.
            whipPreview?.let { view ->
                ensureWhipInitialized(view)
            }
            // Only RTMP preview is started here; the WHIP preview is started inside
            // ensureWhipInitialized through view.post.
            if (requestedPreview && openGlView != null) {
                // 按需启动RTMP预览
                try { boundService?.startRtmpPreview() } catch (_: Exception) {}
            }
            
            // 执行待处理的操作
            if (pendingActions.isNotEmpty()) {
                // The queue is snapshotted and emptied before any action runs, so each queued
                // action runs once, in the order it was added, even if one throws.
                val actions = pendingActions.toList()
                pendingActions.clear()
                
                actions.forEach { action ->
                    try {
                        // Each action gets its own try, so a failing action is logged and the rest
                        // still run.
                        action()
                    } catch (e: Throwable) {
                        Log.w("StreamingManager", "pending action error: ${e.message}")
                    }
                }
            }
        }

        // After a disconnect, runWhenBound queues again until the next onServiceConnected; the
        // timeout was posted once at construction, so actions queued now have no timeout.
        override fun onServiceDisconnected(name: ComponentName?) {
            boundService = null
            isBound = false
        }
    }

    init {
        // 绑定推流服务
        val i = Intent(appContext, StreamingService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; the result arrives asynchronously in
        // conn.
        context.bindService(i, conn, Context.BIND_AUTO_CREATE)
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from inside this app.
        ContextCompat.registerReceiver(
            appContext,
            statusReceiver,
            IntentFilter(StreamingService.ACTION_STATUS_UPDATE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // 设置绑定超时检测 (5秒)
        bindingTimeout = Runnable {
            // Reports an error only when binding has not completed and some call is waiting; an
            // idle manager that never binds raises nothing. The queued calls are then dropped, not
            // run.
            if (!isBound && pendingActions.isNotEmpty()) {
                listener?.onError(StreamingError.ConnectionError("服务绑定超时"))
                pendingActions.clear()
            }
        }
        // Fires 5000 ms after construction unless onServiceConnected or release removes it first.
        mainHandler.postDelayed(bindingTimeout!!, 5000L)
    }
    
    /**
     * 执行需要服务绑定的操作
     * 如果服务已绑定，立即执行；否则加入队列等待服务绑定后执行
     */
    private fun runWhenBound(action: () -> Unit) {
        // When bound, the action runs synchronously on the caller's thread; otherwise it runs
        // later on the main thread, when onServiceConnected drains the queue in first-in order.
        if (isBound) {
            action()
        } else {
            pendingActions.add(action)
        }
    }
    
    /**
     * 初始化RTMP推流
     * 创建RTMP推流器并交给Service
     */
    private fun ensureRtmpInitialized(view: OpenGlView) {
        // The view is stored before the binding check, so onServiceConnected can initialize it
        // later.
        this.openGlView = view

        Log.d("StreamingManager", "RTMP 预览绑定")
        Log.d("StreamingManager", "isBound: $isBound")
        
        // Unbound: nothing else happens now; onServiceConnected calls this again.
        if (!isBound) return

        // 停止WHIP预览（如果正在运行）
        try {
            // Any earlier WHIP preview is stopped first so it does not keep running beside the new
            // RTMP pusher.
            boundService?.stopWhipPreview()
        } catch (_: Exception) {}
        
        // A fresh RtmpPusher is built on every call from the current config snapshot, so width,
        // fps and other settings changed earlier take effect here.
        try {
            // 创建RTMP推流器
            val rtmpPusher = RtmpPusher(view, context, currentStreamConfig)

            // Camera flips made inside the pusher are forwarded to the service; errors from the
            // service are ignored.
            rtmpPusher.setCameraFacingChangeCallback { newFacing ->
                try {
                    boundService?.updateCameraFacing(newFacing)
                } catch (_: Exception) {}
            }
            
            // 交给Service
            boundService?.initializeRTMPPusher(rtmpPusher)
            
        } catch (e: Exception) {
            Log.e("StreamingManager", "初始化 RTMP 失败: ${e.message}", e)
            // Any failure while building or handing over the pusher is reported as a CameraError.
            listener?.onError(StreamingError.CameraError("初始化 RTMP 失败: ${e.message}"))
        }
    }
    
    /**
     * 初始化WHIP推流
     * 初始化预览渲染器并通过Service启动WHIP预览
     */
    private fun ensureWhipInitialized(renderer: SurfaceViewRenderer) {
        Log.d("StreamingManager", "WHIP 预览绑定")
        Log.d("StreamingManager", "isBound: $isBound")
        
        // Unlike the RTMP path, this returns before storing the renderer, so callers must set
        // whipPreview themselves, as initialize does.
        if (!isBound) return
        
        this.whipPreview = renderer

        // The same EGL context is reused across calls until cleanup or release frees it.
        if (whipEgl == null) {
            // 创建预览专用EGL上下文：用于SurfaceViewRenderer的预览渲染
            whipEgl = EglBase.create()
        }
        
        whipPreview?.let { view ->
            try {
                // 初始化预览渲染器
                view.init(whipEgl!!.eglBaseContext, null)
                // Renderer set to crop-to-fill scaling with no mirroring; hardware scaling is
                // enabled.
                view.setEnableHardwareScaler(true)
                view.setMirror(false)
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                
                Log.d("StreamingManager", "WHIP预览渲染器初始化完成")
                
                // Posting defers the service calls until the view's message queue reaches them,
                // after the renderer init above.
                view.post {
                    // 1. 启动WHIP预览
                    boundService?.startWhipPreview(
                        sharedEglContext = whipEgl!!.eglBaseContext,
                        streamConfig = currentStreamConfig
                    )
                    
                    // 2. 将预览渲染器绑定到视频轨道
                    view.postDelayed({
                        // The renderer is attached 100 ms after the preview is started, so
                        // attaching follows the start of the WHIP video track.
                        boundService?.whipAttachPreview(view)
                        Log.d("StreamingManager", "WHIP预览渲染器已绑定到视频轨道")
                    }, 100L)
                }
                
                // 不在此处自动启动推流，由调用方决定是否开始
            } catch (e: Exception) {
                // Only the synchronous renderer setup is covered; exceptions inside the posted
                // lambdas are not caught here.
                Log.e("StreamingManager", "初始化 WHIP 预览失败: ${e.message}", e)
                listener?.onError(StreamingError.UnknownError("初始化 WHIP 预览失败: ${e.message}"))
            }
        }
    }
    
    /**
     * 清理当前协议的资源
     */
    private fun cleanupCurrentProtocol() {
        // 捕获当前service引用，避免在runWhenBound中访问可能为null的属性
        val currentService = boundService
        
        // 释放美颜GL上下文，确保GL资源在协议切换前正确释放
        // 这里使用runWhenBound，因此操作可以排队等待
        runWhenBound {
            // Uses the service captured at call time; if that was null, the queued release does
            // nothing.
            try {
                Log.d("StreamingManager", "Releasing beauty GL context before protocol switch")
                currentService?.releaseBeautyGlContext()
            } catch (e: Exception) {
                Log.w("StreamingManager", "Error releasing beauty GL: ${e.message}")
            }
        }
        
        // 短暂等待GL上下文释放完成
        try {
            // Blocks the caller for 300 ms. When bound, the beauty release above has already run
            // synchronously before this pause.
            Thread.sleep(300)  // 给GL上下文一些时间完成清理
        } catch (ignore: InterruptedException) {}
        
        when (currentProtocol) {
            Protocol.WHIP -> {
                // WHIP teardown on the service: stop the stream, stop the preview, then detach the
                // renderer.
                runWhenBound {
                    try {
                        currentService?.stopWhipStream()
                    } catch (_: Exception) {}
                    try {
                        currentService?.stopWhipPreview()
                    } catch (_: Exception) {}
                    
                    whipPreview?.let { view ->
                        try {
                            currentService?.whipDetachPreview(view)
                        } catch (_: Exception) {}
                    }
                }
                // The renderer and its EGL context are released right away, whether or not the
                // service steps above ran or were queued.
                try { whipPreview?.release() } catch (_: Exception) {}
                whipEgl?.release()
                whipEgl = null
                whipPreview = null
            }
            Protocol.RTMP -> {
                runWhenBound {
                    try {
                        currentService?.stopRtmpStream()
                    } catch (_: Exception) {}
                    try {
                        currentService?.stopRtmpPreview()
                    } catch (_: Exception) {}
                }
                // The RTMP pusher stays owned by the service; only the manager's view reference is
                // dropped.
                openGlView = null
            }
            null -> {}
        }
        // Null protocol makes the next initialize skip its own cleanup and sleep.
        currentProtocol = null
    }

    /**
     * 如果已有美颜设置，在重新绑定后恢复开关与强度。
     */
    private fun restoreBeautySettings() {
        // Reapplies the cached switch; intensity is sent only when beauty is on.
        runWhenBound {
            try {
                boundService?.enableBeauty(beautyEnabled)
                if (beautyEnabled) {
                    // Sends the cached, clamped level times 6; 0.5 gives 3.0.
                    boundService?.setBeautyIntensity(beautyLevel * 6.0)
                }
                Log.d("StreamingManager", "美颜状态已恢复: enabled=$beautyEnabled, level=$beautyLevel")
            } catch (e: Exception) {
                Log.w("StreamingManager", "恢复美颜失败: ${e.message}")
            }
        }
    }

    /**
     * 初始化推流管理器
     * 支持OpenGlView（RTMP）和SurfaceViewRenderer（WHIP）
     */
    fun initialize(previewView: View) {
        // Both preview types get the same surface setup: not above other windows or media
        // surfaces, RGBA_8888; failures are ignored.
        try {
            // 预览视图不置顶，并使用 RGBA_8888 像素格式
            if (previewView is OpenGlView) {
                previewView.setZOrderOnTop(false)
                previewView.setZOrderMediaOverlay(false)
                previewView.holder?.setFormat(PixelFormat.RGBA_8888)
            } else if (previewView is SurfaceViewRenderer) {
                previewView.setZOrderOnTop(false)
                previewView.setZOrderMediaOverlay(false)
                previewView.holder?.setFormat(PixelFormat.RGBA_8888)
            }
        } catch (_: Exception) {}

        // Unsupported view types throw IllegalArgumentException here, before any manager state
        // changes.
        val newProtocol = when (previewView) {
            is OpenGlView -> Protocol.RTMP
            is SurfaceViewRenderer -> Protocol.WHIP
            else -> throw IllegalArgumentException("不支持的预览视图类型: ${previewView::class.java.simpleName}")
        }
        
        // 如果协议发生切换，先执行清理
        if (currentProtocol != null && currentProtocol != newProtocol) {
            // Runs only when a protocol was active and differs; on the switchProtocol path the
            // protocol is already null here, so this is skipped.
            cleanupCurrentProtocol()
            // 等待清理完成后再继续
            try {
                // Adds 250 ms on top of cleanup's 300 ms, so a direct switch through initialize
                // blocks the caller about 550 ms.
                Thread.sleep(250)
            } catch (_: InterruptedException) {}
        }
        
        // 针对不同类型的View创建/绑定对应的管理器
        when (previewView) {
            is OpenGlView -> {
                // Stored before the call, so an unbound manager keeps the view for
                // onServiceConnected.
                openGlView = previewView
                ensureRtmpInitialized(openGlView!!)
            }
            is SurfaceViewRenderer -> {
                // Needed because ensureWhipInitialized does not store the renderer when unbound.
                whipPreview = previewView
                ensureWhipInitialized(whipPreview!!)
            }
        }
        
        // Set even when unbound; the protocol follows the view type, not
        // currentStreamConfig.protocol.
        currentProtocol = newProtocol
    }

    // 统一的"当前协议是否就绪"校验，未设置或与当前协议冲突时通知错误并返回 null
    fun validateProtocolOrNotify(): Protocol? {
        // Compares the protocol requested in the config with the one bound by the view. Example:
        // after initialize with a SurfaceViewRenderer, currentProtocol is WHIP; if the config
        // still says RTMP, an error is reported and null is returned. A null currentProtocol
        // accepts any configured protocol.
        val p = currentStreamConfig.protocol
        if (p == null) {
            listener?.onError(StreamingError.ConnectionError("未设置协议（protocol）"))
            return null
        }
        if (currentProtocol != null && currentProtocol != p) {
            listener?.onError(
                StreamingError.ConnectionError(
                    "协议不匹配：当前为 ${currentProtocol}，请先停止并释放后再切换到 ${p}"
                )
            )
            return null
        }
        return p
    }

    /**
     * 开始推流
     * 按配置中的协议启动 RTMP 或 WHIP 推流
     */
    fun startStreaming() {
        // Validation runs inside the action, so a queued start checks the config as it stands when
        // binding completes.
        runWhenBound {
            val service = boundService ?: return@runWhenBound
            
            val protocol = validateProtocolOrNotify() ?: return@runWhenBound
            
            when (protocol) {
                Protocol.RTMP -> service.startRtmpStream()
                Protocol.WHIP -> service.startWhipStream()
            }

            // Only changes anything when currentProtocol was null, since validation rejects a
            // different non-null value.
            currentProtocol = protocol
        }
    }

    /**
     * 停止 WHIP 预览（不释放渲染器）
     */
    fun stopWhipPreview() {
        runWhenBound {
            try {
                boundService?.stopWhipPreview()
            } catch (_: Exception) {}
        }
    }

    /**
     * 停止推流
     * 停止 RTMP/WHIP 输出
     */
    fun stopStreaming() {
        runWhenBound {
            val protocol = validateProtocolOrNotify() ?: return@runWhenBound

            // The stream stopped is the one the config names, after the same mismatch check as
            // starting.
            when (protocol) {
                Protocol.RTMP -> boundService?.stopRtmpStream()
                Protocol.WHIP -> boundService?.stopWhipStream()
            }
        }
    }
    
    /**
     * 切换摄像头
     */
    fun switchCamera() {
        runWhenBound {
            // The config's facing is toggled after the service call: "front" becomes "back", and
            // any other value, including "back", becomes "front".
            boundService?.switchCamera(currentProtocol!!)
            // 同步摄像头朝向到当前配置，便于协议切换时保持一致
            updateStreamConfig(
                facing = if (this@StreamingManager.currentStreamConfig.facing == "front") "back" else "front"
            )
        }
    }
    
    /**
     * 切换屏幕方向（横屏/竖屏）
     */
    fun switchOrientation() {
        runWhenBound {
            boundService?.switchOrientation(currentProtocol!!)
        }
    }
    
    /**
     * 启动预览
     * 根据已绑定的视图启动对应的预览
     */
    fun startPreview() {
        // Also read by onServiceConnected, which starts RTMP preview there if this was requested
        // before binding.
        requestedPreview = true
        runWhenBound {
            // 尝试启动RTMP预览
            try {
                // Each preview whose view is set is started; with both views set, both are
                // started.
                if (openGlView != null) {
                    boundService?.startRtmpPreview()
                }
            } catch (_: Exception) {}
            
            // 尝试启动WHIP预览
            try {
                if (whipPreview != null) {
                    // If whipEgl has not been created yet, a null shared context is passed.
                    boundService?.startWhipPreview(
                        sharedEglContext = whipEgl?.eglBaseContext,
                        streamConfig = currentStreamConfig
                    )
                }
            } catch (_: Exception) {}
        }
    }
    
    /**
     * 停止预览
     * 停止RTMP预览
     */
    fun stopPreview() {
        // Only the RTMP preview is stopped; a WHIP preview keeps running.
        requestedPreview = false
        runWhenBound {
            // 尝试停止RTMP预览
            try {
                boundService?.stopRtmpPreview()
            } catch (_: Exception) {}
        }
    }
    
    /**
     * 暂停预览（进入后台时调用）
     * 暂停RTMP预览
     */
    fun pausePreview() {
        // Pausing is the same as stopPreview, so it clears the preview request and stops only
        // RTMP.
        stopPreview()
    }
    
    /**
     * 恢复预览（回到前台时调用）
     * 恢复RTMP预览
     */
    fun resumePreview() {
        // Resuming is the same as startPreview and sets the preview request again.
        startPreview()
    }

    /**
     * 从 Service 解绑 WHIP 预览 Renderer。用于界面关闭时。
     */
    fun detachWhipPreview(renderer: SurfaceViewRenderer) {
        // Detaches only; the renderer and EGL context stay alive until cleanup or release.
        runWhenBound {
            try {
                boundService?.whipDetachPreview(renderer)
            } catch (_: Exception) {}
        }
    }

    fun changeResolution(width: Int, height: Int) {
        runWhenBound {
            // Checked against the snapshot inside the action, so repeating 1280x720 when it is
            // already set sends nothing.
            if (currentStreamConfig.width == width && currentStreamConfig.height == height) {
                return@runWhenBound
            }
            // The snapshot is updated before the service call, so later pushers or previews are
            // built with the new size.
            updateStreamConfig(width = width, height = height)
            boundService?.changeResolution(currentProtocol!!, width, height)
        }
    }

    /**
     * 镜像设置统一下发到 Service。
     */
    fun setMirror(horizontal: Boolean = false, vertical: Boolean = false) {
        // Both flags default to false, so calling with no arguments turns mirroring off.
        runWhenBound {
            boundService?.setMirror(currentProtocol!!, horizontal, vertical)
        }
    }

    /**
     * 设置美颜引擎，服务就绪后注入。
     */
    fun setBeautyEngine(engine: BeautyEngine?) {
        // 记录到 Manager 侧，服务就绪后再注入
        beautyEngine = engine
        // A null engine is also forwarded; the cached value is what onServiceConnected injects.
        runWhenBound {
            boundService?.setBeautyEngine(engine)
        }
    }

    /** 开关美颜（内置），通过 Service 生效。 */
    fun setBeautyEnabled(enabled: Boolean) {
        // Cached so switchProtocol can restore it after the beauty GL context is rebuilt.
        beautyEnabled = enabled
        runWhenBound {
            boundService?.enableBeauty(enabled)
        }
    }

    /** 设置美颜强度（0..1），按 6 倍下发给 Service。 */
    fun setBeautyLevel(level: Float) {
        // The level is cached clamped to 0..1, as it is sent, and reused by the restore paths.
        beautyLevel = level.coerceIn(0f, 1f)
        // The service gets 0..6: 1.5 clamps to 1.0 and sends 6.0; -0.2 clamps to 0 and sends 0.0.
        runWhenBound {
            boundService?.setBeautyIntensity((level.coerceIn(0f, 1f) * 6.0))
        }
    }

    /**
     * 切换推流协议（RTMP ⇄ WHIP）。
     *
     * 要求与流程：
     * 1) 仅在“未推流”时可切换；若正在推流，返回 false 并通过 onError 通知。
     * 2) 将配置中的协议字段设置为目标协议（currentStreamConfig.protocol = newProtocol）。
     * 3) 释放当前协议 → 绑定目标协议的预览容器（在调用方按 newProtocol 新建并传入 newView）。
     * 4) 预览如何启动：initialize(newView) 会按新协议初始化；你可随后调用 startPreview()。
     * 5) 用户点击开始推流：调用 startStreaming() 按新协议执行。
     *
     * @param newProtocol 目标协议
     * @param newView     对应目标协议的预览容器（RTMP: OpenGlView，WHIP: SurfaceViewRenderer）
     * @return 是否切换成功
     */
    fun switchProtocol(newProtocol: Protocol, newView: View): Boolean {
        // 1) 正在推流时禁止切换
        if (isStreaming()) {
            // Refused while the service reports the current protocol as streaming.
            listener?.onError(StreamingError.ConnectionError("请先停止推流再切换协议"))
            return false
        }

        val oldProtocol = currentProtocol
        // Switching to the same protocol returns true at once; newView is then ignored and the
        // config is left unchanged.
        if (oldProtocol == newProtocol) return true

        Log.d("StreamingManager", "开始切换协议: $oldProtocol -> $newProtocol")

        // 2) 设置配置（将目标协议写入配置），注意不改变分辨率/码率等业务配置
        currentStreamConfig.protocol = newProtocol

        // 3) 释放当前协议的资源
        cleanupCurrentProtocol()

        // 在cleanupCurrentProtocol之后增加清理等待
        try {
            // Blocking pauses on this path total 700 ms: 300 in cleanup, 200 here and 200 after
            // initialize.
            Thread.sleep(200)
        } catch (_: InterruptedException) {}

        // 4) 绑定目标协议的预览容器，并触发对应初始化
        initialize(newView)

        // 确保新协议的GL上下文重建完成
        try {
            // Because cleanup set currentProtocol to null, initialize above did not clean up or
            // sleep again.
            Thread.sleep(200)
        } catch (_: InterruptedException) {}
        
        // 重新创建美颜GL上下文
        runWhenBound {
            try {
                Log.d("StreamingManager", "Reinitializing beauty GL context for new protocol")
                // Queued after initialize, so when unbound it runs after the new view's setup in
                // onServiceConnected.
                boundService?.reinitializeBeautyGlContext()
                
                // 协议切换后恢复美颜设置（如果之前已启用）
                if (beautyEnabled) {
                    boundService?.enableBeauty(true)
                    // Same 6x scaling as setBeautyLevel, applied to the cached clamped level.
                    boundService?.setBeautyIntensity(beautyLevel * 6.0)
                    Log.d("StreamingManager", "Beauty settings restored: enabled=$beautyEnabled, level=$beautyLevel")
                }
            } catch (e: Exception) {
                Log.w("StreamingManager", "Error reinitializing beauty: ${e.message}")
            }
        }

        Log.d("StreamingManager", "协议切换完成: $newProtocol")
        // Returns true even when initialization failed; such failures reach the caller only
        // through onError.
        return true
    }
    
    /**
     * 使用Bitmap作为视频源
     * @param bitmap 要显示在画面中的图片
     * @return 是否设置成功
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        // Unlike most calls here, this is not queued: it returns false at once while unbound.
        if (!isBound) {
            return false
        }
        
        val service = boundService
        if (service == null) {
            return false
        }
        
        val protocol = currentProtocol!!
        // Returns the service's own result for the current protocol.
        return service.setBitmapAsVideoSource(protocol, bitmap)
    }

    /**
     * 更新部分推流配置。
     * 仅更新本地配置快照，不会立即下发到 Service。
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
        preferH265: Boolean? = null,
        facing: String? = null,
        protocol: Protocol? = null,
        host: String? = null,
        appName: String? = null,
        streamName: String? = null,
        streamKey: String? = null,
        isAudioOnly: Boolean? = null
    ) {
        // 仅更新参数值，实际应用由业务层或后续调用决定
        if (width != null) currentStreamConfig.width = width
        // Each null argument leaves its field unchanged; new values reach the service only when a
        // pusher or preview is next built from the snapshot, or through changeResolution.
        if (height != null) currentStreamConfig.height = height
        if (fps != null) currentStreamConfig.fps = fps
        if (iFrameInterval != null) currentStreamConfig.iFrameInterval = iFrameInterval
        if (videoBitrate != null) currentStreamConfig.videoBitrate = videoBitrate
        if (audioBitrate != null) currentStreamConfig.audioBitrate = audioBitrate
        if (enableAdaptiveBitrate != null) currentStreamConfig.enableAdaptiveBitrate = enableAdaptiveBitrate
        if (maxRetryCount != null) currentStreamConfig.maxRetryCount = maxRetryCount
        if (retryDelayMs != null) currentStreamConfig.retryDelayMs = retryDelayMs
        if (preferH265 != null) currentStreamConfig.preferH265 = preferH265
        if (facing != null) currentStreamConfig.facing = facing
        // Changing the protocol here changes what validateProtocolOrNotify checks, without
        // switching the preview view.
        if (protocol != null) currentStreamConfig.protocol = protocol
        if (host != null) currentStreamConfig.host = host
        if (appName != null) currentStreamConfig.appName = appName
        if (streamName != null) currentStreamConfig.streamName = streamName
        if (streamKey != null) currentStreamConfig.streamKey = streamKey
        // The isAudioOnly argument is stored in the config's audioOnly field.
        if (isAudioOnly != null) currentStreamConfig.audioOnly = isAudioOnly
    }
    
    /**
     * 恢复摄像头视频源
     * 从Bitmap模式切换回摄像头模式
     */
    fun restoreCameraVideoSource() {
        runWhenBound {
            // Uses the protocol currently bound by the view.
            boundService?.restoreCameraVideoSource(currentProtocol!!)
        }
    }

    /**
     * Prepares the beauty pipeline for pause
     */
    fun onPause() {
        runWhenBound {
            // Queued until binding if called earlier; the service does the actual beauty
            // preparation.
            boundService?.prepareBeautyPipelineForPause()
        }
    }

    /**
     * Reapplies beauty after the GL context is recreated
     */
    fun onResume() {
        runWhenBound {
            // Pairs with onPause, forwarding the beauty reapply to the service.
            boundService?.reapplyBeautyAfterGlContextRecreated()
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // 清理待处理操作
        pendingActions.clear()
        // Cancels the binding timeout so it cannot fire after release.
        bindingTimeout?.let { mainHandler.removeCallbacks(it) }
        // Exceptions are ignored, so an unregistered receiver, as on a second release, causes no
        // failure.
        try { appContext.unregisterReceiver(statusReceiver) } catch (_: Exception) {}

        // 释放Service绑定
        if (isBound) {
            // Both protocols are stopped whatever currentProtocol is.
            try { boundService?.stopRtmpStream() } catch (_: Exception) {}
            try { boundService?.stopWhipStream() } catch (_: Exception) {}

            try { boundService?.stopWhipPreview() } catch (_: Exception) {}
            try { boundService?.stopRtmpPreview() } catch (_: Exception) {}
            // The WHIP renderer is detached from the service before it is released below.
            whipPreview?.let { view ->
                try { boundService?.whipDetachPreview(view) } catch (_: Exception) {}
            }
            // Stream and preview stops come first, while boundService is still set.
            boundService = null
            isBound = false
        }
        // Unbinding also runs before the connection completes or after a disconnect, so no
        // binding outlives release.
        try { context.unbindService(conn) } catch (_: Exception) {}

        // 释放WHIP EGL上下文（用于预览）
        try { whipPreview?.release() } catch (_: Exception) {}
        // The EGL context is released after the renderer that was initialized with it.
        whipEgl?.release()
        whipEgl = null
        whipPreview = null
        openGlView = null
        // Clearing the listener means the manager reports nothing after release.
        listener = null
        currentProtocol = null
        // A new engine must be set again before it would be injected on a later binding.
        beautyEngine = null
    }

    /**
     * 检查是否正在推流
     */
    fun isStreaming(): Boolean {
        // False while unbound; otherwise the service is asked about the current protocol.
        val service = boundService ?: return false
        val protocol = currentProtocol!!
        return service.isStreaming(protocol)
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setStreamingListener(l: StreamingListener) {
        listener = l
    }
}
