package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// This part of the WhipClient class holds the CPU frame processor chain and the preview
// start and stop logic. It uses these members declared elsewhere in the class:
//   private fun getConfig(): WhipConfig
//   private fun cameraEventsHandler(): CameraVideoCapturer.CameraEventsHandler
//   fun dispatchState(state: LiveState, s: String, map: Map<String, Any?>? = null)
//   private fun scheduleFirstFrameWatchdog(reason: String)
//   private fun cancelFirstFrameWatchdog()
//   private fun createVideoEncoderFactory(eglCtx: EglBase.Context): VideoEncoderFactory
//   private fun createVideoCapturer(eventsHandler: CameraVideoCapturer.CameraEventsHandler): VideoCapturer
//   private fun rebuildVideoProcessingPipeline()
//   private fun refreshVideoProcessingGlCallbacks()
//   private fun releaseVideoProcessingGlResources()
//   private fun applyPreviewTransform()
//   private fun updateOutputFormat(reason: String)
//   private fun resolveCaptureDecision(userWidth: Int, userHeight: Int, targetFps: Int): CaptureDecision
//   private fun updateCaptureFormatIfNeeded(targetWidth: Int, targetHeight: Int, targetFps: Int, reason: String)
//   private fun createCapturerObserver(downstream: CapturerObserver): InterceptingCapturerObserver
//   private fun configurePreviewTarget(target: RtcRenderTarget)
//   private class CaptureDecision
class WhipClient(
    private val context: Context,
    /** Optional external EGL context to use for preview / capture rendering. */
    private val sharedEglContext: EglBase.Context? = null,
    /** Optional local preview render target. */
    private val localPreviewTarget: RtcRenderTarget? = null
) {
    companion object {
        /**
         * This is shared by all instances and set only after initialize succeeds, so a failed init
         * is retried on the next startPreview.
         */
        private var isWebRtcInitialized = false
    }

    /**
     * With SupervisorJob, one failed coroutine does not cancel the others, and the handler only
     * logs uncaught errors.
     */
    private val coroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
            Log.e("WhipClient", "Uncaught coroutine exception", throwable)
        }
    )

    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null

    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var activeCapturerObserver: CapturerObserver? = null

    @Volatile
    private var isPublishing = false

    @Volatile
    private var isPreviewing = false
    /**
     * This blocks a second start while the async start is still running, because isPreviewing
     * becomes true only when that start finishes.
     */
    private val previewStarting = AtomicBoolean(false)

    // Additional sinks attached to the local video track
    private val extraPreviewSinks = mutableSetOf<VideoSink>()

    // Applied capture format
    private var captureWidth: Int = 0
    private var captureHeight: Int = 0
    private var captureFps: Int = 0

    /**
     * Every frame produced in the chain is released once it is replaced. The caller's original
     * frame is passed down as the root so that it is never released here and stays owned by the
     * caller.
     */
    private fun applyCpuProcessors(
        step: List<VideoProcessor>,
        frame: SellyVideoFrame
    ): SellyVideoFrame {
        var current = frame
        for (processor in step) {
            current = applyCpuProcessor(processor, current, frame)
        }
        return current
    }

    /**
     * A thrown exception, a null result, a READ_ONLY processor or a size mismatch all pass the
     * current frame through unchanged.
     */
    private fun applyCpuProcessor(
        processor: VideoProcessor,
        currentFrame: SellyVideoFrame,
        rootFrame: SellyVideoFrame
    ): SellyVideoFrame {
        // This may be a converted copy of the current frame, so it has to be released below unless
        // it becomes the accepted result.
        val inputFrame = currentFrame.ensureFormat(processor.config.preferredFormat)
        val result = try {
            processor.processCpu(inputFrame)
        } catch (t: Throwable) {
            Log.w("WhipClient", "Processor threw: ${t.message}")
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
            // A rejected result is released only when it is a separate frame, so a processor that
            // returns its own input does not release the frame still in use.
            if (result != null && result !== currentFrame && result !== inputFrame) {
                try {
                    result.release()
                } catch (_: Exception) {
                }
            }
            if (result != null && processor.config.mode == VideoProcessMode.READ_WRITE) {
                Log.w(
                    "WhipClient",
                    "Processor returned wrong size (${result.buffer.width}x${result.buffer.height} vs ${currentFrame.buffer.width}x${currentFrame.buffer.height}), passthrough"
                )
            }
            currentFrame
        }

        // This drops the format-converted copy when the processor did not return it as its output.
        if (inputFrame !== currentFrame && inputFrame !== accepted) {
            try {
                inputFrame.release()
            } catch (_: Exception) {
            }
        }
        // The previous intermediate frame is released once it is replaced. The root frame is
        // skipped because the caller owns it.
        if (accepted !== currentFrame && currentFrame !== rootFrame) {
            try {
                currentFrame.release()
            } catch (_: Exception) {
            }
        }

        return accepted
    }

    /**
     * This returns at once and the setup runs on IO, so isOnPreview() stays false until setup
     * completes. If any step fails or returns early, isPreviewing stays false.
     */
    fun startPreview() {
        if (isPublishing) {
            Log.w("WhipClient", "startPreview ignored: already publishing")
            return
        }
        if (isPreviewing) {
            SdkLog.d("WhipClient", "startPreview: already previewing")
            return
        }
        if (!previewStarting.compareAndSet(false, true)) {
            SdkLog.d("WhipClient", "startPreview ignored: already starting")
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
                                .setFieldTrials("WebRTC-H264HighProfile/Disabled/")
                                .createInitializationOptions()
                        )
                        isWebRtcInitialized = true
                    } catch (e: Exception) {
                        Log.e("WhipClient", "Failed to initialize WebRTC for preview", e)
                        return@launch
                    }
                }

                // The EGL context and the factory below are created once and kept across
                // stopPreview, so a restart reuses them.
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
                        target.init(eglBase!!.eglBaseContext)
                    } catch (e: Exception) {
                        Log.w("WhipClient", "Init local preview target failed", e)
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

                if (videoCapturer == null) {
                    videoCapturer = createVideoCapturer(cameraEventsHandler())
                }
                val vc = videoCapturer
                if (vc == null) {
                    Log.e("WhipClient", "startPreview: failed to create video capturer")
                    return@launch
                }

                val decision = resolveCaptureDecision(
                    getConfig().width,
                    getConfig().height,
                    getConfig().fps,
                )
                SdkLog.d(
                    "WhipClient",
                    "Capture decision(preview/${decision.reason}): req=${getConfig().width}x${getConfig().height}@${getConfig().fps} -> ${decision.width}x${decision.height}@${decision.fps}"
                )
                // The capture format has to be resolved before startCapture, which reads
                // captureWidth, captureHeight and captureFps.
                updateCaptureFormatIfNeeded(
                    decision.width,
                    decision.height,
                    decision.fps,
                    "preview/${decision.reason}"
                )

                if (videoSource == null) {
                    videoSource = peerConnectionFactory!!.createVideoSource(false)
                }
                // This runs after the source exists so that the output format can be applied to
                // it.
                updateOutputFormat("preview/${decision.reason}")

                if (surfaceTextureHelper == null) {
                    surfaceTextureHelper =
                        SurfaceTextureHelper.create("CaptureThr\u00cfead", eglBase!!.eglBaseContext)
                    refreshVideoProcessingGlCallbacks()
                }

                val source = videoSource
                val helper = surfaceTextureHelper
                if (source != null && helper != null) {
                    val observer = source.capturerObserver
                    // Frames pass through the wrapping observer before they reach the source,
                    // which is how the processing pipeline sees each captured frame.
                    val wrapped = createCapturerObserver(observer)
                    activeCapturerObserver = wrapped
                    // The helper must exist before initialize, because it supplies the capture
                    // thread and texture.
                    vc.initialize(helper, context, wrapped)
                    vc.startCapture(captureWidth, captureHeight, captureFps)
                    rebuildVideoProcessingPipeline()
                    // If the source or helper is missing, capture never starts and no watchdog is
                    // scheduled.
                    scheduleFirstFrameWatchdog("preview")
                }

                applyPreviewTransform()

                if (videoTrack == null) {
                    // The track is created after the source, and sinks can be attached only once
                    // the track exists.
                    videoTrack = peerConnectionFactory!!.createVideoTrack("ARDAMSv0", videoSource)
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
                isPreviewing = true
                SdkLog.d(
                    "WhipClient",
                    "startPreview: preview started ${captureWidth}x${captureHeight}@${captureFps}"
                )
            } catch (e: Exception) {
                Log.e("WhipClient", "startPreview failed", e)
            } finally {
                // The flag is cleared on success, failure and early return alike, so a later start
                // is never blocked.
                previewStarting.set(false)
            }
        }
    }

    fun stopPreview() {
        if (isPublishing) {
            Log.w("WhipClient", "stopPreview ignored: currently publishing")
            return
        }
        // Teardown goes in dependency order: capture is stopped and disposed, sinks are removed
        // before the track is disposed, the track goes before the source, and GL processing
        // resources go before the texture helper.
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

            // The sinks are only detached, never disposed. extraPreviewSinks is kept, so a later
            // startPreview attaches them again.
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
            // The watchdog is cancelled and the flag cleared even if a release step throws, so the
            // client always leaves the previewing state.
            cancelFirstFrameWatchdog()
            isPreviewing = false
            SdkLog.d("WhipClient", "stopPreview: preview stopped")
        }
    }

    fun isOnPreview(): Boolean = isPreviewing
}
