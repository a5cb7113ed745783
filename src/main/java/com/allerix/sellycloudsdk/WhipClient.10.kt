package com.allerix.sellycloudsdk

import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.CapturerObserver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource

class WhipClient {
    private val streamConfig = StreamConfig()
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private val localPreviewTarget: RtcRenderTarget? = null
    @Volatile
    private var loggedUnsupportedTextureFrameSource = false
    @Volatile
    private var loggedUnsupportedTextureBufferImpl = false
    @Volatile
    private var loggedCpuStageOnTexturePath = false
    private var textureFrameBridge: WebRtcTextureFrameBridge? = null
    private val extraPreviewTargets: MutableMap<VideoSink, RtcRenderTarget> = ConcurrentHashMap()


    // 翻转状态
    private var isPreviewHFlip = false
    private var isPreviewVFlip = false
    private var isStreamHFlip = false
    private var isStreamVFlip = false
    private var isFrontCameraPreviewMirroredByDefault = false

    // 横竖屏
    private var streamOrientation: StreamOrientation = StreamOrientation.PORTRAIT

    // 采集/输出缓存
    private var captureWidth = 0
    private var captureHeight = 0
    private var captureFps = 0
    private var outputWidth = 0
    private var outputHeight = 0
    private var outputFps = 0

    private var bitmapCapturer: BitmapVideoCapturer? = null
    private var isScreenCapturerActive = false

    private var currentCameraName: String? = null
    private var cameraEnumerator: CameraEnumerator? = null

    private fun applyPreviewTransform() {
        // Screen and bitmap capture never mirror. Only a camera source counts here.
        val isCameraCapture = !isScreenCapturerActive
                && videoCapturer !is ScreenCapturerAndroid
                && bitmapCapturer == null
        val isFrontCamera = isCameraCapture &&
                (currentCameraName?.let { cameraEnumerator?.isFrontFacing(it) } == true)

        val shouldMirror = if (!isCameraCapture) {
            false
        } else if (isFrontCamera) {
            // Front camera: the preview is mirrored when exactly one of the default mirroring and
            // the preview flip is set, so a preview flip undoes the default. The stream flip is
            // ignored here.
            isFrontCameraPreviewMirroredByDefault != isPreviewHFlip
        } else {
            // Rear camera: either the preview flip or the stream flip mirrors the preview.
            isPreviewHFlip || isStreamHFlip
        }

        localPreviewTarget?.let {
            // Errors from one target are swallowed so the remaining targets still get the mirror
            // setting.
            try {
                it.setMirror(shouldMirror)
            } catch (_: Exception) {
            }
        }
        extraPreviewTargets.values.forEach {
            try {
                it.setMirror(shouldMirror)
            } catch (_: Exception) {
            }
        }

        // Vertical flip would need a frame-level transform. Not implemented yet.
        if (isPreviewVFlip || isStreamVFlip) {
            Log.w("WhipClient", "Vertical flip requested but not applied: implement frame-level transform if needed.")
        }
    }

    private fun applyOutputFormatForOrientation() {
        updateOutputFormat("orientation")
    }

    private fun updateOutputFormat(reason: String) {
        val (targetWidth, targetHeight) = resolveOutputSize(
            streamConfig.width,
            streamConfig.height,
            streamOrientation,
        )
        outputWidth = evenSize(targetWidth)
        outputHeight = evenSize(targetHeight)
        // A known capture fps wins, and the config fps is used only before a capture format is
        // set.
        outputFps = if (captureFps > 0) captureFps else streamConfig.fps
        videoSource?.adaptOutputFormat(outputWidth, outputHeight, outputFps)
        SdkLog.d(
            "WhipClient",
            "updateOutputFormat($reason): out=${outputWidth}x${outputHeight}@${outputFps} orient=${streamOrientation}",
        )
    }

    private fun resolveOutputSize(
        width: Int,
        height: Int,
        orientation: StreamOrientation,
    ): Pair<Int, Int> {
        // Zero or negative config sizes become 1, so the output is never empty.
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        // A square size counts as landscape. In portrait the sides are swapped so height is the
        // larger one. For example, 1280x720 in portrait gives 720x1280.
        val isLandscape = w >= h
        return if (orientation == StreamOrientation.PORTRAIT) {
            if (isLandscape) h to w else w to h
        } else {
            if (isLandscape) w to h else h to w
        }
    }

