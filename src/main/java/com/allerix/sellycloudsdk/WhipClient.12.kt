package com.allerix.sellycloudsdk

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.util.Log
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import kotlin.ReplaceWith
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WhipClient(
    private val context: Context,
    private val sharedEglContext: EglBase.Context?,
    private val streamConfig: StreamConfig
) {

    companion object {
        private const val TAG = "WhipClient"
    }

    // Video components
    private var eglBase: EglBase? = null
    private var videoCapturer: VideoCapturer? = null

    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null

    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    @Volatile private var captureVideoEnabled: Boolean = false
    @Volatile private var sendVideoEnabled: Boolean = false
    @Volatile private var isCaptureRunning: Boolean = false

    // Extra preview sinks (e.g., local preview) to receive the same frames as publish
    private val extraPreviewSinks = mutableSetOf<VideoSink>()
    /**
     * Holds only sinks that are RtcRenderTargets, a subset of extraPreviewSinks.
     */
    private val extraPreviewTargets = mutableMapOf<VideoSink, RtcRenderTarget>()

    // --- Output orientation tracking ---
    private var streamOrientation: StreamOrientation = StreamOrientation.LANDSCAPE
    /**
     * Null means no rotation is recorded for the current source.
     */
    @Volatile private var baseFrameRotation: Int? = null
    private var captureWidth: Int = 0
    private var captureHeight: Int = 0
    private var captureFps: Int = 0

    /**
     * Returns true on a hot swap or a successful switch. Returns false for a recycled bitmap, no
     * video source, no SurfaceTextureHelper, or any exception.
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
                    // Captured only once, so a second switch while a bitmap or screen source is
                    // already active does not overwrite the parked camera. It is stopped but not
                    // disposed, so a later restore can start it again.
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
            rebuildVideoProcessingPipeline()
            SdkLog.d(TAG, "Interceptor chain rebuilt for bitmap source (user only)")
            
            // Save current capture state before switching to bitmap
            if (savedCaptureStateWhileBitmap == null) {
                // Saved only on the first switch away from the camera, so repeated bitmap swaps
                // keep the camera's original size and fps for restoreCameraVideoSource.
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
            // Keep the fps already in use. Fall back to the configured fps only when none is set
            // yet (0).
            captureFps = if (captureFps > 0) captureFps else streamConfig.fps

            val source = vSource
            val sth = surfaceTextureHelper
            if (sth != null) {
                val downstream = source.capturerObserver
                val observer = createCapturerObserver(downstream)
                activeCapturerObserver = observer

                newCapturer.initialize(sth, context, observer)
                newCapturer.startCapture(captureWidth, captureHeight, captureFps)
                videoCapturer = newCapturer
                isCaptureRunning = true
                captureVideoEnabled = true
                sendVideoEnabled = true
                applyVideoSenderState()
                applyPreviewTransform()
                SdkLog.i(TAG, "Successfully switched to BitmapVideoCapturer (gentle)")
                SdkLog.d(TAG, "Bitmap will be scaled to fit ${captureWidth}x${captureHeight} with aspect ratio preserved")
                true
            } else {
                // Undo the registration made above so the pipeline does not treat a never-started
                // bitmap capturer as the source.
                if (bitmapCapturer === newCapturer) {
                    bitmapCapturer = null
                    rebuildVideoProcessingPipeline()
                }
                Log.w(TAG, "surfaceTextureHelper is null, cannot initialize bitmap capturer")
                false
            }
        } catch (e: Exception) {
            // Cleared only if the failing capturer is still the registered one. If the constructor
            // threw, both are null and the rebuild just reruns with no bitmap source.
            if (bitmapCapturer === pendingBitmapCapturer) {
                // clear on failure
                bitmapCapturer = null
                rebuildVideoProcessingPipeline()
            }
            Log.e(TAG, "Exception in setBitmapAsVideoSource", e)
            false
        }
    }

    fun startScreenCapture(data: Intent, width: Int? = null, height: Int? = null, fps: Int? = null): Boolean {
        // Repeated calls are no-ops while screen capture is already running.
        if (isScreenCapturerActive) return true
        val vSource = videoSource ?: run {
            Log.e(TAG, "startScreenCapture failed: videoSource is null (publish/preview not ready)")
            return false
        }
        // A null argument keeps the current capture value for that field.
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
        // This helper is created on a plain EglBase if none exists, unlike addPreviewSink, which
        // shares sharedEglContext.
        surfaceTextureHelper = null
        if (eglBase == null) eglBase = EglBase.create()
        if (surfaceTextureHelper == null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase!!.eglBaseContext)
            // GL callbacks are re-registered because the helper they were bound to was just
            // replaced.
            refreshVideoProcessingGlCallbacks()
        }

        // Callback for projection lifecycle
        val projectionCallback = object : android.media.projection.MediaProjection.Callback() {
            // When the system or user ends the projection, switch back to the camera.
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
            // The flag is set only after a successful switch, because
            // rebuildVideoProcessingPipeline and applyPreviewTransform read the screen state.
            isScreenCapturerActive = true
            rebuildVideoProcessingPipeline()
            try { videoSource?.setIsScreencast(true) } catch (_: Exception) {}
            applyPreviewTransform()
        } else {
            // The rejected capturer is disposed while the current capturer keeps running.
            try { newCapturer.dispose() } catch (_: Exception) {}
        }
        return ok
    }

    /**
     * Returns true when screen capture is not active. Returns false when no camera capturer can be
     * obtained or the switch fails.
     */
    fun stopScreenCapture(): Boolean {
        if (!isScreenCapturerActive) return true
        // Falls back to a newly created camera capturer when none was parked by an earlier switch.
        val cameraToRestore = previousCameraCapturer ?: createVideoCapturer(cameraEventsHandler())
        if (cameraToRestore == null) {
            Log.e(TAG, "stopScreenCapture: no camera capturer to restore")
            return false
        }
        // The screen capturer is torn down only after the camera switch succeeds. On failure,
        // screen capture stays active and the flags stay unchanged.
        val ok = switchVideoCapturer(cameraToRestore)
        if (ok) {
            try { screenCapturer?.stopCapture() } catch (_: Exception) {}
            try { screenCapturer?.dispose() } catch (_: Exception) {}
            screenCapturer = null
            isScreenCapturerActive = false
            // Cleared so the next switch away from the camera parks the capturer in use at that
            // time.
            previousCameraCapturer = null
            try { videoSource?.setIsScreencast(false) } catch (_: Exception) {}
            applyPreviewTransform()
            rebuildVideoProcessingPipeline()
        }
        return ok
    }

    fun restoreCameraVideoSource() {
        // Only acts while a bitmap source is active.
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

            // Restore the camera format saved before the first bitmap switch.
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
            // A new observer wraps the source's own observer for this capturer.
            // activeCapturerObserver always refers to the one in use.
            val observer = createCapturerObserver(downstream)
            activeCapturerObserver = observer

            toRestore.initialize(sth, context, observer)
            toRestore.startCapture(captureWidth, captureHeight, captureFps)
            videoCapturer = toRestore
            isCaptureRunning = true
            SdkLog.d(TAG, "Camera capturer restored")
            scheduleFirstFrameWatchdog("restore_camera")

            // Cleared so no rotation recorded from the previous source carries over to camera
            // frames.
            baseFrameRotation = null
            applyPreviewTransform()
            rebuildVideoProcessingPipeline()
            SdkLog.d(TAG, "Interceptor chain rebuilt after camera source restore")
            previousCameraCapturer = null
        } catch (e: Exception) {
            Log.e(TAG, "restoreCameraVideoSource failed", e)
        }
    }

    fun changeResolution(width: Int, height: Int) {
        // fps always comes from streamConfig. The decision may return a size or fps other than the
        // request, and decision.reason says why.
        val decision = resolveCaptureDecision(width, height, streamConfig.fps)
        SdkLog.d(
            TAG,
            "Capture decision(changeResolution/${decision.reason}): " +
                "req=${width}x${height}@${streamConfig.fps} -> ${decision.width}x${decision.height}@${decision.fps}"
        )
        updateCaptureFormatIfNeeded(decision.width, decision.height, decision.fps, "changeResolution/${decision.reason}")
        // The capture format is updated first, then the output format is aligned to it.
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
        // A raw sink that is also an RtcRenderTarget gets the same init and scaling setup.
        addPreviewSink(sink, sink as? RtcRenderTarget)
    }

    private fun addPreviewSink(sink: VideoSink, renderTarget: RtcRenderTarget?) {
        try {
            // Created lazily, sharing sharedEglContext when one was given.
            if (eglBase == null) {
                // Prefer sharing the provided EGL context
                eglBase = if (sharedEglContext != null) EglBase.create(sharedEglContext) else EglBase.create()
            }

            // Initialize RtcRenderTarget if provided and not yet initialized
            if (renderTarget != null) {
                try {
                    // An exception here is expected for a target that is already initialized, so
                    // setup continues.
                    renderTarget.init(eglBase!!.eglBaseContext)
                    SdkLog.d(TAG, "Initialized RtcRenderTarget for preview sink")
                } catch (e: Exception) {
                    // Already initialized or init failed, continue
                    SdkLog.d(TAG, "RtcRenderTarget already initialized or init failed: ${e.message}")
                }

                configurePreviewTarget(renderTarget)
            }

            // A duplicate add does not attach the sink to the track again. It only refreshes the
            // target mapping and the transform.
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

            // With no track yet, the sink is only recorded in the set.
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

    fun removePreviewSink(sink: VideoSink) {
        try {
            // Removing an unknown sink has no effect.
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

    private var bitmapCapturer: BitmapVideoCapturer? = null
    private var screenCapturer: VideoCapturer? = null
    /**
     * Observer given to the running capturer. It wraps videoSource's capturerObserver.
     */
    private var activeCapturerObserver: CapturerObserver? = null
    /**
     * Camera capture format saved on the first bitmap switch. Null when none is saved.
     */
    private var savedCaptureStateWhileBitmap: CaptureState? = null
    /**
     * Camera capturer parked, stopped but not disposed, while a bitmap or screen source runs.
     */
    private var previousCameraCapturer: VideoCapturer? = null
    private var isScreenCapturerActive: Boolean = false

}
