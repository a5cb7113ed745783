package com.allerix.sellycloudsdk.interactive

import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessFormat
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.VideoStage
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglBase
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class InteractiveCallClient(
    private val config: InteractiveCallConfig
) {

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private var signalingClient: InteractiveSignalingClient? = null
    private var eglBase: EglBase? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private lateinit var currentCameraFacing: CameraHelper.Facing
    private var localRenderTarget: RtcRenderTarget? = null
    private val state: AtomicBoolean = AtomicBoolean(false)
    private var currentToken: String? = null
    private var tokenExpiresAtSec: Long? = null
    private var tokenRefreshInFlight: Boolean = false
    private var cameraVideoWidth: Int = 0
    private var cameraVideoHeight: Int = 0
    private var cameraVideoFps: Int = 0
    private var currentVideoWidth: Int = 0
    private var currentVideoHeight: Int = 0
    private var groupSession: GroupSessionController? = null
    private var captureVideoProcessor: VideoProcessor? = null
    private var captureVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    private lateinit var effectiveCaptureVideoProcessingPipeline: CaptureVideoProcessingPipeline
    private var renderVideoFrameObservers: List<VideoFrameObserver> = emptyList()
    private lateinit var effectiveRenderVideoObserverPipeline: RenderVideoObserverPipeline
    private val pendingMessageCallbacks: ConcurrentHashMap<Long, (Throwable) -> Unit> = ConcurrentHashMap()
    private lateinit var degradationPreference: InteractiveVideoEncoderConfig.DegradationPreference

    private var currentVideoSourceType: VideoSourceType = VideoSourceType.CAMERA

    private var previousCameraCapturer: VideoCapturer? = null

    private var screenCapturer: VideoCapturer? = null

    private var savedDegradationPreferenceWhileScreen: InteractiveVideoEncoderConfig.DegradationPreference? = null

    private enum class VideoSourceType {
        CAMERA,
        SCREEN
    }

    fun setCaptureVideoProcessor(processor: VideoProcessor?) {
        captureVideoProcessor = processor
        rebuildCaptureVideoProcessingPipeline()
        groupSession?.syncCaptureVideoProcessing()
    }

    fun setCaptureVideoFrameObservers(observers: List<VideoFrameObserver>) {
        captureVideoFrameObservers = observers
        rebuildCaptureVideoProcessingPipeline()
        groupSession?.syncCaptureVideoProcessing()
    }

    fun setRenderVideoFrameObservers(observers: List<VideoFrameObserver>) {
        renderVideoFrameObservers = observers
        rebuildRenderVideoObserverPipeline()
    }

    fun startScreenShare(
        resultCode: Int,
        data: Intent,
        width: Int? = null,
        height: Int? = null,
        fps: Int? = null
    ): Boolean {
        // Group calls hand screen sharing to the group session. The source type changes only if
        // that call succeeds, and the single-session path below is never used.
        if (isGroupCall()) {
            val ok = ensureGroupSession().startScreenShare(data, width, height, fps)
            if (ok) currentVideoSourceType = VideoSourceType.SCREEN
            return ok
        }
        if (!state.get()) return false
        val videoSource = videoSource ?: return false

        // Unset sizes fall back to the current outgoing video size, and an unset frame rate to 15
        // fps.
        val targetWidth = width ?: currentVideoWidth
        val targetHeight = height ?: currentVideoHeight
        val targetFps = fps ?: 15

        val screenCapturer: ScreenCapturerAndroid = try {
            ScreenCapturerAndroid(
                data,
                object : MediaProjection.Callback() {
                    // This runs when the projection ends outside this class. It switches back to
                    // the camera and reports this user as LOST with code 1.
                    override fun onStop() {
                        Log.w("InteractiveCallClient", "MediaProjection stopped by system/user")
                        stopScreenShare()
                        notifyRemoteState(
                            config.selfUserId,
                            RemoteState.LOST,
                            1,
                            "screen_share_stopped"
                        )
                    }
                }
            )
        } catch (e: Exception) {
            Log.e("InteractiveCallClient", "Create ScreenCapturerAndroid failed: ${e.message}")
            return false
        }

        // The caller's preference is saved before screen content forces MAINTAIN_QUALITY. It is
        // restored either here on failure or by stopScreenShare once the camera is back.
        savedDegradationPreferenceWhileScreen = degradationPreference
        degradationPreference = InteractiveVideoEncoderConfig.DegradationPreference.MAINTAIN_QUALITY

        val success = replaceVideoCapturer(
            newCapturer = screenCapturer,
            isScreencast = true,
            width = targetWidth,
            height = targetHeight,
            fps = targetFps
        )

        if (success) {
            // The screen capturer is kept so stopScreenShare can stop and dispose it later.
            this.screenCapturer = screenCapturer
            currentVideoSourceType = VideoSourceType.SCREEN
            videoSource.setIsScreencast(true)
        } else {
            savedDegradationPreferenceWhileScreen?.let { degradationPreference = it }
            savedDegradationPreferenceWhileScreen = null
        }

        return success
    }

    fun stopScreenShare(): Boolean {
        if (isGroupCall()) {
            val ok = ensureGroupSession().stopScreenShare()
            if (ok) currentVideoSourceType = VideoSourceType.CAMERA
            return ok
        }
        // Calling this while the camera is already the source is a no-op that reports success.
        if (currentVideoSourceType != VideoSourceType.SCREEN) return true

        val cameraEnumerator = ensureCameraEnumerator()
        // The earlier camera capturer is reused if one was kept. Otherwise a new one is built for
        // the current facing, and the method returns false if none can be made.
        val capturerToRestore = previousCameraCapturer
            ?: createVideoCapturer(cameraEnumerator, currentCameraFacing, cameraEventsHandler())
            ?: return false

        // The camera is restored at the size and frame rate saved for it, not at the screen-share
        // values.
        val success = replaceVideoCapturer(
            newCapturer = capturerToRestore,
            isScreencast = false,
            width = cameraVideoWidth,
            height = cameraVideoHeight,
            fps = cameraVideoFps
        )

        if (success) {
            currentVideoSourceType = VideoSourceType.CAMERA
            videoSource?.setIsScreencast(false)
            previousCameraCapturer = null

            // The screen capturer is torn down only after the camera is live again. Errors from
            // stop and dispose are ignored so cleanup always runs to the end.
            try {
                screenCapturer?.stopCapture()
            } catch (e: Exception) {
            }
            try {
                screenCapturer?.dispose()
            } catch (e: Exception) {
            }
            screenCapturer = null

            savedDegradationPreferenceWhileScreen?.let { degradationPreference = it }
            savedDegradationPreferenceWhileScreen = null
        }

        return success
    }

    fun isScreenSharing(): Boolean {
        return currentVideoSourceType == VideoSourceType.SCREEN
    }

    fun attachLocalRenderer(target: RtcRenderTarget) {
        // Renderer changes happen on the main thread, so calls from other threads re-post
        // themselves there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { attachLocalRenderer(target) }
            return
        }
        val previous = localRenderTarget
        // Re-attaching the same target only refreshes its setup, such as mirroring. Its sink is
        // not added twice.
        if (previous === target) {
            val base = eglBase
            if (base != null) {
                prepareRenderTarget(target, shouldMirrorPreview())
            }
            return
        }
        // A failure to detach the old sink does not stop the new target from attaching.
        previous?.let { old -> runCatching { localVideoTrack?.removeSink(old.videoSink) } }
        localRenderTarget = target
        eglBase?.let { base -> prepareRenderTarget(target, shouldMirrorPreview()) }
        localVideoTrack?.addSink(target.videoSink)
    }

    fun sendMessage(message: String, toUserId: String? = null, callback: ((Throwable) -> Unit)? = null) {
        // Errors reach the callback at once, on the caller's thread, and nothing is queued.
        if (message.isBlank()) {
            callback?.invoke(IllegalArgumentException("message is blank"))
            return
        }
        val seq = signalingClient?.sendMessage(message, toUserId)
        if (seq == null) {
            callback?.invoke(IllegalStateException("signaling not connected"))
            return
        }
        // The callback is kept under the sequence number from signaling. It is stored only when a
        // callback was given.
        callback?.let { pendingMessageCallbacks[seq] = it }
    }

    fun renewToken(newToken: String, expiresAtSec: Long? = null) {
        currentToken = newToken
        tokenExpiresAtSec = expiresAtSec
        // A renewed token ends any refresh in progress. The token is then pushed to signaling and
        // sent as auth right away.
        tokenRefreshInFlight = false
        signalingClient?.updateAuthToken(newToken, expiresAtSec)
        signalingClient?.sendAuth(newToken)
    }

    fun peekCurrentToken(): String? = currentToken

    private fun rebuildCaptureVideoProcessingPipeline() {
        val processor = takeSupportedCaptureProcessor(captureVideoProcessor)

        // Observers at any stage other than CAPTURE_PRE_ENCODE are dropped with a warning.
        val captureObservers = captureVideoFrameObservers.filter { observer ->
            if (observer.config.stage == VideoStage.CAPTURE_PRE_ENCODE) {
                true
            } else {
                Log.w(
                    "InteractiveCallClient",
                    "Interactive RTC only supports CAPTURE_PRE_ENCODE observers; ignore observer at ${observer.config.stage}"
                )
                false
            }
        }

        // The processor goes to the texture slot or the CPU slot, never both. Any format other
        // than TEXTURE_2D counts as CPU.
        val pipeline = CaptureVideoProcessingPipeline(
            textureProcessor = processor?.takeIf { it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D },
            cpuProcessor = processor?.takeIf { it.config.preferredFormat != VideoProcessFormat.TEXTURE_2D },
            textureObservers = captureObservers.filter {
                it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D
            },
            cpuObservers = captureObservers.filter {
                it.config.preferredFormat != VideoProcessFormat.TEXTURE_2D
            }
        )

        // The whole pipeline is swapped first, and GL callbacks are refreshed afterwards so they
        // see the new set.
        effectiveCaptureVideoProcessingPipeline = pipeline
        refreshCaptureGlCallbacks()
    }

    private fun rebuildRenderVideoObserverPipeline() {
        val renderObservers = renderVideoFrameObservers.filter { observer ->
            if (observer.config.stage == VideoStage.RENDER_PRE_DISPLAY) {
                true
            } else {
                Log.w(
                    "InteractiveCallClient",
                    "Interactive RTC render observers must use RENDER_PRE_DISPLAY; ignore observer at ${observer.config.stage}"
                )
                false
            }
        }
        // Render observers are kept only here, and no group session sync follows.
        effectiveRenderVideoObserverPipeline = RenderVideoObserverPipeline(
            textureObservers = renderObservers.filter {
                it.config.preferredFormat == VideoProcessFormat.TEXTURE_2D
            },
            cpuObservers = renderObservers.filter {
                it.config.preferredFormat != VideoProcessFormat.TEXTURE_2D
            }
        )
    }

    private fun takeSupportedCaptureProcessor(processor: VideoProcessor?): VideoProcessor? {
        if (processor == null) return null
        return if (processor.config.stage == VideoStage.CAPTURE_PRE_ENCODE) {
            processor
        } else {
            Log.w(
                "InteractiveCallClient",
                "Interactive RTC only supports CAPTURE_PRE_ENCODE processors; ignore processor at ${processor.config.stage}"
            )
            null
        }
    }

    private fun buildCaptureGlCallbackTargets(): CaptureGlCallbackTargets {
        val pipeline = effectiveCaptureVideoProcessingPipeline
        return CaptureGlCallbackTargets(
            processors = listOfNotNull(pipeline.textureProcessor, pipeline.cpuProcessor).distinct(),
            observers = (pipeline.textureObservers + pipeline.cpuObservers).distinct()
        )
    }

}
