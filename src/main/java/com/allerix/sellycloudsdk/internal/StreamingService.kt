/*
 * Runs a bound Android service that holds at most one RTMP pusher and one WHIP client, and keeps
 * the shared settings so they can be applied again whenever either pipeline is created or its GL
 * context is rebuilt. These settings are the beauty engine, video processor, frame observers,
 * reconnect policy, audio flag, camera facing and auto-framing. Callers bind through LocalBinder,
 * hand in a pusher or a config, start preview, then start the stream. Starting a stream puts the
 * service in the foreground and takes a timed wake lock; stopping, a Failed state or destruction
 * give them back. State changes from both pipelines go out as broadcasts limited to this package.
 */
package com.allerix.sellycloudsdk.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.LiveState
import com.allerix.sellycloudsdk.LiveStateListener
import com.allerix.sellycloudsdk.Protocol
import com.allerix.sellycloudsdk.RtmpPusher
import com.allerix.sellycloudsdk.SdkLog
import com.allerix.sellycloudsdk.SellyLiveAutoFramingCapability
import com.allerix.sellycloudsdk.SellyLiveAutoFramingState
import com.allerix.sellycloudsdk.SellyLiveAutoFramingUnsupportedReason
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.StreamOrientation
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessFormat
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.WhipClient
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.live.api.LiveReconnectPolicy
import com.allerix.sellycloudsdk.render.RtcRenderTarget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.VideoSink

class StreamingService : Service() {

    private var pusher: RtmpPusher? = null
    private val binder = LocalBinder()
    private var wakeLock: PowerManager.WakeLock? = null
    private var whipClient: WhipClient? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; the scope is
     * handed to WhipClient and cancelled first in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Changed only by the WHIP listener (Publishing sets it; Stopped or Failed clear it) and by
     * WHIP teardown, so Connecting and Reconnecting leave the previous value.
     */
    private var isWhipStreaming = false
    /**
     * Stored by startWhipPreview; its publishUrl decides between publishWithUrl and publish in
     * startWhipStream.
     */
    private var currentStreamConfig: StreamConfig? = null
    private var liveReconnectPolicy: LiveReconnectPolicy = LiveReconnectPolicy()
    private var beautyEngine: BeautyEngine = BeautyEngine.noOp()

    /**
     * These cached values outlive any single pipeline and are pushed again to every new pusher or
     * client and after GL context recreation.
     */
    private var isBeautyEnabled: Boolean = true
    private var beautyIntensity: Double = 3.0
    private var lastCameraFacing: CameraHelper.Facing = CameraHelper.Facing.BACK
    private var audioEnabled: Boolean = true
    private var videoProcessor: VideoProcessor? = null
    private var videoFrameObservers: List<VideoFrameObserver> = emptyList()

    /**
     * A null engine becomes the no-op engine. The old engine is released only when a different
     * instance is passed, and a release error is ignored. Initialize runs even when the same
     * instance comes in again. The cached intensity, enabled flag and facing are then replayed,
     * and processors are rebuilt for both pipelines.
     */
    fun setBeautyEngine(engine: BeautyEngine?) {
        val target = engine ?: BeautyEngine.noOp()
        if (beautyEngine !== target) {
            try {
                beautyEngine.release()
            } catch (_: Exception) {
            }
            beautyEngine = target
        }
        beautyEngine.initialize(applicationContext)
        beautyEngine.setIntensity(beautyIntensity)
        beautyEngine.setEnabled(isBeautyEnabled)
        beautyEngine.onCameraFacingChanged(lastCameraFacing)
        applyBeautyToRtmp()
        applyBeautyToWhip()
    }

    /**
     * Stored as well as forwarded, so a pipeline created later receives it; null clears it on
     * both.
     */
    fun setVideoProcessor(processor: VideoProcessor?) {
        videoProcessor = processor
        pusher?.setVideoProcessor(processor)
        whipClient?.setVideoProcessor(processor)
    }

    fun setVideoFrameObservers(observers: List<VideoFrameObserver>) {
        videoFrameObservers = observers
        pusher?.setVideoFrameObservers(observers)
        whipClient?.setVideoFrameObservers(observers)
    }