    private fun resolveCaptureDecision(
        userWidth: Int,
        userHeight: Int,
        targetFps: Int,
    ): CaptureDecision {
        val requestedWidth = userWidth.coerceAtLeast(1)
        val requestedHeight = userHeight.coerceAtLeast(1)
        val desiredFps = targetFps.coerceAtLeast(1)

        val formats = resolveSupportedFormats()
        if (formats.isEmpty()) {
            // With no known formats, the clamped request is passed through unchanged.
            return CaptureDecision(requestedWidth, requestedHeight, desiredFps, "no_formats")
        }

        return selectCaptureDecision(requestedWidth, requestedHeight, desiredFps, formats)
    }

    private fun resolveSupportedFormats(): List<CameraEnumerationAndroid.CaptureFormat> {
        val enumerator = ensureCameraEnumerator() ?: return emptyList()
        val cameraName = currentCameraName ?: selectCameraNameForFormat(enumerator) ?: return emptyList()
        return enumerator.getSupportedFormats(cameraName)
    }

    private fun selectCaptureDecision(
        requestedWidth: Int,
        requestedHeight: Int,
        targetFps: Int,
        formats: List<CameraEnumerationAndroid.CaptureFormat>,
    ): CaptureDecision {
        // Sizes are compared by long and short side, so a 720x1280 request matches a 1280x720
        // format and orientation does not matter.
        val requestedLong = maxOf(requestedWidth, requestedHeight)
        val requestedShort = minOf(requestedWidth, requestedHeight)

        // Tiers run in this order: size and fps both met, then size kept with fps lowered, then
        // fps kept with the short side smaller, then nearest size. Size is kept ahead of fps. In
        // each tier the smallest matching area wins. For example, a request of 1280x720@30 with
        // formats 1920x1080@30 and 1280x720@30 picks 1280x720.
        val fullMatch = formats.filter { fmt ->
            selectCaptureDecisionFmtLong(fmt) >= requestedLong &&
                selectCaptureDecisionFmtShort(fmt) >= requestedShort &&
                selectCaptureDecisionSupportsFps(targetFps, fmt)
        }
        if (fullMatch.isNotEmpty()) {
            val candidate = fullMatch.minByOrNull { selectCaptureDecisionFormatArea(it) } ?: fullMatch.first()
            return CaptureDecision(candidate.width, candidate.height, targetFps, "full_match")
        }

        val fpsDowngrade = formats.filter { fmt ->
            selectCaptureDecisionFmtLong(fmt) >= requestedLong &&
                selectCaptureDecisionFmtShort(fmt) >= requestedShort
        }
        if (fpsDowngrade.isNotEmpty()) {
            val candidate = fpsDowngrade.minByOrNull { selectCaptureDecisionFormatArea(it) } ?: fpsDowngrade.first()
            // Fps is clamped to the format's maximum and never raised above the request.
            val downgradedFps = minOf(targetFps, selectCaptureDecisionFormatMaxFps(targetFps, candidate))
            return CaptureDecision(candidate.width, candidate.height, downgradedFps, "fps_downgrade")
        }

        val shortDowngrade = formats.filter { fmt ->
            selectCaptureDecisionFmtLong(fmt) >= requestedLong &&
                selectCaptureDecisionSupportsFps(targetFps, fmt)
        }
        if (shortDowngrade.isNotEmpty()) {
            // The smallest long-side excess wins first, with area as the tie-break.
            val candidate = shortDowngrade.minWithOrNull(
                compareBy<CameraEnumerationAndroid.CaptureFormat> { selectCaptureDecisionFmtLong(it) - requestedLong }
                    .thenBy { selectCaptureDecisionFormatArea(it) }
            ) ?: shortDowngrade.first()
            return CaptureDecision(candidate.width, candidate.height, targetFps, "short_downgrade")
        }

        // The score is the sum of the long and short differences. For example, a request of
        // 1280x720 against 1920x1080 scores 640 + 360 = 1000.
        val closest = formats.minWithOrNull(
            compareBy<CameraEnumerationAndroid.CaptureFormat> {
                abs(selectCaptureDecisionFmtLong(it) - requestedLong) +
                    abs(selectCaptureDecisionFmtShort(it) - requestedShort)
            }.thenBy { selectCaptureDecisionFormatArea(it) }
        ) ?: formats.first()
        val closestFps = minOf(targetFps, selectCaptureDecisionFormatMaxFps(targetFps, closest))
        return CaptureDecision(closest.width, closest.height, closestFps, "closest_fallback")
    }

    private fun selectCameraNameForFormat(enumerator: CameraEnumerator): String? {
        val preferFront = getConfig().facing == CameraHelper.Facing.FRONT
        val names = enumerator.deviceNames
        // The configured facing is preferred, then the first device. The result is null when there
        // are no devices.
        return names.firstOrNull { name ->
            if (preferFront) enumerator.isFrontFacing(name) else enumerator.isBackFacing(name)
        } ?: names.firstOrNull()
    }

