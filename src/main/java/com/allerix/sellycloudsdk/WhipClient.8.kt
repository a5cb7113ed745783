package com.allerix.sellycloudsdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraEnumerator
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SellyXorFrameCrypto
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WhipClient {

    companion object {
        private const val TAG = "WhipClient"
    }

    private val localPreviewTarget: RtcRenderTarget?

    // WebRTC 组件
    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null
    private var xorVideoCrypto: SellyXorFrameCrypto? = null
    private var xorAudioCrypto: SellyXorFrameCrypto? = null

    // Mic enabled = actual on-track audio enable state (runtime toggle).
    @Volatile private var audioEnabled: Boolean = false
    // Camera enabled = actual On-track video enable state (runtime toggle).
    @Volatile private var captureVideoEnabled: Boolean = false
    // desired video send state (runtime toggle)
    @Volatile private var sendVideoEnabled: Boolean = false
    // desired audio send state (runtime toggle)
    @Volatile private var sendAudioEnabled: Boolean = false
    @Volatile private var isCaptureRunning: Boolean = false
    @Volatile private var userVideoProcessor: VideoProcessor? = null
    @Volatile private var beautyVideoProcessor: VideoProcessor? = null
    @Volatile private var effectiveVideoProcessingPipeline = VideoProcessingPipeline(
        textureProcessors = emptyList(),
        cpuProcessors = emptyList(),
        textureObservers = emptyList(),
        cpuObservers = emptyList()
    )
    @Volatile private var videoFrameObservers: List<VideoFrameObserver> = emptyList()
    private var textureFrameBridge: WebRtcTextureFrameBridge? = null
    private var videoProcessingGlCallbackTargets: VideoProcessingGlCallbackTargets? = null
    private val extraPreviewSinks: MutableSet<VideoSink> = mutableSetOf()
    private val extraPreviewTargets: MutableMap<VideoSink, RtcRenderTarget> = mutableMapOf()

    // Capture config
    private var captureWidth: Int = 0
    private var captureHeight: Int = 0
    private var captureFps: Int = 0

    // ⭐ 屏幕共享支持
    private var bitmapCapturer: BitmapVideoCapturer? = null
    private var isScreenCapturerActive: Boolean = false

    // current camera name (e.g. front/back)
    private var currentCameraName: String? = null

    private var cameraEnumerator: CameraEnumerator? = null
    @Volatile private var isPreviewing: Boolean = false
    private val previewStarting = AtomicBoolean(false)
    private var idleTimeoutMs: Long = 0L

    /**
     * Teardown order matters: capture stops before the capturer is disposed, sinks are detached
     * before the track is disposed, tracks go before their sources, and the peer connection closes
     * before its factory is disposed. EglBase is released last.
     */
    private fun cleanup() {
        nextPublishSessionId()
        cancelDisconnectedRecovery()
        cancelIceRestartLoop()
        resetIceRestartState(clearDeadline = true)
        stopStatsCollection()
        unregisterNetworkListenerIfNeeded()
        try {
            // stopCapture can throw when capture never started, so it is guarded separately and
            // dispose still runs.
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
            // GL resources are released while surfaceTextureHelper still exists, so the destroy
            // callbacks can still use its handler.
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
            extraPreviewSinks.clear()
            extraPreviewTargets.clear()

            currentCameraName = null
            cameraEnumerator = null
            isPreviewing = false
            previewStarting.set(false)
            isCaptureRunning = false
            videoSender = null
            audioSender = null
            // The capture and send flags go back to true, so the next session starts with camera
            // and sending on, not with the state the user last set.
            captureVideoEnabled = true
            sendVideoEnabled = true
            sendAudioEnabled = true
            idleTimeoutMs = 0L

            SdkLog.d(TAG, "WhipClient cleanup completed")
        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup", e)
        }
    }

    private fun applyVideoSenderState() {
        // Video goes out only when both flags are on. For example, sending on with capture off
        // still disables the track and deactivates the encodings.
        val enable = sendVideoEnabled && captureVideoEnabled
        videoTrack?.setEnabled(enable)
        val sender = videoSender ?: return
        try {
            val params = sender.parameters
            val encs = params.encodings
            // With no encodings there is nothing to toggle, so setParameters is skipped and only
            // the track flag changes.
            if (encs != null && encs.isNotEmpty()) {
                encs.forEach { it.active = enable }
                sender.setParameters(params)
            }
        } catch (e: Exception) {
            Log.w(TAG, "applyVideoSenderState failed: ${e.message}")
        }
    }

    private fun applyAudioSenderState() {
        // Audio has no capture gate, so only the send flag decides.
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
        // The flag is stored even without a capturer, so applyVideoSenderState still sees the
        // requested state.
        captureVideoEnabled = enable
        try {
            val capturer = videoCapturer
            if (capturer != null) {
                // isCaptureRunning keeps startCapture and stopCapture from being called twice in a
                // row.
                if (enable && !isCaptureRunning) {
                    // This uses the stored capture config, which stays 0 until it is set.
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

    fun setVideoSendingEnabled(enable: Boolean) {
        sendVideoEnabled = enable
        applyVideoSenderState()
    }

    fun setCameraEnabled(enabled: Boolean) {
        if (!enabled) {
            // Both branches drop the bitmap source first, so the toggle always acts on the camera
            // source.
            if (bitmapCapturer != null) {
                restoreCameraVideoSource()
            }
            // On disable, sending stops before capture does. On enable, capture starts before
            // sending resumes.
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

    fun setAudioSendingEnabled(enable: Boolean) {
        sendAudioEnabled = enable
        // audioEnabled mirrors the send flag and has no separate setter here.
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

    private fun rebuildVideoProcessingPipeline() {
        // 屏幕共享模式下忽略摄像头本地视频处理链，保持与 setBeautyVideoProcessor 的约束一致。
        val resolvedUserProcessor = resolveUserVideoProcessor()
        val resolvedBeautyProcessor = resolveBeautyVideoProcessor()
        // Beauty runs before the user processor. Screen-share mode yields a null beauty processor,
        // so only the user processor remains.
        val ordered = listOfNotNull(
            resolvedBeautyProcessor,
            resolvedUserProcessor
        )
        val observerSnapshot = videoFrameObservers
        // Observers for any other stage are dropped with a warning instead of being attached.
        val captureObservers = observerSnapshot.filter { observer ->
            if (observer.config.stage == VideoStage.CAPTURE_PRE_ENCODE) {
                true
            } else {
                Log.w(TAG, "WHIP only supports CAPTURE_PRE_ENCODE observers; ignore observer at ${observer.config.stage}")
                false
            }
        }
        val textureProcessors = ordered.filter { it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D }
        // Any format other than TEXTURE_2D, including future ones, lands on the CPU path.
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

    private fun buildVideoProcessingGlCallbackTargets(): VideoProcessingGlCallbackTargets {
        val pipeline = effectiveVideoProcessingPipeline
        return VideoProcessingGlCallbackTargets(
            processors = (pipeline.textureProcessors + pipeline.cpuProcessors).distinct(),
            observers = (pipeline.textureObservers + pipeline.cpuObservers).distinct()
        )
    }

    private fun refreshVideoProcessingGlCallbacks() {
        // Without a helper there is no GL thread yet. The callbacks run once a helper exists and
        // the pipeline is rebuilt.
        val helper = surfaceTextureHelper ?: return
        val handler = helper.handler
        val previousTargets = videoProcessingGlCallbackTargets
        // An empty pipeline maps to null, so "nothing registered" has one representation.
        val newTargets = buildVideoProcessingGlCallbackTargets().takeIf {
            !it.isEmpty()
        }
        // When the targets are unchanged, processors do not get a needless destroy/create cycle.
        if (previousTargets == newTargets) {
            return
        }
        // Old targets are destroyed before new ones are created, all on the GL handler thread.
        // previousTargets is captured locally because the field is replaced before a posted block
        // runs.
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
            // Once no processors or observers remain, the texture bridge is released on the GL
            // thread.
            if (newTargets == null) {
                textureFrameBridge?.release(handler)
                textureFrameBridge = null
            }
        }
        // This is updated right away, even if the callbacks are still queued on the handler.
        videoProcessingGlCallbackTargets = newTargets
    }

    /**
    * WhipClient 在 cleanup 阶段也要同步释放纹理桥与处理器 GL 资源。
    * 处理器与观察者的 GL 释放在 SurfaceTextureHelper 的 handler 线程上执行，没有 handler 时直接在当前线程执行；失败会被忽略。
    */
    private fun releaseVideoProcessingGlResources() {
        // A null handler makes the destroy callbacks run inline on the calling thread.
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
        textureFrameBridge?.release(handler)
        textureFrameBridge = null
    }

    /**
     * The action runs synchronously when there is no handler or when the caller is already on its
     * looper. Otherwise it is posted and runs later.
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
        // Beauty processing is skipped while a bitmap or screen capturer feeds the track.
        if (bitmapCapturer != null || isScreenCapturerActive) {
            return null
        }
        return beautyVideoProcessor?.takeSupportedWhipProcessor("beauty")
    }

    private fun VideoProcessor.takeSupportedWhipProcessor(owner: String): VideoProcessor? {
        // Only CAPTURE_PRE_ENCODE processors are accepted. Others are logged with their owner
        // label and treated as unset.
        if (config.stage != VideoStage.CAPTURE_PRE_ENCODE) {
            Log.w(TAG, "WHIP only supports CAPTURE_PRE_ENCODE processors; ignore $owner processor at ${config.stage}")
            return null
        }
        return this
    }
}
