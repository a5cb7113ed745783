/*
 * Drives camera or bitmap capture, H.264/AAC encoding and RTMP publishing around one
 * GenericStream, and reports progress to a listener as LiveState events. startPreview prepares the
 * encoders and the GL preview. startPush then picks a publish URL and starts the stream, after
 * which the ConnectChecker callbacks drive retries, backoff, the recovery window and terminal
 * failure. Resolution and orientation changes stop the stream, prepare video again and restart
 * from lastUrl, while expected-disconnect marks keep the resulting onDisconnect from being
 * reported as a drop. Flip flags, prepared flags and lastState are shared by all paths, and the
 * encoders must be prepared before preview or stream start.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.MediaCodecInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.SurfaceView
import android.view.TextureView
import android.view.View

import androidx.annotation.RequiresApi

import com.pedro.common.AudioCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.common.socket.base.SocketType
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.BitmapSource
import com.pedro.encoder.input.sources.video.Camera1Source
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.NoVideoSource
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.input.video.CameraOpenException
import com.pedro.encoder.utils.gl.AspectRatioMode
import com.pedro.library.generic.GenericStream
import com.pedro.library.util.FpsListener
import com.pedro.library.view.GlStreamInterface
import com.pedro.library.view.OpenGlView
import com.pedro.rtmp.flv.SellyStreamCipher
import com.allerix.sellycloudsdk.live.api.LiveReconnectPolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 推流引擎（RTMP）
 * - 负责摄像头采集、编码、RTMP 推流与简单重试
 */