    private fun updateCaptureFormatIfNeeded(
        targetWidth: Int,
        targetHeight: Int,
        targetFps: Int,
        reason: String,
    ) {
        // An unchanged format returns early, so a repeated request never reaches
        // changeCaptureFormat or a restart.
        if (captureWidth == targetWidth && captureHeight == targetHeight && captureFps == targetFps) {
            return
        }
        // The cache is updated before the call, so it holds the target values even when the call
        // throws or there is no capturer.
        captureWidth = targetWidth
        captureHeight = targetHeight
        captureFps = targetFps
        try {
            videoCapturer?.changeCaptureFormat(captureWidth, captureHeight, captureFps)
        } catch (e: Exception) {
            Log.w("WhipClient", "changeCaptureFormat($reason) fallback via restart: ${e.message}")
            scheduleCameraRestart(reason)
        }
    }

    private fun createCapturerObserver(downstream: CapturerObserver): InterceptingCapturerObserver {
        return InterceptingCapturerObserver(downstream) { buildFrameInterceptor() }
    }

    private fun obtainTextureFrameBridge(): WebRtcTextureFrameBridge {
        // One bridge is created on first use and reused after that.
        val existing = textureFrameBridge
        if (existing != null) {
            return existing
        }
        val bridge = WebRtcTextureFrameBridge("WhipClient-capture")
        textureFrameBridge = bridge
        return bridge
    }

    private fun logUnsupportedTextureFrameSourceOnce(frame: VideoFrame) {
        // Each warning is logged at most once per client. The flags are volatile because frames
        // may arrive on another thread.
        if (loggedUnsupportedTextureFrameSource) {
            return
        }
        Log.w(
            "WhipClient",
            "WHIP texture processing requires texture-backed frames; current buffer is " +
                frame.buffer::class.java.simpleName +
                ". Falling back to CPU path.",
        )
        loggedUnsupportedTextureFrameSource = true
    }

    private fun logUnsupportedTextureBufferImplOnce(frame: VideoFrame.TextureBuffer) {
        if (loggedUnsupportedTextureBufferImpl) {
            return
        }
        Log.w(
            "WhipClient",
            "WHIP texture processing requires TextureBufferImpl metadata; current buffer is " +
                frame.javaClass.simpleName +
                ". Falling back to CPU path.",
        )
        loggedUnsupportedTextureBufferImpl = true
    }

    private fun logCpuStageOnTexturePathOnce(pipeline: VideoProcessingPipeline) {
        if (loggedCpuStageOnTexturePath) {
            return
        }
        Log.w(
            "WhipClient",
            "WHIP capture CPU stage active on texture-backed frames. " +
                "processors=${pipeline.cpuProcessors.size}[${pipeline.cpuProcessors.joinToString { it.javaClass.simpleName }}], " +
                "observers=${pipeline.cpuObservers.size}[${pipeline.cpuObservers.joinToString { it.javaClass.simpleName }}]. " +
                "This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers/processors unless CPU access is required.",
        )
        loggedCpuStageOnTexturePath = true
    }

    private fun hasCpuCallback(target: VideoProcessor): Boolean {
        return target.overridesMethod(VideoProcessor::class.java, "processCpu", SellyVideoFrame::class.java)
    }

    private fun hasTextureCallback(target: VideoProcessor): Boolean {
        // javaPrimitiveType makes the lookup match an int parameter rather than Integer.
        return target.overridesMethod(
            VideoProcessor::class.java,
            "processTexture",
            VideoTextureFrame::class.java,
            Int::class.javaPrimitiveType!!,
        )
    }

    private fun hasCpuCallback(target: VideoFrameObserver): Boolean {
        return target.overridesMethod(VideoFrameObserver::class.java, "onFrame", SellyVideoFrame::class.java)
    }

    private fun hasTextureCallback(target: VideoFrameObserver): Boolean {
        return target.overridesMethod(
            VideoFrameObserver::class.java,
            "onTextureFrame",
            VideoTextureFrame::class.java,
        )
    }

    // True when the receiver's class overrides the method of ownerType; assumed true if the lookup fails.
    private fun Any.overridesMethod(ownerType: Class<*>, name: String, vararg parameterTypes: Class<*>): Boolean {
        return try {
            javaClass.getMethod(name, *parameterTypes).declaringClass != ownerType
        } catch (_: Throwable) {
            true
        }
    }
}