    /**
     * Cached for WhipClient construction and for the next pusher, and forwarded to any existing
     * pipeline.
     */
    fun setLiveReconnectPolicy(policy: LiveReconnectPolicy) {
        liveReconnectPolicy = policy
        pusher?.setLiveReconnectPolicy(policy)
        whipClient?.setLiveReconnectPolicy(policy)
    }

    /**
     * The name of the value is what goes into the STREAMING_MODE extra; the listeners here only
     * send RTMP or WHIP.
     */
    enum class StreamingMode {
        NONE, RTMP, WHIP
    }

    // 定义标准化的状态更新动作
    companion object {
        /**
         * Receivers match on this action; sendStatusUpdate also sets the package, so only this app
         * receives it.
         */
        const val ACTION_STATUS_UPDATE = "com.allerix.sellycloudsdk.STATUS_UPDATE"
        const val STREAMING_MESSAGE = "message"
        const val STREAMING_MODE = "mode"
        const val STREAMING_STATE = "state" // 状态枚举名
        const val STREAMING_EXTRAS = "extras" // 附加数据 Bundle
        /**
         * 20 * 60 * 1000 = 1,200,000 ms, so each acquire releases itself after twenty minutes
         * unless acquired again.
         */
        const val WAKELOCK_TIMEOUT_MS = 20 * 60 * 1000L
    }

    /**
     * A fixed id means each startForeground call replaces the same notification instead of adding
     * one.
     */
    private val NOTIFICATION_ID = 1
    private val CHANNEL_ID = "StreamingChannel"