class RtmpPusher(
    private val previewView: View?,
    private val previewSurfaceTexture: SurfaceTexture?,
    private val previewStWidth: Int,
    private val previewStHeight: Int,
    private val context: Context,
    private val streamConfig: StreamConfig,
    private var liveReconnectPolicy: LiveReconnectPolicy = LiveReconnectPolicy()
) {
    companion object {
        private const val TAG = "RtmpPusher"

        /**
         * When true, getAutoFramingCapability reports support even if the camera characteristic
         * says no, and the enable and reapply paths log a warning; with false the camera's own
         * answer stands.
         */
        private const val FORCE_AUTO_FRAMING_FOR_DEBUG = false

        /**
         * Accepts one or more hex digits only; the even-length rule is checked separately in
         * applyXorCipherFromConfig, and an optional 0x prefix is stripped before matching.
         */
        private val HEX_KEY_REGEX = Regex("^[0-9a-fA-F]+$")
    }

    /**
     * Rebuilt from streamConfig on every read, so edits made to streamConfig (for example by
     * changeResolution) are seen by the next prepare or URL build without any sync step.
     */
    private val config: PushConfig
        get() = PushConfig(streamConfig)
    private var liveStateListener: LiveStateListener? = null
    /**
     * Last dispatched state. dispatchState compares against it to drop repeats, and the network
     * and disconnect handlers read it so that Failed or Stopped is not turned back into
     * Reconnecting.
     */
    private var lastState: LiveState = LiveState.Idle
    /**
     * Set by stopPush and release so the following onDisconnect reports Stopped instead of
     * Reconnecting; reset to false once that disconnect is handled.
     */
    private var userInitiatedStop: Boolean = false
    private var expectedDisconnects: Int = 0
    private var expectedDisconnectDeadlineMs: Long = 0L
    /**
     * Number of the retry last scheduled in onConnectionFailed; reset to 0 on connection success,
     * on startPush and when the network returns while reconnecting.
     */
    private var retryAttempt: Int = 0
    private var retriesRemaining: Int = liveReconnectPolicy.maxRecoveryAttempts.coerceAtLeast(0)
    /**
     * Wall-clock deadline of the recovery window. 0 means no window is open, and it stays 0 when
     * maxRecoveryWindowMs is not positive.
     */
    private var reconnectDeadlineMs: Long = 0L
    /**
     * URL of the last started stream, reused by restartStreamIfNeeded after a resolution or
     * orientation rebuild; empty until startStreamWithUrl has run once.
     */
    private var lastUrl: String = ""
    /**
     * Prevents adding or removing the network listener twice; register and unregister change it
     * only when the state actually changes.
     */
    @Volatile
    private var networkListenerRegistered: Boolean = false
    private var sendingData: Boolean = false
    /**
     * Rotation passed to rtmpCamera.setOrientation, derived from streamOrientation in
     * applyStreamOrientation.
     */
    private var currentOrientation: Int = 0 // 0:portrait,270:landscape
    private var streamOrientation: StreamOrientation = streamConfig.orientation
    /**
     * Cleared after every stopStream by markEncodersUnprepared, so the next startPush or restart
     * prepares the encoders again; prepareVideoForCurrentConfig sets the video flag.
     */
    private var isVideoPrepared: Boolean = false
    private var isAudioPrepared: Boolean = false
    /**
     * Latest frame rate from the FPS listener set in prepareEncodersIfNeeded; 0 until the first
     * callback.
     */
    private var currentFps: Int = 0
    // RTMP 原生采集管线过滤器：
    // 1. 美颜/自定义滤镜优先级较高，在更早阶段执行
    // 2. 业务方可注册的视频处理器次之
    // 3. Beauty 同样包装为 VideoProcessingFilter
    private var beautyVideoProcessor: VideoProcessor? = null
    private var videoProcessor: VideoProcessor? = null
    /**
     * Only observers whose config stage is CAPTURE_PRE_ENCODE are attached by rebuildFilterChain;
     * the rest stay in the list but are never attached on this path.
     */
    private var videoFrameObservers: List<VideoFrameObserver> = emptyList()
    /**
     * GL wrappers built by rebuildFilterChain. Each rebuild, clearRuntimeFiltersOnly and release
     * first release the old wrapper before replacing it or setting it to null.
     */
    private var beautyVideoProcessingFilter: VideoProcessingFilter? = null
    private var videoProcessingFilter: VideoProcessingFilter? = null
    /**
     * True while a BitmapSource feeds video; it suppresses beauty, forces rotation 0, skips the
     * resume refresh and makes auto-framing unsupported.
     */
    private var isBitmapSourceActive: Boolean = false
    /**
     * True while NoVideoSource is active; rebuildFilterChain then attaches no filters and
     * refreshPreviewAfterResume returns early.
     */
    private var isCameraOff: Boolean = false
    private var audioEnabled: Boolean = true
    /**
     * Last non-zero size of previewView seen by the layout listener, so that only real size
     * changes trigger a preview refresh.
     */
    private var lastPreviewWidth: Int = 0
    private var lastPreviewHeight: Int = 0
    /**
     * isReleasing is true for the duration of release and isReleased is set once release finishes
     * without error; the preview, prepare and restart paths check both and return early.
     */
    @Volatile
    private var isReleasing: Boolean = false
    @Volatile
    private var isReleased: Boolean = false

    /**
     * Posted to previewView by refreshPreviewAfterResume. It waits for a valid surface or an
     * available TextureView, then restarts preview if needed and reapplies mirror, flips,
     * orientation, filters and auto-framing on the current GL interface.
     */
    private val refreshPreviewRunnable = Runnable {
        if (isReleasing || isReleased) return@Runnable
        // 只取得当前 view 的 Surface 进行判定
        if (previewView is SurfaceView) {
            val holder = previewView.holder
            val surface = holder?.surface
            // A SurfaceView whose holder has no surface yet passes this check; only an existing
            // but invalid surface defers the refresh.
            if (surface != null && !surface.isValid) {
                // 等待下一次 onLayoutChange 再刷新
                return@Runnable
            }
        } else if (previewView is TextureView) {
            if (!previewView.isAvailable) {
                // 同上，待可用再刷新
                return@Runnable
            }
        }
        // Any exception from the GL or camera calls is logged and swallowed, so a failed refresh
        // does not propagate out of the view's posted callback.
        try {
            // 在 Activity 重建或后台返回后，触发一次预览刷新
            rtmpCamera.getGlInterface().setAspectRatioMode(AspectRatioMode.Fill)
            if (!rtmpCamera.isOnPreview()) {
                startPreviewOnStream(autoAspect = true)
            }
            applyAutoMirrorForFacing(resolveCurrentCameraFacing())
            applyFlipStates()
            applyStreamOrientation()
            rebuildFilterChain()
            reapplyAutoFraming()
        } catch (e: Exception) {
            Log.w(TAG, "refreshPreviewAfterResume failed: ${e.message}")
        }
    }

    // 用于响应预览容器尺寸变化（例如 Fragment 通过动画 show 后尺寸从 0 -> 实际值）
    private val previewLayoutListener = View.OnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
        if (isReleasing || isReleased) return@OnLayoutChangeListener
        // Example: a container animating in reports 0x0 first, which is ignored, then 1080x1920,
        // which differs from the stored size and triggers a refresh if preview is running; a later
        // identical layout does nothing.
        val w = r - l
        val h = b - t
        if (w > 0 && h > 0 && (w != lastPreviewWidth || h != lastPreviewHeight)) {
            lastPreviewWidth = w
            lastPreviewHeight = h
            // 与 refreshPreviewRunnable 一致：等下一轮布局稳定或让 View 完成一次渲染后再重建预览
            if (rtmpCamera.isOnPreview()) {
                refreshPreviewAfterResume()
            }
        }
    }

    /**
     * Network events only adjust retry bookkeeping and the reported state; the reconnect itself is
     * the stream client's reTry scheduled in onConnectionFailed.
     */
    private val networkListener = object : NetworkStateManager.NetworkStateListener {
        override fun onNetworkAvailable() {
            if (!liveReconnectPolicy.retryOnNetworkRestore) return
            if (!userInitiatedStop && lastState == LiveState.Reconnecting) {
                // Resetting the counter makes the next failure count as attempt 1, so it gets the
                // first backoff delay and the full number of attempts again.
                retryAttempt = 0
                SdkLog.d(TAG, "Network available while RTMP reconnecting, reset retry attempt for next retry")
            }
        }

        override fun onNetworkLost() {
            // Only reports Reconnecting; the stream is not stopped here, and a Failed or Stopped
            // state is left as it is.
            if (!userInitiatedStop && rtmpCamera.isStreaming()) {
                if (lastState != LiveState.Failed && lastState != LiveState.Stopped) {
                    dispatchState(
                        LiveState.Reconnecting,
                        detail = "network lost",
                        extras = mapOf("protocol" to "rtmp")
                    )
                }
            }
        }
    }

    private val connectChecker = object : ConnectChecker {
        override fun onConnectionStarted(url: String) {
            dispatchState(
                LiveState.Connecting,
                detail = "开始建立会话",
                extras = mapOf("protocol" to "rtmp", "url" to url)
            )
        }

        override fun onConnectionSuccess() {
            // 连接成功，重置所有重试计数器
            retryAttempt = 0
            // Success closes the recovery window and restores the full retry budget, so a later
            // drop starts counting from zero again.
            retriesRemaining = effectiveMaxRecoveryAttempts()
            clearRecoveryWindow()
            sendingData = false
            dispatchState(LiveState.Publishing, detail = "连接已建立")
        }

        override fun onConnectionFailed(reason: String) {
            // The raw reason decides fatality because isFatalConnectionError matches exact library
            // strings; the mapped text is used only in logs and listener details.
            val customReason = mapReason(reason)
            val originalReason = reason

            Log.e(TAG, "❌ 连接失败: $customReason (raw: $originalReason)")

            // 致命错误：仍然停止重试
            if (isFatalConnectionError(originalReason)) {
                Log.w(TAG, "终止重试（致命错误）: $customReason")
                handleTerminalFailure(customReason)
                return
            }

            // The window opens at the first failure of a run and later failures do not extend it.
            // Example: with maxRecoveryWindowMs 30000, a failure arriving 31 s after the first
            // ends the run even if attempts remain.
            beginRecoveryWindowIfNeeded()
            if (reconnectDeadlineMs > 0L && System.currentTimeMillis() > reconnectDeadlineMs) {
                Log.w(TAG, "恢复窗口已超时，停止重连: $customReason")
                handleTerminalFailure("恢复窗口超时，停止重连: $customReason")
                return
            }

            // Example with maxRecoveryAttempts 3: failures one to three schedule retries 1/3, 2/3
            // and 3/3, and the fourth failure takes the else branch and becomes terminal. A zero
            // or negative setting fails on the first error.
            val maxRetryAttempts = effectiveMaxRecoveryAttempts()
            if (maxRetryAttempts <= 0) {
                handleTerminalFailure("未配置可用重试次数，停止重连: $customReason")
                return
            }

            // 网络波动：交由 RootEncoder 自带重连（reTry）
            if (retryAttempt < maxRetryAttempts) {
                retryAttempt += 1
                val attemptInfo = "第${retryAttempt}/${maxRetryAttempts}次重试"
                // The delay comes from ReconnectBackoff for this attempt number, with
                // backoffMaxDelayMs as the cap but never a cap below 1000 ms.
                val delayMs = effectiveBackoffDelayMs(retryAttempt)
                SdkLog.i(TAG, "Retry $retryAttempt/$maxRetryAttempts after ${delayMs}ms: $customReason")
                // 连接已断开，重置推流标志，准备接受新数据
                sendingData = false

                dispatchState(LiveState.Reconnecting, "$attemptInfo: $customReason")

                // reTry hands the scheduled reconnect to the stream client; if it returns false,
                // the run ends as a terminal failure instead of waiting.
                val accepted = rtmpCamera.getStreamClient().reTry(delayMs, customReason, null)
                if (!accepted) {
                    Log.w(TAG, "重试计划未被接受，停止重连: $customReason")
                    handleTerminalFailure(customReason)
                }
            } else {
                Log.w(
                    TAG,
                    "已达到最大重试次数(${maxRetryAttempts})，停止重连: $customReason"
                )

                handleTerminalFailure("达到最大重试次数(${maxRetryAttempts})，停止重连: $customReason")
            }
        }

        // Each bitrate report is turned into a Publishing update; detail is non-null, so every
        // call is dispatched even though the state does not change. The bitrate extra is audio
        // plus video kbps, for example 64 + 1500 = 1564.
        override fun onNewBitrate(bitrate: Long) {
            val client = rtmpCamera.getStreamClient()
            val audioKbps = client.getSentAudioBitrateKbps()
            val videoKbps = client.getSentVideoBitrateKbps()
            val rttMs = client.getRttMs()
            val items = client.getItemsInCache()
            val cacheSize = client.getCacheSize()
            val cpuUsage = getCpuUsage()
            // processPercent comes from CpuUsage.get with the default 2000 ms minimum interval and
            // is formatted to one decimal place.
            val appCpuText = String.format("%.1f", cpuUsage.processPercent)
            SdkLog.d(TAG, "推流状态 - 音频:${audioKbps}kbps, 视频:${videoKbps}kbps, 缓存:$items/$cacheSize, RTT:${rttMs}ms, CPU:${appCpuText}%")
            dispatchState(
                LiveState.Publishing,
                detail = "推流中",
                extras = mapOf(
                    "bitrate" to (audioKbps + videoKbps),
                    "audio_bitrate_kbps" to audioKbps,
                    "video_bitrate_kbps" to videoKbps,
                    "rtt_ms" to rttMs,
                    "fps" to currentFps,
                    "width" to rtmpCamera.getVideoSource().width,
                    "height" to rtmpCamera.getVideoSource().height
                )
            )
        }

        override fun onDisconnect() {
            // Disconnects caused by this class's own stopStream calls are swallowed here, so a
            // resolution change, release or terminal failure is not reported as a network drop.
            if (consumeExpectedDisconnect()) {
                Log.i(TAG, "Ignore expected RTMP disconnect during controlled stop/reconfigure")
                userInitiatedStop = false
                return
            }
            if (userInitiatedStop) {
                dispatchState(LiveState.Stopped)
                userInitiatedStop = false
            } else if (lastState != LiveState.Failed && lastState != LiveState.Stopped) {
                // An unplanned drop only reports Reconnecting; no reconnect is started from this
                // callback.
                dispatchState(LiveState.Reconnecting, detail = "连接断开，等待重试/恢复")
            }
        }

        // Auth errors go straight to Failed without the retry bookkeeping and without stopping the
        // stream.
        override fun onAuthError() {
            dispatchState(LiveState.Failed, detail = "鉴权失败")
        }

        override fun onAuthSuccess() {
        }
    }

    /**
     * The single GenericStream used for capture, encoding and publishing; connectChecker receives
     * its connection events.
     */
    private var rtmpCamera: GenericStream = GenericStream(context, connectChecker)

    private val cameraManager: CameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    
    /**
     * 获取 CPU 使用统计（委托到 [CpuUsage]）。
     */
    fun getCpuUsage(minIntervalMs: Long = 2000L): CpuUsage.Usage {
        return CpuUsage.get(minIntervalMs)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the flip fields
     * declared further down still hold their JVM default false here; applyFlipStates pushes those
     * values to GL before the layout listener is attached and Idle is announced.
     */
    init {
        applyFlipStates()
        previewView?.addOnLayoutChangeListener(previewLayoutListener)
        dispatchState(LiveState.Idle)
    }

    /**
     * Secondary constructor for an OpenGlView preview; the SurfaceTexture path is disabled with
     * null and a 0x0 size.
     */
    constructor(
        openGlView: OpenGlView,
        context: Context,
        streamConfig: StreamConfig,
        liveReconnectPolicy: LiveReconnectPolicy = LiveReconnectPolicy()
    ) : this(
        openGlView,
        null,
        0,
        0,
        context,
        streamConfig,
        liveReconnectPolicy
    )

    fun setLiveStateListener(listener: LiveStateListener?) {
        this.liveStateListener = listener
    }

    /**
     * The new policy is read on each later failure; runCatching ignores errors from a stream
     * client that cannot take setReTries yet.
     */
    fun setLiveReconnectPolicy(policy: LiveReconnectPolicy) {
        this.liveReconnectPolicy = policy
        runCatching {
            rtmpCamera.getStreamClient().setReTries(effectiveMaxRecoveryAttempts())
        }
    }

    /**
     * 统一的预览启动委托：根据 previewView 类型选择正确的 startPreview 重载。
     */
    private fun startPreviewOnStream(autoAspect: Boolean = true) {
        // The first matching branch wins, so OpenGlView is tested before the TextureView and
        // SurfaceView cases. With neither a view nor a SurfaceTexture, nothing is started and
        // nothing is logged.
        when (previewView) {
            is OpenGlView -> rtmpCamera.startPreview(previewView, autoAspect)
            is TextureView -> rtmpCamera.startPreview(previewView, autoAspect)
            is SurfaceView -> rtmpCamera.startPreview(previewView, autoAspect)
            null -> {
                if (previewSurfaceTexture != null) {
                    rtmpCamera.startPreview(previewSurfaceTexture, previewStWidth, previewStHeight)
                }
            }
            else -> {
                Log.w(TAG, "Unsupported preview view type: ${previewView.javaClass.simpleName}")
            }
        }
    }

    /** 更新状态并向外派发，防止重复通知 */
    private fun dispatchState(state: LiveState, detail: String? = null, extras: Map<String, Any?>? = null) {
        // Repeats are dropped only when detail is null: Idle followed by Idle is filtered, but
        // Publishing with a detail goes through every time. Listener exceptions are logged so they
        // cannot break the calling flow.
        if (lastState == state && detail == null) return
        lastState = state
        try {
            liveStateListener?.onLiveStateChanged(state, detail, extras)
        } catch (t: Exception) {
            Log.w(TAG, "LiveStateListener dispatch error: ${t.message}")
        }
    }

    private fun registerNetworkListenerIfNeeded() {
        if (!networkListenerRegistered) {
            NetworkStateManager.getInstance().addNetworkStateListener(networkListener)
            networkListenerRegistered = true
        }
    }

    private fun unregisterNetworkListenerIfNeeded() {
        if (networkListenerRegistered) {
            NetworkStateManager.getInstance().removeNetworkStateListener(networkListener)
            networkListenerRegistered = false
        }
    }

    private fun effectiveMaxRecoveryAttempts(): Int = liveReconnectPolicy.maxRecoveryAttempts.coerceAtLeast(0)

    private fun effectiveBackoffDelayMs(attempt: Int): Long {
        val policy = liveReconnectPolicy
        // Example: a backoffMaxDelayMs of 500 is raised to 1000 before being passed as the cap.
        return ReconnectBackoff.delayMs(attempt, policy.backoffMaxDelayMs.coerceAtLeast(1_000L))
    }

    private fun beginRecoveryWindowIfNeeded() {
        // Only the first call in a failure run sets the deadline; clearRecoveryWindow resets it to
        // 0 on success, on startPush, on every stop and on terminal failure.
        if (reconnectDeadlineMs != 0L) return
        val windowMs = liveReconnectPolicy.maxRecoveryWindowMs
        if (windowMs > 0L) {
            reconnectDeadlineMs = System.currentTimeMillis() + windowMs
        }
    }

    private fun clearRecoveryWindow() {
        reconnectDeadlineMs = 0L
    }

    @Synchronized
    private fun markExpectedDisconnect(reason: String) {
        expectedDisconnects += 1
        // Each mark pushes the shared deadline 5 s ahead on the elapsedRealtime clock, and all
        // pending marks expire together once it passes.
        expectedDisconnectDeadlineMs = SystemClock.elapsedRealtime() + 5_000L
        SdkLog.d(TAG, "Mark expected disconnect($reason), pending=$expectedDisconnects")
    }

    @Synchronized
    private fun consumeExpectedDisconnect(): Boolean {
        // Example: two marks give a count of 2; two disconnects within 5 s are both consumed and
        // the deadline is reset. A disconnect after the 5 s clears the count and is handled as a
        // real disconnect.
        if (expectedDisconnects <= 0) return false
        val now = SystemClock.elapsedRealtime()
        if (now > expectedDisconnectDeadlineMs) {
            expectedDisconnects = 0
            expectedDisconnectDeadlineMs = 0L
            return false
        }
        expectedDisconnects -= 1
        if (expectedDisconnects == 0) {
            expectedDisconnectDeadlineMs = 0L
        }
        return true
    }

    /**
     * Retries are disabled and a disconnect is marked before stopStream, so the disconnect it
     * causes is swallowed and does not overwrite Failed with Reconnecting; encoders are marked
     * unprepared so the next start prepares them again.
     */
    private fun handleTerminalFailure(detail: String) {
        clearRecoveryWindow()
        unregisterNetworkListenerIfNeeded()
        try {
            rtmpCamera.getStreamClient().setReTries(0)
        } catch (_: Exception) { }
        markExpectedDisconnect("terminal_failure")
        rtmpCamera.stopStream(false)
        markEncodersUnprepared()
        dispatchState(LiveState.Failed, detail, mapOf("protocol" to "rtmp"))
    }

    /**
     * stopPush(true) reports Reconnecting and clears the prepared flags, video is prepared at the
     * new size, startPreview prepares audio again if it was cleared, and the stream resumes from
     * lastUrl.
     */
    fun changeResolution(width: Int, height: Int) {
        val wasStreaming = rtmpCamera.isStreaming()
        // The new size is stored in streamConfig, which prepareVideoForCurrentConfig reads. The
        // stream restarts with lastUrl.
        streamConfig.width = width
        streamConfig.height = height
        if (wasStreaming) stopPush(true)
        stopPreview()
        prepareVideoForCurrentConfig()
        startPreview()
        if (wasStreaming) restartStreamIfNeeded()
    }

    fun switchOrientation() {
        // Toggles between the two orientations and reuses setStreamOrientation's rebuild logic.
        val next = if (streamOrientation == StreamOrientation.PORTRAIT) StreamOrientation.LANDSCAPE else StreamOrientation.PORTRAIT
        setStreamOrientation(next)
    }

    /** 显式设置推流/预览方向；若当前未在推流/预览将直接应用偏好 */
    fun setStreamOrientation(orientation: StreamOrientation) {
        // No-op when the orientation is unchanged, so repeated calls do not rebuild the encoder.
        if (streamOrientation == orientation) return
        streamConfig.orientation = orientation
        streamOrientation = orientation

        // Before the first prepare, only the GL portrait flag is updated; the later prepare reads
        // streamConfig.orientation anyway.
        if (!isVideoPrepared) {
            applyStreamOrientation()
            return
        }

        val wasStreaming = rtmpCamera.isStreaming()
        val wasPreview = rtmpCamera.isOnPreview()
        if (!wasStreaming && !wasPreview) {
            applyStreamOrientation()
            return
        }

        // The encoder is prepared again because resolvePreparedVideoSize swaps width and height
        // with the orientation; only the parts that were running before are restarted.
        if (wasStreaming) stopPush(true)
        if (wasPreview) stopPreview()

        prepareVideoForCurrentConfig()

        if (wasPreview) startPreview()
        if (wasStreaming) restartStreamIfNeeded()
    }

    fun startPreview() {
        if (isReleasing || isReleased) {
            Log.w(TAG, "startPreview ignored because pusher is releasing/released")
            return
        }
        // Reports Failed on devices that list no camera; an exception from prepareEncodersIfNeeded
        // is not caught here and reaches the caller.
        val cameraIdList = cameraManager.cameraIdList
        if (cameraIdList.isEmpty()) {
            dispatchState(LiveState.Failed, detail = "设备上未找到可用摄像头")
            return
        }
        prepareEncodersIfNeeded()
        if (!rtmpCamera.isOnPreview()) {
            // 初始化时按配置选择前/后置
            val src = rtmpCamera.getVideoSource()
            // A source whose facing differs from selectedFacing is switched once before preview
            // starts, so the chosen front or back camera is used.
            val camera2 = src as? Camera2Source
            if (camera2 != null && selectedFacing != camera2.getCameraFacing()) {
                switchCamera()
            }
            rtmpCamera.getGlInterface().setAspectRatioMode(AspectRatioMode.Fill)
            startPreviewOnStream(autoAspect = true)
            applyAutoMirrorForFacing(resolveCurrentCameraFacing())
            applyStreamOrientation()
            rebuildFilterChain()
            // Idle carries a detail, so it is dispatched even if the last state was already Idle.
            dispatchState(LiveState.Idle, detail = "初始化预览")
            reapplyAutoFraming()
        }
    }

    fun stopPreview() {
        if (rtmpCamera.isOnPreview()) rtmpCamera.stopPreview()
    }

    /**
     * 后台/切页返回后，确保预览和视帧链路保持可用。
     * - 若处于关闭摄像头模式(isCameraOff)，跳过；
     * - 若处于Bitmap源，不对摄像头进行恢复（保持当前源）。
     */
    fun refreshPreviewAfterResume() {
        if (isReleasing || isReleased) {
            return
        }
        // 非摄像头/Bitmap场景才进行恢复
        if (isCameraOff || isBitmapSourceActive) {
            return
        }
        // 轻量判断可用摄像头存在性
        val cameraIdList = cameraManager.cameraIdList
        if (cameraIdList.isEmpty()) return
        
        // 延迟执行，等待 View 状态稳定
        previewView?.removeCallbacks(refreshPreviewRunnable)
        // removeCallbacks before post collapses repeated calls into one pending run on the view's
        // queue; with no previewView, as in SurfaceTexture mode, nothing is scheduled.
        previewView?.post(refreshPreviewRunnable)
    }

    fun startPush() {
        // Flags are reset, the encoders and preview are made ready, the retry budget is reset, the
        // cipher is applied, network events are registered, and only then is a URL chosen.
        userInitiatedStop = false
        sendingData = false
        clearRecoveryWindow()
        SdkLog.d(TAG, "推流配置: ${this.config}")
        SdkLog.d(TAG, "推流配置: ${this.config}")
        val hadPreview = rtmpCamera.isOnPreview()

        if (!isVideoPrepared || !isAudioPrepared) {
            // When either encoder is unprepared, a running preview is stopped first and started
            // again below by startPreview after preparation.
            if (hadPreview) stopPreview()
            try {
                prepareEncodersIfNeeded()
            } catch (e: Exception) {
                Log.e(TAG, "准备编码器失败: ${e.message}")
                dispatchState(LiveState.Failed, detail = "准备编码器失败: ${e.message}")
                return
            }
        }
        if (!rtmpCamera.isOnPreview()) {
            try {
                startPreview()
            } catch (e: Exception) {
                Log.e(TAG, "启动预览失败: ${e.message}")
                dispatchState(LiveState.Failed, detail = "启动预览失败: ${e.message}")
                return
            }
        }

        retryAttempt = 0
        retriesRemaining = effectiveMaxRecoveryAttempts()
        // The cipher is set up first: a malformed key throws before the network listener is
        // registered.
        applyXorCipherFromConfig()
        registerNetworkListenerIfNeeded()
        rtmpCamera.getStreamClient().setReTries(effectiveMaxRecoveryAttempts())

        // A non-blank publishUrl is used as given; otherwise a configured proxy is resolved
        // asynchronously; otherwise the URL is built from config.host.
        val publishUrl = streamConfig.publishUrl.trim().ifEmpty { null }
        if (publishUrl != null) {
            SdkLog.d(TAG, "使用直连 URL 推流: $publishUrl")
            startStreamWithUrl(publishUrl)
            return
        }

        val proxyAddr = LiveRuntimeConfig.proxyAddress
        if (proxyAddr.isNotBlank()) {
            // Resolution runs as a coroutine on the main dispatcher, so startPush returns before
            // the stream starts and later failures are reported only through the state listener.
            CoroutineScope(Dispatchers.Main).launch {
                startPushResolved(proxyAddr)
            }
        } else {
            val url = buildRtmpPublishUrl(config.host)
            if (url.isBlank()) {
                dispatchState(LiveState.Failed, detail = "推流地址为空，无法推流")
                return
            }
            startStreamWithUrl(url)
        }
    }

    /**
     * 解析代理地址并启动推流。
     *
     * 解析成功 -> 使用解析出的真实地址构建推流地址
     * 解析失败或异常 -> 回退到已配置的 host 直连推流
     */
    private suspend fun startPushResolved(proxyAddress: String) {
        try {
            // Any resolver exception or empty result falls back to the configured host, so a proxy
            // problem becomes a direct publish instead of a failure.
            val resolvedIp = ProxyAddressResolver.resolveRealIp(
                proxyAddress = proxyAddress,
                mode = ProxyAddressResolver.StreamMode.RTMP,
            )
            val publishUrl = if (!resolvedIp.isNullOrEmpty()) {
                buildRtmpPublishUrl(resolvedIp)
            } else {
                Log.w(TAG, "\u4ee3\u7406\u89e3\u6790\u5931\u8d25\uff0c\u56de\u9000\u76f4\u8fde\u63a8\u6d41")
                buildRtmpPublishUrl(config.host)
            }
            if (publishUrl.isBlank()) {
                dispatchState(LiveState.Failed, "\u63a8\u6d41\u5730\u5740\u4e3a\u7a7a")
                return
            }
            SdkLog.d(TAG, "\u6700\u7ec8\u63a8\u6d41\u5730\u5740: $publishUrl")
            startStreamWithUrl(publishUrl)
        } catch (e: Exception) {
            Log.w(TAG, "\u4ee3\u7406\u89e3\u6790\u5f02\u5e38\uff0c\u56de\u9000\u76f4\u8fde\u63a8\u6d41: ${e.message}")
            val publishUrl = buildRtmpPublishUrl(config.host)
            if (publishUrl.isBlank()) {
                dispatchState(LiveState.Failed, "\u4ee3\u7406\u5f02\u5e38\u4e14\u63a8\u6d41\u5730\u5740\u4e3a\u7a7a")
                return
            }
            startStreamWithUrl(publishUrl)
        }
    }

    private fun buildRtmpPublishUrl(host: String): String {
        // The base is the rtmp scheme, the host, then appName and streamName as path segments.
        // With a blank streamKey it is returned unchanged; otherwise UrlParamAppender adds token
        // and, when config.host is set, vhost.
        val basePublishUrl = "rtmp://$host/${config.appName}/${config.streamName}"
        val token = config.streamKey.takeIf { it.isNotBlank() }
        return if (token == null) {
            basePublishUrl
        } else {
            val params = mutableMapOf<String, String>().apply {
                put("token", token)
                // vhost always carries config.host, even when host is a resolved IP, so the
                // configured name is still sent alongside the address.
                config.host.takeIf { it.isNotBlank() }?.let { put("vhost", it) }
            }
            UrlParamAppender.appendParams(basePublishUrl, params)
        }
    }

    private fun startStreamWithUrl(url: String) {
        // A new session starts with no pending expected disconnects, so stale marks from an
        // earlier stop cannot swallow this session's first real disconnect.
        expectedDisconnects = 0
        expectedDisconnectDeadlineMs = 0L
        lastUrl = url
        rtmpCamera.getStreamClient().setSocketType(SocketType.JAVA)
        rtmpCamera.getStreamClient().setOnlyAudio(false)
        // Orientation is reapplied right before startStream so the stream uses the current
        // streamConfig direction.
        applyStreamOrientation()
        rtmpCamera.getStreamClient().setLogs(false)
        rtmpCamera.startStream(url)
    }


    fun setVideoBitrate(bitrate: Int) {
        // Only adjusts the running encoder; the value is not stored, so the next prepare uses
        // config.videoBitrate again.
        if (rtmpCamera.isStreaming()) {
            rtmpCamera.setVideoBitrateOnFly(bitrate)
        }
    }

    fun isStreaming(): Boolean = rtmpCamera.isStreaming()
    fun isOnPreview(): Boolean = rtmpCamera.isOnPreview()

    /** 开/关麦克风 */
    fun setAudioEnabled(enabled: Boolean) {
        // The flag is stored even when the audio source is not a MicrophoneSource, in which case
        // nothing is muted or unmuted.
        if (audioEnabled == enabled) return
        audioEnabled = enabled
        if (!audioEnabled) {
            (rtmpCamera.getAudioSource() as? MicrophoneSource)?.mute()
        } else {
            (rtmpCamera.getAudioSource() as? MicrophoneSource)?.unMute()
        }
    }


    fun stopPush(isTemporary: Boolean = false) {
        // Returns early unless streaming or Reconnecting, so a stop while Reconnecting still runs
        // even if the stream is down.
        if (!rtmpCamera.isStreaming() && lastState != LiveState.Reconnecting) return
        if (!isTemporary) {
            retriesRemaining = effectiveMaxRecoveryAttempts()
            userInitiatedStop = true
        }
        clearRecoveryWindow()
        unregisterNetworkListenerIfNeeded()
        try {
            rtmpCamera.getStreamClient().setReTries(0)
        } catch (_: Exception) { }
        // Marked before stopStream so the resulting onDisconnect is ignored and the state
        // dispatched below is the one listeners keep.
        markExpectedDisconnect(if (isTemporary) "temporary_reconfigure" else "user_stop")
        rtmpCamera.stopStream(false)
        markEncodersUnprepared()
        sendingData = false
        // The stream cipher is turned off on every stop; startPush applies it again from
        // streamConfig.
        SellyStreamCipher.disable()
        // A temporary stop leaves userInitiatedStop false and reports Reconnecting; a user stop
        // reports Stopped and then clears the flag.
        if (isTemporary) {
            dispatchState(LiveState.Reconnecting, detail = "重建视频链路中")
        } else {
            dispatchState(LiveState.Stopped)
            userInitiatedStop = false
        }
    }

    /** 设置独立美颜处理器（仅 CAPTURE_PRE_ENCODE 生效） */
    fun setBeautyVideoProcessor(processor: VideoProcessor?) {
        beautyVideoProcessor = processor
        rebuildFilterChain()
    }

    /** 设置视频处理器（仅 CAPTURE_PRE_ENCODE 生效） */
    fun setVideoProcessor(processor: VideoProcessor?) {
        videoProcessor = processor
        rebuildFilterChain()
    }

    /** 设置视频帧观察器（仅 CAPTURE_PRE_ENCODE 生效，无返回值） */
    fun setVideoFrameObservers(observers: List<VideoFrameObserver>) {
        videoFrameObservers = observers
        rebuildFilterChain()
    }

    /** 重建过滤器链（按处理器/观察器动态应用） */
    private fun rebuildFilterChain() {
        // The chain is always rebuilt from scratch: GL filters are cleared and old wrappers
        // released, then the beauty filter, if any, is added before the user processor and
        // observers, so it runs earlier in the chain.
        try {
            val gl = rtmpCamera.getGlInterface()
            gl.clearFilters()

            // 释放旧过滤器
            try { beautyVideoProcessingFilter?.release() } catch (_: Exception) {}
            beautyVideoProcessingFilter = null
            try { videoProcessingFilter?.release() } catch (_: Exception) {}
            videoProcessingFilter = null

            // With the camera off no filters are attached, but the flip flags are still pushed to
            // GL.
            if (isCameraOff) {
                applyFlipStates()
                return
            }
            // Bitmap 源不挂美颜
            if (!isBitmapSourceActive) {
                val beautyProcessor = resolveActiveBeautyVideoProcessor()
                if (beautyProcessor != null) {
                    beautyVideoProcessingFilter = VideoProcessingFilter(beautyProcessor, emptyList())
                    gl.addFilter(beautyVideoProcessingFilter as BaseFilterRender)
                }
            }

            val processor = resolveActiveVideoProcessor()
            // Example: three observers with one at CAPTURE_PRE_ENCODE give a wrapper holding only
            // that one; with no processor and no matching observer, no second filter is added.
            val captureObservers = videoFrameObservers.filter { it.config.stage == VideoStage.CAPTURE_PRE_ENCODE }
            if (processor != null || captureObservers.isNotEmpty()) {
                videoProcessingFilter = VideoProcessingFilter(processor, captureObservers)
                gl.addFilter(videoProcessingFilter as BaseFilterRender)
            }

            applyFlipStates()
        } catch (e: Exception) {
            Log.w(TAG, "rebuildFilterChain failed: ${e.message}")
        }
    }

    /** 只清理运行期链路，不置空用户注册的处理器/观察器。 */
    fun clearRuntimeFiltersOnly() {
        // The GL chain and wrappers are dropped while beautyVideoProcessor, videoProcessor and
        // videoFrameObservers are kept, so a later rebuildFilterChain restores the same chain.
        try {
            rtmpCamera.getGlInterface().clearFilters()
            // 释放运行期 wrapper（但保留 videoFrameObservers 配置）
            try { beautyVideoProcessingFilter?.release() } catch (_: Exception) {}
            beautyVideoProcessingFilter = null
            try { videoProcessingFilter?.release() } catch (_: Exception) {}
            videoProcessingFilter = null
        } catch (e: Exception) {
            Log.w(TAG, "clearRuntimeFiltersOnly failed: ${e.message}")
        }
    }

    fun getGlInterface(): GlStreamInterface = rtmpCamera.getGlInterface()
    /**
     * 切换视频源为 Bitmap。
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap, fps: Int = config.fps): Boolean {
        return try {
            // 记住当前翻转/镜像状态，以便从 Bitmap 还原时精确恢复（手动或自动）
            if (!isBitmapSourceActive && savedFlipStateWhileBitmap == null) {
                // The camera's flip state is saved only on the first switch into bitmap mode, so
                // going from one bitmap to another keeps the camera settings for the later
                // restore.
                savedFlipStateWhileBitmap = FlipState(
                    streamH = isStreamHorizontalFlip,
                    streamV = isStreamVerticalFlip,
                    previewH = isPreviewHorizontalFlip,
                    previewV = isPreviewVerticalFlip,
                    mirrorAuto = mirrorAutoEnabled
                )
            }
            // 切到 Bitmap 后禁用自动镜像并清除预览/推流镜像
            mirrorAutoEnabled = false
            // All four flips are cleared, and with auto mode off applyAutoMirrorForFacing does
            // nothing while the bitmap is shown.
            isStreamHorizontalFlip = false
            isStreamVerticalFlip = false
            isPreviewHorizontalFlip = false
            isPreviewVerticalFlip = false
            isBitmapSourceActive = true

            val newSource = BitmapSource(bitmap)
            val wasPreview = rtmpCamera.isOnPreview()
            rtmpCamera.changeVideoSource(newSource)
            // If preview was not running, it is started without auto aspect for the bitmap source.
            if (!wasPreview) startPreviewOnStream(autoAspect = false)

            // 重建过滤器链
            rebuildFilterChain()

            // Auto-framing needs a Camera2 source, so an enabled request is reported as
            // UNSUPPORTED.
            notifyAutoFramingUnsupported()
            applyFlipStates()
            true
        } catch (e: Exception) {
            dispatchState(LiveState.Failed, detail = "切换图片源失败: ${e.message}")
            false
        }
    }

    /** 还原为摄像头视频源（Camera2） */
    fun restoreCameraVideoSource() {
        try {
            if (!isBitmapSourceActive) return
            // A fresh Camera2Source is switched once when FRONT is selected, so it opens the
            // facing last chosen.
            val src = Camera2Source(context)
            if (selectedFacing == CameraHelper.Facing.FRONT) {
                src.switchCamera()
            }
            rtmpCamera.changeVideoSource(src)
            isBitmapSourceActive = false
            // 优先尝试恢复先前保存的翻转/镜像状态（例如之前手动设置或自动设置）
            val restored = this.savedFlipStateWhileBitmap != null
            // restored is read before restoreFlipStateAfterBitmap clears the saved state; when
            // nothing was saved, auto mirroring for the current facing is applied instead.
            restoreFlipStateAfterBitmap()
            if (!restored) {
                applyAutoMirrorForFacing(resolveCurrentCameraFacing())
                applyFlipStates()
            }
            rebuildFilterChain()
            reapplyAutoFraming()
        } catch (e: Exception) {
            dispatchState(LiveState.Failed, detail = "恢复摄像头源失败: ${e.message}")
        }
    }

    /** 开/关摄像头：true 开，false 关（改为无视频源） */
    fun setCameraEnabled(enabled: Boolean) {
        try {
            if (!enabled) {
                // Bitmap mode is left first so its saved flip state is restored before video is
                // replaced with NoVideoSource.
                if (isBitmapSourceActive) {
                    restoreCameraVideoSource()
                }
                // Audio-only mode keeps the stream publishing without video frames while the
                // camera is off.
                rtmpCamera.getStreamClient().setOnlyAudio(true)
                val videoSource = rtmpCamera.getVideoSource()
                if (videoSource !is NoVideoSource) {
                    rtmpCamera.changeVideoSource(NoVideoSource())
                }
                isCameraOff = true
                notifyAutoFramingUnsupported()
            } else {
                val videoSource = rtmpCamera.getVideoSource()
                // Only a NoVideoSource is replaced; if another source is active it is kept, and
                // only audio-only mode, filters and auto-framing are updated.
                if (videoSource is NoVideoSource) {
                    val src = Camera2Source(context)
                    rtmpCamera.changeVideoSource(src)
                    // 保持用户选择的朝向
                    val camera2 = rtmpCamera.getVideoSource() as? Camera2Source
                    if (camera2 != null && selectedFacing != camera2.getCameraFacing()) {
                        switchCamera()
                    }
                    applyAutoMirrorForFacing(resolveCurrentCameraFacing())
                }
                rtmpCamera.getStreamClient().setOnlyAudio(false)
                isCameraOff = false
                rebuildFilterChain()
                reapplyAutoFraming()
            }
        } catch (e: Exception) {
            dispatchState(LiveState.Failed, detail = "切换摄像头状态失败: ${e.message}")
        }
    }

    /** 切换前/后摄像头 */
    fun switchCamera() {
        
        val cameraIdList = cameraManager.cameraIdList

        // At least two camera ids are required; otherwise Failed is reported and nothing changes.
        if (cameraIdList.size < 2) {
            dispatchState(LiveState.Failed, detail = "没可供切换的摄像头")
            return
        }
        try {
            val videoSource = rtmpCamera.getVideoSource()
            // The new facing is read back from the source. If that throws, or the source is not a
            // camera, it is taken as the opposite of config.facing, the configured start facing,
            // not of selectedFacing.
            val newFacing = when (videoSource) {
                is Camera1Source -> {
                    videoSource.switchCamera()
                    try {
                        videoSource.getCameraFacing()
                    } catch (_: Exception) {
                        if (config.facing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
                    }
                }
                is Camera2Source -> {
                    videoSource.switchCamera()
                    try {
                        videoSource.getCameraFacing()
                    } catch (_: Exception) {
                        if (config.facing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
                    }
                }
                else -> if (config.facing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
            }
            // startPreview, restoreCameraVideoSource and setCameraEnabled read selectedFacing to
            // reopen the same camera later.
            selectedFacing = newFacing
            SdkLog.d(TAG, "New camera facing: $newFacing")
            // The callback hears of the change before mirror, flip, orientation and auto-framing
            // are reapplied for the new camera. Only CameraOpenException is caught; other
            // exceptions reach the caller.
            notifyCameraFacingChanged(newFacing)
            applyAutoMirrorForFacing(newFacing)
            applyFlipStates()
            applyStreamOrientation()
            reapplyAutoFraming()
            SdkLog.d(TAG, "Camera switched to: $newFacing")
        } catch (e: CameraOpenException) {
            dispatchState(LiveState.Failed, detail = "Switch camera error: ${e.message}")
        }
    }

    private var cameraFacingChangeCallback: ((CameraHelper.Facing) -> Unit)? = null

    fun setCameraFacingChangeCallback(callback: (CameraHelper.Facing) -> Unit) {
        cameraFacingChangeCallback = callback
    }

    private fun notifyCameraFacingChanged(facing: CameraHelper.Facing) {
        cameraFacingChangeCallback?.invoke(facing)
    }

    // ── CONTROL_AUTOFRAMING ──────────────────────────────────────────

    private var autoFramingEnabled = false
    /**
     * Last auto-framing state delivered to the callback; capture results fire the callback only
     * when the mapped state changes.
     */
    private var lastAutoFramingState: SellyLiveAutoFramingState = SellyLiveAutoFramingState.OFF
    private var autoFramingStateCallback: ((SellyLiveAutoFramingState) -> Unit)? = null

    /**
     * 查询当前摄像头是否支持 auto-framing。
     */
    fun getAutoFramingCapability(): SellyLiveAutoFramingCapability {
        // Checks run in a fixed order and the first one that fails is reported: API level below
        // 34, camera off, bitmap source, non-Camera2 source, then the camera characteristic.
        if (Build.VERSION.SDK_INT < 34) {
            return SellyLiveAutoFramingCapability(
                supported = false,
                reason = SellyLiveAutoFramingUnsupportedReason.API_LEVEL
            )
        }
        if (isCameraOff) {
            return SellyLiveAutoFramingCapability(
                supported = false,
                reason = SellyLiveAutoFramingUnsupportedReason.CAMERA_DISABLED
            )
        }
        if (isBitmapSourceActive) {
            return SellyLiveAutoFramingCapability(
                supported = false,
                reason = SellyLiveAutoFramingUnsupportedReason.VIDEO_SOURCE
            )
        }
        val src = rtmpCamera.getVideoSource() as? Camera2Source
            ?: return SellyLiveAutoFramingCapability(
                supported = false,
                reason = SellyLiveAutoFramingUnsupportedReason.NOT_READY
            )
        return try {
            val cameraId = src.getCurrentCameraId()
            val chars = cameraManager.getCameraCharacteristics(cameraId)
            // A missing characteristic (null) counts as unsupported, as does any exception while
            // reading it.
            val raw = chars.get(CameraCharacteristics.CONTROL_AUTOFRAMING_AVAILABLE) == true
            SdkLog.d(TAG, "AutoFraming: cameraId=$cameraId, CONTROL_AUTOFRAMING_AVAILABLE=$raw, forceDebug=$FORCE_AUTO_FRAMING_FOR_DEBUG")
            if (raw) {
                SellyLiveAutoFramingCapability(supported = true)
            } else if (FORCE_AUTO_FRAMING_FOR_DEBUG) {
                Log.w(TAG, "AutoFraming: forcing capability=true for debug although camera reports unsupported, cameraId=$cameraId")
                SellyLiveAutoFramingCapability(supported = true)
            } else {
                SellyLiveAutoFramingCapability(
                    supported = false,
                    reason = SellyLiveAutoFramingUnsupportedReason.CAMERA_CAPABILITY
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to query auto framing capability: ${e.message}")
            SellyLiveAutoFramingCapability(
                supported = false,
                reason = SellyLiveAutoFramingUnsupportedReason.CAMERA_CAPABILITY
            )
        }
    }

    /**
     * 设置是否启用自动取景。
     */
    fun setAutoFramingEnabled(
        enabled: Boolean,
        stateCallback: ((SellyLiveAutoFramingState) -> Unit)? = null
    ): Boolean {
        autoFramingEnabled = enabled
        // The callback is replaced on every call, including with null, which silences later state
        // updates.
        autoFramingStateCallback = stateCallback

        // Disabling always returns true: the capture request is turned off and OFF is delivered at
        // once.
        if (!enabled) {
            removeAutoFramingRequest()
            lastAutoFramingState = SellyLiveAutoFramingState.OFF
            stateCallback?.invoke(lastAutoFramingState)
            return true
        }

        val capability = getAutoFramingCapability()
        if (!capability.supported) {
            lastAutoFramingState = SellyLiveAutoFramingState.UNSUPPORTED
            stateCallback?.invoke(lastAutoFramingState)
            return false
        }

        // applyAutoFramingRequest is marked @RequiresApi for API 34, so the call sits behind this
        // check even though the capability test already rules out lower levels.
        if (Build.VERSION.SDK_INT >= 34) {
            if (FORCE_AUTO_FRAMING_FOR_DEBUG) {
                Log.w(TAG, "AutoFraming: applying forced debug request")
            }
            applyAutoFramingRequest()
        }
        return true
    }

    /**
     * 获取当前 auto-framing 状态。
     */
    fun getAutoFramingState(): SellyLiveAutoFramingState = lastAutoFramingState

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun applyAutoFramingRequest() {
        val src = rtmpCamera.getVideoSource() as? Camera2Source ?: return
        // The custom request turns auto-framing on for the current Camera2Source only; a
        // replacement source needs reapplyAutoFraming.
        src.setCustomRequest { builder ->
            builder.set(CaptureRequest.CONTROL_AUTOFRAMING, CaptureRequest.CONTROL_AUTOFRAMING_ON)
        }
        src.setCustomOnCaptureCompletedCallback { _, _, result ->
            val afState = result.get(CaptureResult.CONTROL_AUTOFRAMING_STATE)
            // Example: results reporting FRAMING twice fire the callback once. Any value other
            // than FRAMING or CONVERGED, including null, maps to INACTIVE.
            val state = when (afState) {
                CaptureRequest.CONTROL_AUTOFRAMING_STATE_FRAMING -> SellyLiveAutoFramingState.FRAMING
                CaptureRequest.CONTROL_AUTOFRAMING_STATE_CONVERGED -> SellyLiveAutoFramingState.CONVERGED
                else -> SellyLiveAutoFramingState.INACTIVE
            }
            if (state != lastAutoFramingState) {
                lastAutoFramingState = state
                autoFramingStateCallback?.invoke(state)
            }
        }
    }

    private fun removeAutoFramingRequest() {
        val src = rtmpCamera.getVideoSource() as? Camera2Source ?: return
        // Below API 34 only the capture callback is removed, since the request key is never set
        // there.
        if (Build.VERSION.SDK_INT >= 34) {
            src.setCustomRequest { builder ->
                builder.set(CaptureRequest.CONTROL_AUTOFRAMING, CaptureRequest.CONTROL_AUTOFRAMING_OFF)
            }
        }
        src.setCustomOnCaptureCompletedCallback(null)
    }

    /**
     * Called after preview start, camera switch, source restore and resume so an enabled request
     * follows the current camera; a non-null callback replaces the stored one first.
     */
    fun reapplyAutoFraming(stateCallback: ((SellyLiveAutoFramingState) -> Unit)? = null) {
        if (stateCallback != null) autoFramingStateCallback = stateCallback
        if (!autoFramingEnabled) return
        val capability = getAutoFramingCapability()
        if (!capability.supported) {
            lastAutoFramingState = SellyLiveAutoFramingState.UNSUPPORTED
            autoFramingStateCallback?.invoke(lastAutoFramingState)
            return
        }
        if (Build.VERSION.SDK_INT >= 34) {
            if (FORCE_AUTO_FRAMING_FOR_DEBUG) {
                Log.w(TAG, "AutoFraming: reapplying forced debug request")
            }
            applyAutoFramingRequest()
        }
    }

    /**
     * Has an effect only while auto-framing is enabled.
     */
    private fun notifyAutoFramingUnsupported() {
        if (autoFramingEnabled) {
            lastAutoFramingState = SellyLiveAutoFramingState.UNSUPPORTED
            autoFramingStateCallback?.invoke(lastAutoFramingState)
        }
    }

    /**
     * New work is blocked first, then retries and listeners are stopped, the stream is marked and
     * stopped, preview is stopped, the camera is restored from bitmap mode, filters and processors
     * are released, and finally GL is stopped and the stream released. isReleased is set only if
     * every step succeeds; finally always clears isReleasing.
     */
    fun release() {
        try {
            isReleasing = true
            userInitiatedStop = true
            clearRecoveryWindow()
            unregisterNetworkListenerIfNeeded()
            previewView?.removeOnLayoutChangeListener(previewLayoutListener)
            previewView?.removeCallbacks(refreshPreviewRunnable)
            rtmpCamera.getStreamClient().setReTries(0)
            if (rtmpCamera.isStreaming()) {
                // Marked before stopStream so the disconnect it causes is consumed and no
                // Reconnecting state is reported during release.
                markExpectedDisconnect("release")
                rtmpCamera.stopStream(false)
                markEncodersUnprepared()
            }
            if (rtmpCamera.isOnPreview()) rtmpCamera.stopPreview()
            if (isBitmapSourceActive) {
                restoreCameraVideoSource()
            }
            rtmpCamera.getGlInterface().clearFilters()
            try { beautyVideoProcessingFilter?.release() } catch (_: Exception) { }
            beautyVideoProcessingFilter = null
            try { videoProcessingFilter?.release() } catch (_: Exception) { }
            videoProcessingFilter = null
            videoProcessor = null
            videoFrameObservers = emptyList()
            beautyVideoProcessor = null
            rtmpCamera.getGlInterface().stop()
            rtmpCamera.release()
            markEncodersUnprepared()
            isReleased = true
        } catch (t: Throwable) {
            Log.w(TAG, "release error: ${t.message}")
        } finally {
            isReleasing = false
        }
    }

    /**
     * Pushes the four stored flip flags to GL; errors are logged and the flags stay as stored.
     */
    private fun applyFlipStates() {
        try {
            val gl = rtmpCamera.getGlInterface()
            gl.setIsStreamVerticalFlip(isStreamVerticalFlip)
            gl.setIsStreamHorizontalFlip(isStreamHorizontalFlip)
            gl.setIsPreviewVerticalFlip(isPreviewVerticalFlip)
            gl.setIsPreviewHorizontalFlip(isPreviewHorizontalFlip)
        } catch (e: Exception) {
            Log.w(TAG, "应用镜像配置失败: ${e.message}")
        }
    }

    /** 自动根据摄像头朝向设置镜像：
     * - 自动模式（mirrorAutoEnabled == true）：前置 -> 推流水平翻转，预览不翻转；后置 -> 全不翻转
     * - 若用户手动设置过（mirrorAutoEnabled == false），不会覆盖手动选择
     */
    private fun applyAutoMirrorForFacing(facing: CameraHelper.Facing?) {
        // Example: FRONT gives stream horizontal flip true and every other flip false, and BACK
        // clears all four. A null facing (bitmap or no video) or manual mode leaves the flags
        // untouched.
        if (!mirrorAutoEnabled || facing == null) return
        val isFront = facing == CameraHelper.Facing.FRONT
        isStreamHorizontalFlip = isFront
        isPreviewHorizontalFlip = false
        isStreamVerticalFlip = false
        isPreviewVerticalFlip = false
        // applyFlipStates 由调用方在合适时机统一应用，这里仅更新标志位
    }

    /** 从 Bitmap 源恢复时还原之前的翻转/镜像状态 */
    private fun restoreFlipStateAfterBitmap() {
        // No-op when nothing was saved. In auto mode the saved flips are replaced by ones for the
        // current facing, covering a camera switch made while the bitmap was shown.
        val saved = savedFlipStateWhileBitmap ?: return
        // 恢复 auto 标志
        mirrorAutoEnabled = saved.mirrorAuto
        // 恢复四个方向状态
        isStreamHorizontalFlip = saved.streamH
        isStreamVerticalFlip = saved.streamV
        isPreviewHorizontalFlip = saved.previewH
        isPreviewVerticalFlip = saved.previewV
        // 如果是自动模式，基于当前摄像头朝向再计算一次覆盖（若切换过摄像头）
        if (mirrorAutoEnabled) {
            applyAutoMirrorForFacing(resolveCurrentCameraFacing())
        }
        applyFlipStates()
        // 清空保存
        savedFlipStateWhileBitmap = null
    }

    private fun resolveCurrentCameraFacing(): CameraHelper.Facing? {
        // Returns null for non-camera sources and when the facing lookup throws, and callers treat
        // null as no facing.
        return try {
            when (val s = rtmpCamera.getVideoSource()) {
                is Camera2Source -> s.getCameraFacing()
                is Camera1Source -> s.getCameraFacing()
                else -> null
            }
        } catch (_: Exception) { null }
    }

    /** 保存的翻转状态（进入 Bitmap 源时采集，退出时恢复） */
    private data class FlipState(
        val streamH: Boolean,
        val streamV: Boolean,
        val previewH: Boolean,
        val previewV: Boolean,
        val mirrorAuto: Boolean
    )

    /**
     * Non-null only between the first setBitmapAsVideoSource and the next restore from bitmap.
     */
    private var savedFlipStateWhileBitmap: FlipState? = null

    private fun applyXorCipherFromConfig() {
        // Example: 0x0a1b becomes 0a1b, is split into 0a and 1b and gives a two-byte key; abc (odd
        // length) or a bare 0x throws IllegalArgumentException. Blank input disables the cipher.
        val raw = streamConfig.xorKeyHex.trim()
        if (raw.isEmpty()) {
            SellyStreamCipher.disable()
            return
        }
        val normalized = if (raw.startsWith("0x", ignoreCase = true)) raw.substring(2) else raw
        if (normalized.isEmpty() || normalized.length % 2 != 0 || !HEX_KEY_REGEX.matches(normalized)) {
            throw IllegalArgumentException("xorKeyHex 格式非法: 必须为偶数长度的 hex 字符串（可带 0x 前缀），当前值=\"$raw\"")
        }
        SellyStreamCipher.enable(
            normalized.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        )
    }

    private fun applyStreamOrientation() {
        // 以 streamConfig 中的方向为准，关闭自动方向处理
        streamOrientation = streamConfig.orientation
        // The GL portrait and auto-orientation flags are set on every call; the stream rotation is
        // applied only once video is prepared, and a bitmap source always gets 0. Example:
        // LANDSCAPE with a camera gives 270, PORTRAIT gives 0.
        val isPortrait = streamOrientation == StreamOrientation.PORTRAIT

        try {
            val gl = rtmpCamera.getGlInterface()
            gl.setIsPortrait(isPortrait)
            gl.setAutoHandleOrientation(false)
        } catch (_: Exception) { }

        if (!isVideoPrepared) return

        currentOrientation = resolvePreviewOrientation(streamOrientation)
        try {
            // 在 Bitmap 模式下强制设为 0
            val targetOrientation = if (isBitmapSourceActive) 0 else currentOrientation
            rtmpCamera.setOrientation(targetOrientation)
        } catch (_: Exception) { }
    }

    private fun prepareVideoForCurrentConfig() {
        if (isReleasing || isReleased) {
            Log.w(TAG, "prepareVideoForCurrentConfig ignored because pusher is releasing/released")
            return
        }
        // Rotation is 0 here on every call; orientation is carried by the output size and the GL
        // portrait flag.
        val encoderRotation = resolveEncoderRotation(streamConfig.orientation)
        val preparedVideoSize = resolvePreparedVideoSize()
        val baselineLevel = resolveH264BaselineLevel(
            width = preparedVideoSize.width,
            height = preparedVideoSize.height,
            fps = config.fps
        )
        Log.i(
            TAG,
            "prepareVideoForCurrentConfig size=${preparedVideoSize.width}x${preparedVideoSize.height} rotation=$encoderRotation baselineLevel=$baselineLevel"
        )
        // Constrained baseline and then baseline are tried at the computed level; only if both
        // fail does GenericStream pick its default profile. If that also fails,
        // IllegalStateException is thrown and isVideoPrepared stays false.
        val prepared = prepareVideoRequestingBaseline(
            width = preparedVideoSize.width,
            height = preparedVideoSize.height,
            rotation = encoderRotation,
            level = baselineLevel
        ) || rtmpCamera.prepareVideo(
            width = preparedVideoSize.width,
            height = preparedVideoSize.height,
            bitrate = config.videoBitrate,
            fps = config.fps,
            iFrameInterval = config.iFrameInterval,
            rotation = encoderRotation
        )
        if (!prepared) {
            throw IllegalStateException(
                "prepareVideo failed for ${preparedVideoSize.width}x${preparedVideoSize.height}@${config.fps}"
            )
        }
        isVideoPrepared = true
        // Orientation is reapplied after the flag is set so that the setOrientation step inside it
        // is reached.
        applyStreamOrientation()
    }

    private fun prepareVideoRequestingBaseline(
        width: Int,
        height: Int,
        rotation: Int,
        level: Int
    ): Boolean {
        // A false return or any Throwable moves on to the next profile; a false result from the
        // whole loop means neither profile was accepted.
        val fallbackProfiles = intArrayOf(
            MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline,
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
        )
        for (profile in fallbackProfiles) {
            try {
                val prepared = rtmpCamera.prepareVideo(
                    width,
                    height,
                    config.videoBitrate,
                    config.fps,
                    config.iFrameInterval,
                    rotation,
                    profile,
                    level
                )
                if (prepared) {
                    Log.i(
                        TAG,
                        "Prepared RTMP H264 with requested profile=${describeAvcProfile(profile)} level=$level"
                    )
                    return true
                }
                Log.w(
                    TAG,
                    "prepareVideo rejected requested profile=${describeAvcProfile(profile)} level=$level, will try fallback"
                )
            } catch (t: Throwable) {
                Log.w(
                    TAG,
                    "prepareVideo failed for requested profile=${describeAvcProfile(profile)} level=$level: ${t.message}"
                )
            }
        }
        Log.w(TAG, "Falling back to default H264 encoder profile selection");
        return false
    }

    /**
     * 编码输出尺寸：竖屏时宽为短边、高为长边；横屏时宽为长边、高为短边。
     */
    private fun resolvePreparedVideoSize(): Size {
        // Sizes below 1 are raised to 1. Example: 1280x720 in PORTRAIT gives 720x1280, and
        // 720x1280 in LANDSCAPE gives 1280x720; sizes that already match the orientation pass
        // through.
        val configWidth = config.width.coerceAtLeast(1)
        val configHeight = config.height.coerceAtLeast(1)
        return if (streamConfig.orientation == StreamOrientation.PORTRAIT) {
            if (configWidth >= configHeight) Size(configHeight, configWidth) else Size(configWidth, configHeight)
        } else {
            if (configWidth >= configHeight) Size(configWidth, configHeight) else Size(configHeight, configWidth)
        }
    }

    private fun resolveH264BaselineLevel(width: Int, height: Int, fps: Int): Int {
        // Picks the lowest listed H.264 level whose frame-size and rate limits fit. Example:
        // 1280x720 at 30 fps is 80x45 = 3600 macroblocks and 108000 per second, so level 3.1;
        // 1920x1080 at 30 is 120x68 = 8160 and 244800, so level 4; anything larger gets 4.2.
        val mbWidth = (width + 15) / 16
        val mbHeight = (height + 15) / 16
        val frameMacroblocks = mbWidth * mbHeight
        val macroblocksPerSecond = frameMacroblocks * fps.coerceAtLeast(1)
        return when {
            frameMacroblocks <= 1_620 && macroblocksPerSecond <= 40_500 -> MediaCodecInfo.CodecProfileLevel.AVCLevel3
            frameMacroblocks <= 3_600 && macroblocksPerSecond <= 108_000 -> MediaCodecInfo.CodecProfileLevel.AVCLevel31
            frameMacroblocks <= 5_120 && macroblocksPerSecond <= 216_000 -> MediaCodecInfo.CodecProfileLevel.AVCLevel32
            frameMacroblocks <= 8_192 && macroblocksPerSecond <= 245_760 -> MediaCodecInfo.CodecProfileLevel.AVCLevel4
            else -> MediaCodecInfo.CodecProfileLevel.AVCLevel42
        }
    }

    private fun describeAvcProfile(profile: Int): String = when (profile) {
        MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline -> "constrained-baseline"
        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline -> "baseline"
        else -> profile.toString()
    }

    /**
     * 编码器旋转角度：固定为 0。
     */
    private fun resolveEncoderRotation(orientation: StreamOrientation): Int {
        // The orientation argument is not read; every call returns 0.
        return 0
    }

    /**
     * 预览方向：只跟 [orientation]。
     */
    private fun resolvePreviewOrientation(orientation: StreamOrientation): Int {
        return if (orientation == StreamOrientation.PORTRAIT) 0 else 270
    }

    fun setStreamVerticalFlip(enable: Boolean) {
        // Any manual flip turns off auto mirroring, so later camera switches keep the user's flips
        // instead of recomputing them.
        mirrorAutoEnabled = false
        isStreamVerticalFlip = enable
        try { rtmpCamera.getGlInterface().setIsStreamVerticalFlip(enable) } catch (_: Exception) { }
    }

    fun setStreamHorizontalFlip(enable: Boolean) {
        mirrorAutoEnabled = false
        isStreamHorizontalFlip = enable
        try { rtmpCamera.getGlInterface().setIsStreamHorizontalFlip(enable) } catch (_: Exception) { }
    }

    fun setPreviewVerticalFlip(enable: Boolean) {
        mirrorAutoEnabled = false
        isPreviewVerticalFlip = enable
        try { rtmpCamera.getGlInterface().setIsPreviewVerticalFlip(enable) } catch (_: Exception) { }
    }

    fun setPreviewHorizontalFlip(enable: Boolean) {
        mirrorAutoEnabled = false
        isPreviewHorizontalFlip = enable
        try { rtmpCamera.getGlInterface().setIsPreviewHorizontalFlip(enable) } catch (_: Exception) { }
    }

    private var isStreamVerticalFlip: Boolean = false
    private var isStreamHorizontalFlip: Boolean = false
    private var isPreviewVerticalFlip: Boolean = false
    private var isPreviewHorizontalFlip: Boolean = false
    /**
     * Auto mode stays on until a manual flip setter or bitmap mode turns it off; restoring from
     * bitmap brings back the saved value.
     */
    private var mirrorAutoEnabled: Boolean = true
    // 记录当前选择的摄像头朝向
    private var selectedFacing: CameraHelper.Facing = config.facing

    private fun restartStreamIfNeeded() {
        if (isReleasing || isReleased) {
            Log.w(TAG, "restartStreamIfNeeded ignored because pusher is releasing/released")
            return
        }
        // Runs only when the stream is down and a URL was used before; it prepares the encoders,
        // makes sure preview runs and reconnects to lastUrl without resolving the URL again.
        if (!rtmpCamera.isStreaming() && lastUrl.isNotEmpty()) {
            if (rtmpCamera.isStreaming()) {
                markExpectedDisconnect("restart")
                rtmpCamera.stopStream(false)
                markEncodersUnprepared()
            }
            prepareEncodersIfNeeded()
            if (!rtmpCamera.isOnPreview()) startPreview()
            startStreamWithUrl(lastUrl)
        }
    }

    private fun prepareEncodersIfNeeded() {
        try {
            if (isReleasing || isReleased) {
                Log.w(TAG, "prepareEncodersIfNeeded ignored because pusher is releasing/released")
                return
            }
            // 准备音频编码器（仅首次调用）
            if (!isAudioPrepared) {
                // Audio is prepared at 44100 Hz with config.audioBitrate; each encoder is prepared
                // only while its flag is false, so repeated calls skip work already done.
                rtmpCamera.prepareAudio(
                    44100,
                    true,
                    config.audioBitrate,
                    true,
                    true
                )
                isAudioPrepared = true
            }

            // 准备视频编码器（仅首次调用）
            if (!isVideoPrepared) {
                prepareVideoForCurrentConfig()
            }

            // currentFps is refreshed by this listener and reported in the onNewBitrate extras.
            rtmpCamera.setVideoCodec(VideoCodec.H264)
            rtmpCamera.setAudioCodec(AudioCodec.AAC)
            MicrophoneSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            rtmpCamera.setFpsListener(object : FpsListener.Callback {
                override fun onFps(fps: Int) {
                    currentFps = fps
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "❌ 准备编码器时发生异常: ${e.message}", e)
            // Exceptions are logged and rethrown, so startPush and startPreview see the failure.
            throw e
        }
    }

    private fun markEncodersUnprepared() {
        isVideoPrepared = false
        isAudioPrepared = false
    }

    private fun isFatalConnectionError(reason: String): Boolean {
        val s = reason.lowercase()
        // Exact library messages are compared as they are, the rest as lowercase substrings.
        // Example: a reason containing 401 Unauthorized is fatal, while a timeout or reset is not
        // and goes through the retry path.
        return reason == "Unsupported protocol. Only support rtmp, rtsp and srt" ||
            reason == "Error configure stream, UnresolvedAddressException" ||
            s.contains("forbidden") ||
            s.contains("403") ||
            s.contains("unauthorized") ||
            s.contains("401") ||
            s.contains("netstream.publish.badname") ||
            s.contains("endpoint malformed")
    }

    private fun mapReason(reason: String): String {
        val s = reason.lowercase()
        // Checks run top to bottom and the first hit wins, so a reason containing both timed out
        // and 403 maps to the timeout text; unmatched reasons are returned unchanged.
        return if (reason == "Unsupported protocol. Only support rtmp, rtsp and srt") {
            "不支持的协议或者URL格式错误"
        } else if (s.contains("unresolvedaddressexception") || s.contains("unknownhostexception") || s.contains("name or service not known")) {
            "无法解析的地址，请检查URL或者网络连接"
        } else if (s.contains("network is unreachable")) {
            "网络不可达，请检查网络连接"
        } else if (s.contains("endpoint malformed, should be")) {
            "RTMP地址格式错误请检查"
        } else if (s.contains("netstream.publish.badname")) {
            "流名称有误重复推流"
        } else if (s.contains("timeout") || s.contains("timed out")) {
            "连接超时，请检查网络质量或服务器状态"
        } else if (s.contains("econnrefused") || s.contains("connection refused")) {
            "服务器拒绝连接，请确认推流地址/端口和服务是否开启"
        } else if (s.contains("econnreset") || s.contains("reset")) {
            "连接被重置，请稍后重试"
        } else if (s.contains("eofexception") || s.contains("unexpected end of stream")) {
            "连接被中断，请稍后重试"
        } else if (s.contains("ssl") || s.contains("handshake")) {
            "安全连接握手失败，请检查证书或网络"
        } else if (s.contains("forbidden") || s.contains("403")) {
            "服务器拒绝访问（403），请检查权限或密钥"
        } else if (s.contains("unauthorized") || s.contains("401")) {
            "鉴权失败，请检查推流密钥"
        } else if (s.contains("write error") || s.contains("broken pipe") || s.contains("epipe")) {
            "数据写入失败，连接可能已断开"
        } else reason
    }
    private fun resolveActiveVideoProcessor(): VideoProcessor? {
        val user = videoProcessor ?: return null
        // Processors for other stages are logged and ignored on this path but stay stored in the
        // field.
        if (user.config.stage != VideoStage.CAPTURE_PRE_ENCODE) {
            Log.w(TAG, "RTMP only supports CAPTURE_PRE_ENCODE processors; ignore ${user.config.stage}")
            return null
        }
        return user
    }

    private fun resolveActiveBeautyVideoProcessor(): VideoProcessor? {
        val beauty = beautyVideoProcessor ?: return null
        // Same stage rule as the user processor: only CAPTURE_PRE_ENCODE beauty processors are
        // attached.
        if (beauty.config.stage != VideoStage.CAPTURE_PRE_ENCODE) {
            Log.w(TAG, "RTMP only supports CAPTURE_PRE_ENCODE beauty processors; ignore ${beauty.config.stage}")
            return null
        }
        return beauty
    }
}
