package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.SellyVideoFrame
import com.allerix.sellycloudsdk.VideoProcessMode
import com.allerix.sellycloudsdk.VideoTextureFrame
import com.allerix.sellycloudsdk.WebRtcInitializer
import com.allerix.sellycloudsdk.WebRtcTextureFrameBridge
import com.allerix.sellycloudsdk.toSellyVideoFrame
import com.allerix.sellycloudsdk.toWebRtcVideoFrame
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Owns one local WebRTC capture and call setup, and routes captured and remote frames through the
 * configured texture and CPU video pipelines.
 */
class InteractiveCallClient(
    context: Context,
    private val config: InteractiveCallConfig
) {
    companion object {
        private const val TAG = "InteractiveCallClient"
    }

    private val appContext = context.applicationContext

    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var currentCameraFacing: CameraHelper.Facing = CameraHelper.Facing.BACK
    private var capturerObserver: CapturerObserver? = null
    private var effectiveCaptureVideoProcessingPipeline: CaptureVideoProcessingPipeline =
        CaptureVideoProcessingPipeline()
    private var effectiveRenderVideoObserverPipeline: RenderVideoObserverPipeline =
        RenderVideoObserverPipeline()

    /**
     * Returns a replacement frame only when a processor rewrote the pixels; null means no
     * replacement, including when only observers ran or a stage failed.
     */
    private fun processCaptureVideoFrame(frame: VideoFrame): VideoFrame? {
        val pipeline = effectiveCaptureVideoProcessingPipeline
        if (pipeline.isEmpty) return null

        // Entries without the matching callback are dropped first, so a pipeline holding only such
        // entries returns before any conversion.
        val textureProcessor = pipeline.textureProcessor?.takeIf(::hasTextureCallback)
        val cpuProcessor = pipeline.cpuProcessor?.takeIf(::hasCpuCallback)
        val textureObservers = pipeline.textureObservers.filter(::hasTextureCallback)
        val cpuObservers = pipeline.cpuObservers.filter(::hasCpuCallback)
        if (textureProcessor == null &&
            cpuProcessor == null &&
            textureObservers.isEmpty() &&
            cpuObservers.isEmpty()
        ) {
            return null
        }

        val textureBuffer = frame.buffer as? VideoFrame.TextureBuffer
        val textureBufferImpl = textureBuffer as? TextureBufferImpl

        // Zero means no texture was materialized; later branches require an id above zero before
        // building a texture output.
        var currentTextureId = 0
        var currentTextureWidth = textureBuffer?.width ?: 0
        var currentTextureHeight = textureBuffer?.height ?: 0
        var ownedTextureFrame: WebRtcTextureFrameBridge.ManagedRgbTexture? = null
        var textureWriterChanged = false
        val needsTextureMaterialization =
            textureProcessor != null || textureObservers.isNotEmpty()

        // 只有真的需要纹理阶段时才物化 GL 纹理。
        if (needsTextureMaterialization) {
            if (textureBuffer == null) {
                logUnsupportedCaptureTextureFrameSourceOnce(frame)
            } else if (textureBufferImpl == null) {
                logUnsupportedCaptureTextureBufferImplOnce(textureBuffer)
            } else {
                val bridge = obtainCaptureTextureFrameBridge()
                val standardized = bridge.standardizeTexture(textureBuffer)
                if (standardized != null) {
                    currentTextureId = standardized.textureId
                    currentTextureWidth = standardized.width
                    currentTextureHeight = standardized.height
                    // Only owned standardized textures are tracked for release; a non-owned one
                    // stays with the source buffer.
                    ownedTextureFrame =
                        if (standardized.owned) standardized
                        else null

                    textureProcessor?.let { processor ->
                        val outputTexture =
                            if (processor.config.mode == VideoProcessMode.READ_WRITE) {
                                bridge.createOwnedTexture(
                                    width = currentTextureWidth,
                                    height = currentTextureHeight
                                )
                            } else {
                                null
                            }
                        // In any mode other than READ_WRITE, the processor receives -1 as its
                        // output texture.
                        val outputTextureId = outputTexture?.textureId ?: -1
                        var processed = false
                        try {
                            // Unless fullRewrite is set, the output texture starts as a copy of
                            // the input, so pixels the processor leaves alone keep their input
                            // values.
                            if (outputTexture != null && !processor.config.fullRewrite) {
                                bridge.copyRgbTextureTo(
                                    sourceTextureId = currentTextureId,
                                    destinationTextureId = outputTextureId,
                                    width = currentTextureWidth,
                                    height = currentTextureHeight
                                )
                            }
                            processor.processTexture(
                                textureFrame = VideoTextureFrame(
                                    textureId = currentTextureId,
                                    width = currentTextureWidth,
                                    height = currentTextureHeight,
                                    rotation = frame.rotation,
                                    timestampNs = frame.timestampNs,
                                    transformMatrix = null
                                ),
                                outputTextureId = outputTextureId
                            )
                            processed = true
                        } catch (t: Throwable) {
                            Log.w(TAG, "Interactive RTC texture processor threw: ${t.message}")
                            // A throwing processor's output texture is released here and is never
                            // adopted.
                            outputTexture?.releaseNow()
                        } finally {
                            if (processor.config.mode != VideoProcessMode.READ_WRITE) {
                                outputTexture?.releaseNow()
                            } else if (processed && outputTexture != null) {
                                // The previous owned texture is released only if it is not the new
                                // output, so adopting the output never frees it.
                                if (ownedTextureFrame !== outputTexture) {
                                    ownedTextureFrame?.releaseNow()
                                }
                                ownedTextureFrame = outputTexture
                                currentTextureId = outputTexture.textureId
                                textureWriterChanged = true
                            } else {
                                Log.w(
                                    TAG,
                                    "Interactive RTC texture processor requested READ_WRITE without output texture, passthrough"
                                )
                            }
                        }
                    }

                    if (textureObservers.isNotEmpty()) {
                        // Observers see the texture after the processor, so a READ_WRITE result is
                        // what they receive.
                        val observerTextureFrame = VideoTextureFrame(
                            textureId = currentTextureId,
                            width = currentTextureWidth,
                            height = currentTextureHeight,
                            rotation = frame.rotation,
                            timestampNs = frame.timestampNs,
                            transformMatrix = null
                        )
                        textureObservers.forEach { observer ->
                            try {
                                observer.onTextureFrame(observerTextureFrame)
                            } catch (t: Throwable) {
                                Log.w(
                                    TAG,
                                    "Interactive RTC texture observer threw: ${t.message}"
                                )
                            }
                        }
                    }
                }
            }
        }

        var cpuWriterChanged = false
        var cpuOutputFrame: SellyVideoFrame? = null
        val shouldProduceCpuFrame = cpuProcessor != null || cpuObservers.isNotEmpty()
        if (shouldProduceCpuFrame) {
            if (textureBufferImpl != null) {
                // The CPU stage on a texture-backed frame is logged once, not per frame.
                logCaptureCpuStageOnTexturePathOnce(
                    CaptureVideoProcessingPipeline(
                        cpuProcessor = cpuProcessor,
                        cpuObservers = cpuObservers
                    )
                )
            }
            // When the texture processor wrote a new texture, the CPU stage reads that texture so
            // it sees the processor's result rather than the original buffer.
            val cpuSourceFrame =
                if (textureWriterChanged && textureBufferImpl != null && currentTextureId > 0) {
                    obtainCaptureTextureFrameBridge().toSellyVideoFrame(
                        textureId = currentTextureId,
                        width = currentTextureWidth,
                        height = currentTextureHeight,
                        rotation = frame.rotation,
                        timestampNs = frame.timestampNs,
                        sourceBuffer = textureBufferImpl
                    )
                } else {
                    frame.toSellyVideoFrame()
                }
            // If CPU conversion fails, the whole frame yields no replacement, and any owned
            // texture is freed first.
            if (cpuSourceFrame == null) {
                ownedTextureFrame?.releaseNow()
                return null
            }

            var currentCpuFrame: SellyVideoFrame = cpuSourceFrame
            try {
                cpuProcessor?.let { processor ->
                    currentCpuFrame = applyCpuProcessor(
                        processor = processor,
                        currentFrame = currentCpuFrame,
                        rootFrame = cpuSourceFrame,
                        logPrefix = "Interactive RTC"
                    )
                    // Identity comparison: a processor that hands back the same frame counts as no
                    // rewrite.
                    if (currentCpuFrame !== cpuSourceFrame) {
                        cpuOutputFrame = currentCpuFrame
                        cpuWriterChanged = true
                    }
                }

                dispatchCpuObservers(
                    observers = cpuObservers,
                    currentFrame = currentCpuFrame,
                    logPrefix = "Interactive RTC"
                )
            } finally {
                // The source frame is always released, even if the processor or an observer
                // throws. The processor's own output is released further down.
                cpuSourceFrame.release()
            }
        }

        // A CPU rewrite takes precedence over a texture rewrite when both happened.
        val internalOutput = when {
            cpuWriterChanged -> try {
                cpuOutputFrame?.toWebRtcVideoFrame()
            } catch (t: Throwable) {
                Log.w(TAG, "Interactive RTC CPU output conversion failed: ${t.message}")
                null
            }
            textureWriterChanged && textureBufferImpl != null && currentTextureId > 0 -> {
                val bridge = obtainCaptureTextureFrameBridge()
                val outputTexture =
                    if (ownedTextureFrame?.textureId == currentTextureId) {
                        // The owned texture is handed to the output frame, and the field is
                        // cleared so the release below does not free it.
                        ownedTextureFrame.also { ownedTextureFrame = null }
                    } else {
                        // Otherwise a copy gives the output frame a texture of its own.
                        bridge.copyRgbTexture(
                            sourceTextureId = currentTextureId,
                            width = currentTextureWidth,
                            height = currentTextureHeight
                        )
                    }
                if (outputTexture == null) {
                    null
                } else {
                    bridge.toVideoFrame(
                        outputTexture = outputTexture,
                        rotation = frame.rotation,
                        timestampNs = frame.timestampNs,
                        sourceBuffer = textureBufferImpl
                    )
                }
            }
            else -> null
        }
        // The CPU output is released once it has been converted. Release errors are ignored so the
        // converted frame is still returned.
        cpuOutputFrame?.let {
            try {
                it.release()
            } catch (e: Exception) {
            }
        }
        // Frees any texture not handed to the output frame, on every path that reaches here.
        ownedTextureFrame?.releaseNow()
        return internalOutput
    }

    /**
     * Remote frames are only observed, never replaced. peerId is attached as sourceId so observers
     * can tell remote streams apart.
     */
    private fun processRenderVideoFrame(frame: VideoFrame, peerId: String) {
        val pipeline = effectiveRenderVideoObserverPipeline
        if (pipeline.isEmpty) return
        val textureBuffer = frame.buffer as? VideoFrame.TextureBuffer
        val textureObservers = pipeline.textureObservers.filter(::hasTextureCallback)
        val cpuObservers = pipeline.cpuObservers.filter(::hasCpuCallback)

        if (textureBuffer != null && textureObservers.isNotEmpty()) {
            // Unlike the capture path, the buffer's own transform matrix is passed on, because
            // this texture is not standardized first.
            val textureFrame = VideoTextureFrame(
                textureId = textureBuffer.textureId,
                width = textureBuffer.width,
                height = textureBuffer.height,
                rotation = frame.rotation,
                timestampNs = frame.timestampNs,
                transformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(
                    textureBuffer.transformMatrix
                ),
                sourceId = peerId
            )
            textureObservers.forEach { observer ->
                try {
                    observer.onTextureFrame(textureFrame)
                } catch (t: Throwable) {
                    Log.w(TAG, "Interactive RTC render texture observer threw: ${t.message}")
                }
            }
        }

        if (cpuObservers.isNotEmpty()) {
            if (textureBuffer != null) {
                logRenderCpuStageOnTexturePathOnce(
                    RenderVideoObserverPipeline(cpuObservers = cpuObservers)
                )
            }
            // If conversion to a CPU frame fails, CPU observers are skipped for this frame.
            val cpuFrame = frame.toSellyVideoFrame(peerId = peerId) ?: return
            try {
                dispatchCpuObservers(
                    observers = cpuObservers,
                    currentFrame = cpuFrame,
                    logPrefix = "Interactive RTC render"
                )
            } finally {
                cpuFrame.release()
            }
        }
    }

    private fun initializeWebRtc() {
        // The shared EGL context is created first because the codec factories and the capture
        // helper all bind to it.
        val eglContext = obtainOrCreateEglBase().eglBaseContext
        // The two flags turn off the Intel VP8 encoder and H.264 High Profile.
        val encoderFactory = DefaultVideoEncoderFactory(eglContext, false, false)
        val decoderFactory = DefaultVideoDecoderFactory(eglContext)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()

        surfaceTextureHelper = SurfaceTextureHelper.create("InteractiveCapture", eglContext)

        val enumerator = ensureCameraEnumerator()
        val capturer = createVideoCapturer(
            enumerator = enumerator,
            facing = config.cameraFacing,
            eventsHandler = cameraEventsHandler()
        ) ?: throw IllegalStateException("未找到可用摄像头")
        videoCapturer = capturer
        currentCameraFacing = config.cameraFacing

        // The false argument marks the source as camera capture, not screencast.
        videoSource = peerConnectionFactory!!.createVideoSource(false)
        val delegateObserver = videoSource!!.capturerObserver
        // The processing observer wraps the source's own observer, so each captured frame passes
        // through the interceptor before it reaches the track.
        val observer = ProcessingCapturerObserver(delegateObserver, buildCaptureFrameInterceptor())
        capturerObserver = observer
        capturer.initialize(
            surfaceTextureHelper,
            appContext,
            observer
        )
        refreshCaptureGlCallbacks()

        localVideoTrack = peerConnectionFactory!!.createVideoTrack(
            "video-${config.selfUserId}",
            videoSource
        )
        localVideoTrack?.setEnabled(true)

        val audioConstraints = MediaConstraints().apply {
            // These constraints request echo cancellation, noise suppression and automatic gain
            // control from the audio source.
            optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        audioSource = peerConnectionFactory!!.createAudioSource(audioConstraints)
        localAudioTrack = peerConnectionFactory!!.createAudioTrack(
            "audio-${config.selfUserId}",
            audioSource
        )
        applyLocalAudioState()
    }

    private fun obtainOrCreateEglBase(): EglBase {
        // WebRTC global initialization runs before any EglBase is created. The base is created
        // once and reused on later calls.
        WebRtcInitializer.ensureInitialized(appContext)
        return eglBase ?: EglBase.create().also { eglBase = it }
    }

}