    override fun onCreate() {
        super.onCreate()
        // The lock is created once per service instance and set to null only in onDestroy.
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference counted, so one stop releases the lock however often a start acquired it.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "RTMPDemo::StreamWakelock"
        ).apply { setReferenceCounted(false) }
    }

    /**
     * Tears down any previous pusher first. Each step has its own try, so a throw from stopPush
     * does not skip stopPreview or release. Cached settings are applied before startPreview, so
     * preview begins with them.
     */
    fun initializeRTMPPusher(newPusher: RtmpPusher) {
        try {
            pusher?.stopPush()
        } catch (_: Exception) {
        }
        try {
            pusher?.stopPreview()
        } catch (_: Exception) {
        }
        try {
            pusher?.release()
        } catch (_: Exception) {
        }

        pusher = newPusher
        newPusher.setLiveReconnectPolicy(liveReconnectPolicy)
        newPusher.setVideoProcessor(videoProcessor)
        newPusher.setVideoFrameObservers(videoFrameObservers)
        applyBeautyToRtmp()
        // Also sends the flag again to the WHIP client, which has no effect beyond repeating its
        // current value.
        setAudioEnabled(audioEnabled)
        // Only switches auto-framing on; when the flag is false the new pusher is left at its own
        // default.
        if (autoFramingEnabled) {
            newPusher.setAutoFramingEnabled(true) { state ->
                lastAutoFramingState = state
                autoFramingStateCallback?.invoke(state)
            }
        }
        // Reports non-blank detail text, or a fixed label per state. For example, detail "" with
        // Publishing sends the RTMP publishing label. Only Failed drops the foreground state here;
        // a normal stop relies on stopRtmpStream.
        pusher?.setLiveStateListener { state, detail, extras ->
            val fallback = when (state) {
                LiveState.Connecting -> "RTMP连接中"
                LiveState.Publishing -> "RTMP推流中"
                LiveState.Reconnecting -> "RTMP重连中"
                LiveState.Stopped -> "RTMP暂停或结束"
                LiveState.Failed -> "RTMP失败"
                LiveState.Idle -> "RTMP初始化"
            }
            val msg = if (!detail.isNullOrBlank()) detail else fallback
            sendStatusUpdate(msg, StreamingMode.RTMP, state.name, extras)
            if (state == LiveState.Failed) endForegroundAndReleaseWake()
        }

        pusher?.startPreview()
    }

    /**
     * Requires an active preview and no push in progress, so calling it twice does not start a
     * second push.
     */
    fun startRtmpStream() {
        pusher?.let {

            if (it.isOnPreview() && !it.isStreaming()) {
                // Foreground comes before the wake lock and startPush, so the notification is up
                // before capture continues in the background.
                startForegroundService("RTMP推流")
                try {
                    wakeLock?.acquire(WAKELOCK_TIMEOUT_MS)
                } catch (_: Exception) {
                }

                it.startPush()
            } else {
                Log.e("StreamingService", "推流器状态不可用")
            }
        } ?: run {
            Log.e("StreamingService", "推流器未初始化")
        }
    }

    /**
     * The client is built only on the first call. Later calls reuse it, so a new sharedContext is
     * ignored, and the new streamConfig only updates the orientation and the stored config.
     */
    fun startWhipPreview(sharedContext: EglBase.Context? = null, streamConfig: StreamConfig) {
        // 构建或更新 WhipClient（保存配置）
        currentStreamConfig = streamConfig
        if (whipClient == null) {
            whipClient = WhipClient(
                context = applicationContext,
                coroutineScope = serviceScope,
                sharedEglContext = sharedContext,
                streamConfig = streamConfig,
                liveReconnectPolicy = liveReconnectPolicy,
            )
            // The listener is attached only when the client is created, so a reused client keeps
            // its first listener.
            whipClient?.setLiveStateListener(createWhipListener())
        }

        // 默认前置镜像（仅影响预览），其余按配置
        whipClient?.setFrontCameraPreviewMirroredByDefault(true)
        // Cached settings are replayed on every call, so changes made while no client existed
        // reach it before preview starts.
        whipClient?.setLiveReconnectPolicy(liveReconnectPolicy)
        whipClient?.setAudioEnabled(audioEnabled)
        streamConfig.let { cfg ->
            whipClient?.setStreamOrientation(cfg.orientation)
        }
        whipClient?.setVideoProcessor(videoProcessor)
        whipClient?.setVideoFrameObservers(videoFrameObservers)
        applyBeautyToWhip()
        whipClient?.startPreview()
    }

    fun stopWhipPreview() {
        whipClient?.stopPreview()
    }

    // 单独启动WHIP推流（不重复初始化client/预览）
    fun startWhipStream() {
        // Foreground and wake lock are taken the same way as in startRtmpStream.
        startForegroundService("WHIP推流")
        try {
            wakeLock?.acquire(WAKELOCK_TIMEOUT_MS)
        } catch (_: Exception) {
        }
        if (whipClient?.isOnPreview() == true) {
            // A blank URL counts as absent. For example, "  " fails takeIf and falls through to
            // publish(), which uses the client's own configuration.
            val directPublishUrl = currentStreamConfig?.publishUrl?.takeIf { it.isNotBlank() }
            if (directPublishUrl != null) {
                whipClient?.publishWithUrl(directPublishUrl)
            } else {
                whipClient?.publish()
            }
        }
    }

    /**
     * Used once per new WhipClient; besides broadcasting, it keeps isWhipStreaming in step with
     * the reported state.
     */
    private fun createWhipListener(): LiveStateListener {
        return LiveStateListener { state, detail, extras ->
            val fallback = when (state) {
                LiveState.Connecting -> "WHIP连接中"
                LiveState.Publishing -> "WHIP推流中"
                LiveState.Reconnecting -> "WHIP重连中"
                LiveState.Stopped -> "WHIP暂停或结束"
                LiveState.Failed -> "WHIP失败"
                LiveState.Idle -> "WHIP初始化"
            }
            val msg = if (!detail.isNullOrBlank()) detail else fallback
            if (state == LiveState.Publishing) {
                isWhipStreaming = true
            }
            if (state == LiveState.Stopped || state == LiveState.Failed) {
                isWhipStreaming = false
            }
            sendStatusUpdate(msg, StreamingMode.WHIP, state.name, extras)
            if (state == LiveState.Failed) endForegroundAndReleaseWake()
        }
    }

    /**
     * The old processor is always removed first, so disabling, a null processor or a rejected
     * format all leave RTMP with no beauty. Only TEXTURE_2D processors are accepted. A new
     * processor is created on every call.
     */
    private fun applyBeautyToRtmp() {
        pusher?.let { p ->
            p.setBeautyVideoProcessor(null)
            if (!isBeautyEnabled) {
                // The return leaves applyBeautyToRtmp itself, since let is inline.
                return
            }
            val processor = beautyEngine.createProcessor()
            var applied = false
            if (processor != null && processor.config.preferredFormat == VideoProcessFormat.TEXTURE_2D) {
                try {
                    p.setBeautyVideoProcessor(processor)
                    applied = true
                } catch (e: Exception) {
                    Log.w("StreamingService", "Failed to apply RTMP beauty processor: ${e.message}")
                    p.setBeautyVideoProcessor(null)
                }
            }
            // Logs only when a processor existed but was not installed; a null processor from the
            // engine is silent.
            if (!applied && processor != null) {
                Log.w(
                    "StreamingService",
                    "RTMP beauty processor requires TEXTURE_2D; ignore ${processor.config.preferredFormat}"
                )
            }
        }
    }

    /**
     * Unlike the RTMP path there is no format check. When beauty is disabled, null is passed,
     * which clears it, and a failed install falls back to null.
     */
    private fun applyBeautyToWhip() {
        whipClient?.let { client ->
            val processor = if (isBeautyEnabled) beautyEngine.createProcessor() else null
            try {
                client.setBeautyVideoProcessor(processor)
            } catch (e: Exception) {
                Log.w("StreamingService", "Failed to apply WHIP beauty processor: ${e.message}")
                client.setBeautyVideoProcessor(null)
            }
        }
    }

    /**
     * Forwards to the client; when no client exists yet the sink is not kept, so attach after
     * startWhipPreview.
     */
    fun whipAttachPreview(sink: VideoSink) {
        whipClient?.addPreviewSink(sink)
    }

    /**
     * 附加预览渲染目标。
     */
    fun whipAttachPreview(target: RtcRenderTarget) {
        whipClient?.addPreviewSink(target)
    }

    fun whipDetachPreview(sink: VideoSink) {
        whipClient?.removePreviewSink(sink)
    }

    /**
     * 移除预览渲染目标。
     */
    fun whipDetachPreview(target: RtcRenderTarget) {
        whipClient?.removePreviewSink(target)
    }

    /**
     * Gives back the wake lock only if it is held and removes the notification, whether or not a
     * push was running.
     */
    fun stopRtmpStream() {
        pusher?.let {
            it.stopPush()
        }
        // 释放WakeLock & 停止前台服务
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * isWhipStreaming is not changed here; it follows the Stopped state reported by the client's
     * listener.
     */
    fun stopWhipStream() {
        // 仅停止发布，保留预览会话
        whipClient?.stopPublishingKeepPreview()
        // 释放WakeLock & 停止前台服务
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * Only the WHIP path records the new facing and tells the beauty engine. After an RTMP switch,
     * callers must report the facing through updateCameraFacing.
     */
    fun switchCamera(currentProtocol: Protocol) {
        when (currentProtocol) {
            Protocol.RTMP -> {
                // RTMP路径目前无回调
                pusher?.switchCamera()
            }

            Protocol.WHIP -> {
                whipClient?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                        // The capturer reports a boolean, which is mapped to the facing the beauty
                        // engine expects.
                        val facing = if (isFrontCamera) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
                        lastCameraFacing = facing
                        beautyEngine.onCameraFacingChanged(facing)
                    }

                    override fun onCameraSwitchError(errorDescription: String?) {
                        Log.w("StreamingService", "WHIP 切换摄像头失败: $errorDescription")
                    }
                })
            }
        }
    }

    fun switchOrientation(currentProtocol: Protocol) {
        SdkLog.d("StreamingService","切换摄像头方向," +currentProtocol.name)
        when (currentProtocol) {
            Protocol.RTMP -> pusher?.switchOrientation()
            Protocol.WHIP -> whipClient?.switchOrientation()
        }
    }

    fun setStreamOrientation(currentProtocol: Protocol, orientation: StreamOrientation) {
        when (currentProtocol) {
            Protocol.RTMP -> pusher?.setStreamOrientation(orientation)
            Protocol.WHIP -> whipClient?.setStreamOrientation(orientation)
        }
    }

    /**
     * The same flags go to both preview and stream, so what is shown matches what is sent.
     */
    fun setMirror(
        currentProtocol: Protocol,
        horizontal: Boolean,
        vertical: Boolean
    ) {
        when (currentProtocol) {
            Protocol.RTMP -> {
                pusher?.setPreviewHorizontalFlip(horizontal);
                pusher?.setStreamHorizontalFlip(horizontal);
                pusher?.setPreviewVerticalFlip(vertical);
                pusher?.setStreamVerticalFlip(vertical);
            }

            Protocol.WHIP -> {
                whipClient?.setPreviewHorizontalFlip(horizontal);
                whipClient?.setStreamHorizontalFlip(horizontal);
                whipClient?.setPreviewVerticalFlip(vertical);
                whipClient?.setStreamVerticalFlip(vertical);
            }
        }
    }

    fun changeResolution(
        currentProtocol: Protocol,
        width: Int, height: Int
    ) {
        when (currentProtocol) {
            Protocol.RTMP -> {
                pusher?.changeResolution(width, height);
            }

            Protocol.WHIP -> {
                whipClient?.changeResolution(width, height);
            }
        }
    }


    /**
     * Returns false when the chosen pipeline has not been created.
     */
    fun setBitmapAsVideoSource(currentProtocol: Protocol, bmp: Bitmap): Boolean {
        return when (currentProtocol) {
            Protocol.RTMP -> {
                pusher?.setBitmapAsVideoSource(bmp) ?: false
            }

            Protocol.WHIP -> {
                whipClient?.setBitmapAsVideoSource(bmp) ?: false
            }
        }
    }

    fun setCameraEnabled(currentProtocol: Protocol, enabled: Boolean) {
        when (currentProtocol) {
            Protocol.RTMP -> {
                pusher?.setCameraEnabled(enabled)
            }

            Protocol.WHIP -> {
                whipClient?.setCameraEnabled(enabled)
            }
        }
    }

    /**
     * Each pipeline has its own try, so a throw from the pusher still lets the WHIP client get the
     * flag; the cached value is set first either way.
     */
    fun setAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
        try {
            pusher?.setAudioEnabled(enabled)
        } catch (_: Exception) {
        }
        try {
            whipClient?.setAudioEnabled(enabled)
        } catch (_: Exception) {
        }
    }

    fun restoreCameraVideoSource(currentProtocol: Protocol) {
        when (currentProtocol) {
            Protocol.RTMP -> {
                pusher?.restoreCameraVideoSource()
            }

            Protocol.WHIP -> {
                whipClient?.restoreCameraVideoSource()
            }
        }
    }

    /**
     * 后台暂停摄像头前：只摘掉美颜处理器与 SDK 写入的 GL 链。
     */
    fun prepareBeautyPipelineForPause() {
        pusher?.clearRuntimeFiltersOnly()
        whipClient?.setBeautyVideoProcessor(null)
        whipClient?.setVideoProcessor(null)
    }

    /**
     * GL 上下文重建后，重新挂载美颜与用户处理器。
     */
    fun reapplyBeautyAfterGlContextRecreated() {
        // The engine is told first so the processor it creates next belongs to the new context;
        // user processor and observers go on before the beauty processor.
        beautyEngine.onGlContextRecreated()
        pusher?.setVideoProcessor(videoProcessor)
        pusher?.setVideoFrameObservers(videoFrameObservers)
        applyBeautyToRtmp()
        whipClient?.setVideoProcessor(videoProcessor)
        whipClient?.setVideoFrameObservers(videoFrameObservers)
        applyBeautyToWhip()
    }

    fun refreshRtmpPreviewAfterResume() {
        try {
            pusher?.refreshPreviewAfterResume()
        } catch (_: Exception) {
        }
    }

    fun updateCameraFacing(facing: CameraHelper.Facing) {
        lastCameraFacing = facing
        beautyEngine.onCameraFacingChanged(facing)
    }

    fun setBeautyIntensity(intensity: Double) {
        beautyIntensity = intensity
        beautyEngine.setIntensity(intensity)
    }

    // ==================== 美颜 GL 上下文管理 ====================
    
    /**
     * 释放美颜相关的 GL 上下文
     */
    fun releaseBeautyGlContext() {
        try {
            SdkLog.d("StreamingService", "Releasing GL context (beauty + user runtime)")
            pusher?.clearRuntimeFiltersOnly()
            whipClient?.setBeautyVideoProcessor(null)
            whipClient?.setVideoProcessor(null)
            beautyEngine.onBeforeGlContextRelease()
            SdkLog.d("StreamingService", "GL context released")
        } catch (e: Exception) {
            Log.e("StreamingService", "Error releasing GL context", e)
        }
    }
    
    /**
     * 重新初始化美颜相关的 GL 上下文，恢复美颜和用户处理器
     */
    fun reinitializeBeautyGlContext() {
        try {
            SdkLog.d("StreamingService", "Reinitializing GL context (beauty + user)")
            // Uses the engine's after-recreation hook, unlike
            // reapplyBeautyAfterGlContextRecreated, then rebuilds the chain in the same order.
            beautyEngine.onAfterGlContextRecreated()
            pusher?.setVideoProcessor(videoProcessor)
            pusher?.setVideoFrameObservers(videoFrameObservers)
            applyBeautyToRtmp()
            whipClient?.setVideoProcessor(videoProcessor)
            whipClient?.setVideoFrameObservers(videoFrameObservers)
            applyBeautyToWhip()
            SdkLog.d("StreamingService", "Beauty GL context reinitialized")
        } catch (e: Exception) {
            Log.e("StreamingService", "Error reinitializing beauty GL context", e)
        }
    }

    /**
     * The pusher reference is kept, so isRtmpActive stays true until initializeRTMPPusher replaces
     * it.
     */
    fun releaseRtmpResources() {
        try {
            pusher?.stopPush()
        } catch (_: Exception) {
        }
        try {
            pusher?.stopPreview()
        } catch (_: Exception) {
        }
        try {
            pusher?.release()
        } catch (_: Exception) {
        }
    }

    fun releaseWhipResources() {
        try {
            whipClient?.stop()
        } catch (_: Exception) {
        }
        // Clearing the reference makes the next startWhipPreview build a fresh client with a new
        // listener.
        whipClient = null
        isWhipStreaming = false
    }

    private fun startForegroundService(streamType: String) {
        // Built on every start; an existing channel with this id is reused rather than duplicated.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "后台推流",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在$streamType")
            .setContentText("应用正在后台进行$streamType...")
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .build()

        // Android 11+ 指定前台服务类型
        val foregroundServiceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 the type flags camera and microphone, which cover what both
            // pipelines capture; older releases pass 0.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }

        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundServiceType)
    }

    /**
     * Hands in-process clients the service instance itself, so all control goes through direct
     * method calls.
     */
    inner class LocalBinder : Binder() {
        val service: StreamingService
            get() = this@StreamingService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Stops the scope first so WHIP coroutines end. Both streams are then stopped, and each
     * pipeline is torn down in its own try so one failure does not block the rest.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()

        try {
            stopRtmpStream()
        } catch (_: Exception) {
        }
        try {
            stopWhipStream()
        } catch (_: Exception) {
        }

        try {
            try {
                pusher?.stopPush()
            } catch (_: Exception) {
            }
            try {
                pusher?.stopPreview()
            } catch (_: Exception) {
            }
            try {
                // Listener removed before release so teardown cannot broadcast or touch the
                // foreground state.
                pusher?.setLiveStateListener(null)
            } catch (_: Exception) {
            }
            try {
                pusher?.release()
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }

        try {
            whipClient?.stop()
        } catch (_: Exception) {
        }
        whipClient = null
        isWhipStreaming = false

        try {
            beautyEngine.release()
        } catch (_: Exception) {
        }
        beautyEngine = BeautyEngine.noOp()

        // Dropped so no auto-framing update reaches the caller after destruction.
        autoFramingStateCallback = null
        // 释放 WakeLock
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
        }
        wakeLock = null
    }

    /**
     * Called from both listeners on Failed; both steps are guarded so it can run while not in
     * foreground.
     */
    private fun endForegroundAndReleaseWake() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
        }
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
    }

    /**
     * RTMP asks the pusher directly; WHIP relies on the state tracked by its listener.
     */
    fun isStreaming(currentProtocol: Protocol): Boolean {
        return when (currentProtocol) {
            Protocol.RTMP -> pusher?.isStreaming() ?: false
            Protocol.WHIP -> isWhipStreaming
        }
    }

    /**
     * 统一的状态更新发送方法
     */
    private fun sendStatusUpdate(
        message: String,
        mode: StreamingMode,
        state: String,
        extras: Map<String, Any?>? = null
    ) {
        val intent = Intent(ACTION_STATUS_UPDATE)
        intent.putExtra(STREAMING_MESSAGE, message)
        // 添加模式信息
        intent.putExtra(STREAMING_MODE, mode.name)
        // 添加状态信息
        intent.putExtra(STREAMING_STATE, state)
        // 添加附加信息
        mapToBundle(extras)?.let { b ->
            intent.putExtra(STREAMING_EXTRAS, b)
        }
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * A null map gives null, so no extras Bundle is attached. Unknown types become strings. For
     * example, {"code": 42, "ids": listOf(1)} stores code as an Int 42 and ids as the String
     * "[1]"; a null value is stored as a null String.
     */
    private fun mapToBundle(map: Map<String, Any?>?): Bundle? {
        if (map == null) return null
        val b = Bundle()
        for ((k, v) in map) {
            when (v) {
                null -> b.putString(k, null)
                is String -> b.putString(k, v)
                is Int -> b.putInt(k, v)
                is Long -> b.putLong(k, v)
                is Boolean -> b.putBoolean(k, v)
                is Double -> b.putDouble(k, v)
                is Float -> b.putFloat(k, v)
                is android.os.Bundle -> b.putBundle(k, v)
                else -> b.putString(k, v.toString())
            }
        }
        return b
    }

    // 控制是否开启美颜
    fun enableBeauty(enable: Boolean) {
        isBeautyEnabled = enable
        beautyEngine.setEnabled(isBeautyEnabled)
        applyBeautyToRtmp()
        applyBeautyToWhip()
    }

    /**
     * Called from pusher state updates and from setAutoFramingEnabled; cleared in onDestroy.
     */
    private var autoFramingStateCallback: ((SellyLiveAutoFramingState) -> Unit)? = null
    /**
     * Read by initializeRTMPPusher so a pusher created later starts with auto-framing on.
     */
    private var autoFramingEnabled: Boolean = false
    /**
     * Last reported state, returned by getAutoFramingState without asking the pusher.
     */
    private var lastAutoFramingState: SellyLiveAutoFramingState = SellyLiveAutoFramingState.OFF

    /**
     * True once a client exists, whether or not it is publishing.
     */
    private fun isWhipActive(): Boolean = whipClient != null

    private fun isRtmpActive(): Boolean = pusher != null

    fun setAutoFramingStateCallback(callback: ((SellyLiveAutoFramingState) -> Unit)?) {
        autoFramingStateCallback = callback
    }

    /**
     * The flag is stored before any check, so a later pusher still picks it up. If only WHIP
     * exists, the result is UNSUPPORTED with a callback and false. With no pipeline the state is
     * set without a callback: enabling returns false and disabling returns true. Otherwise the
     * pusher decides.
     */
    fun setAutoFramingEnabled(enabled: Boolean): Boolean {
        autoFramingEnabled = enabled
        if (isWhipActive() && !isRtmpActive()) {
            lastAutoFramingState = SellyLiveAutoFramingState.UNSUPPORTED
            autoFramingStateCallback?.invoke(lastAutoFramingState)
            return false
        }
        val currentPusher = pusher
        if (currentPusher == null) {
            lastAutoFramingState =
                if (enabled) SellyLiveAutoFramingState.UNSUPPORTED else SellyLiveAutoFramingState.OFF
            return !enabled
        }
        return currentPusher.setAutoFramingEnabled(enabled) { state ->
            lastAutoFramingState = state
            autoFramingStateCallback?.invoke(state)
        }
    }

    /**
     * PROTOCOL is reported when only a WHIP client exists, NOT_READY when neither pipeline exists,
     * and otherwise whatever the pusher reports.
     */
    fun getAutoFramingCapability(): SellyLiveAutoFramingCapability {
        if (isWhipActive() && !isRtmpActive()) {
            return SellyLiveAutoFramingCapability(
                supported = false,
                reason = SellyLiveAutoFramingUnsupportedReason.PROTOCOL
            )
        }
        return pusher?.getAutoFramingCapability()
            ?: SellyLiveAutoFramingCapability(
                supported = false,
                reason = SellyLiveAutoFramingUnsupportedReason.NOT_READY
            )
    }

    fun getAutoFramingState(): SellyLiveAutoFramingState = lastAutoFramingState

    /**
     * Errors are swallowed, so a caller cannot tell whether preview actually started.
     */
    fun startRtmpPreview() {
        try {
            pusher?.startPreview()
        } catch (_: Exception) {
        }
    }

    fun stopRtmpPreview() {
        try {
            pusher?.stopPreview()
        } catch (_: Exception) {
        }
    }
}
