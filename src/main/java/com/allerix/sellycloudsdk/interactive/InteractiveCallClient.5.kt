package com.allerix.sellycloudsdk.interactive

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.allerix.sellycloudsdk.SellyVideoFrame
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessFormat
import com.allerix.sellycloudsdk.VideoProcessMode
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.VideoTextureFrame
import com.allerix.sellycloudsdk.WebRtcTextureFrameBridge
import com.allerix.sellycloudsdk.ensureFormat
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

class InteractiveCallClient {
    companion object {
        private const val TAG = "InteractiveCallClient"
    }

    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    private var captureGlCallbackTargets: CaptureGlCallbackTargets? = null
    private var captureTextureFrameBridge: WebRtcTextureFrameBridge? = null

    @Volatile
    private var loggedUnsupportedCaptureTextureFrameSource = false

    @Volatile
    private var loggedUnsupportedCaptureTextureBufferImpl = false

    @Volatile
    private var loggedCaptureCpuStageOnTexturePath = false

    @Volatile
    private var loggedRenderCpuStageOnTexturePath = false

    private fun refreshCaptureGlCallbacks() {
        val helper = surfaceTextureHelper ?: return
        val glHandler = helper.handler
        val newTargets = buildCaptureGlCallbackTargets().takeUnless { it.isEmpty() }
        val previousTargets = captureGlCallbackTargets
        // Targets are compared by value. If nothing changed, no destroy or apply callbacks are
        // sent.
        if (previousTargets == newTargets) return

        runOnHandler(glHandler) {
            // Processors are matched by reference. Only ones missing from the new targets get
            // onGlContextDestroyed, so a processor kept across refreshes keeps its GL state.
            previousTargets?.processors?.forEach { oldProcessor ->
                if (newTargets?.processors?.any { it === oldProcessor } != true) {
                    runCatching { oldProcessor.onGlContextDestroyed() }
                }
            }
            previousTargets?.observers?.forEach { oldObserver ->
                if (newTargets?.observers?.any { it === oldObserver } != true) {
                    runCatching { oldObserver.onGlContextDestroyed() }
                }
            }
            newTargets?.let { applyCaptureGlCallbacks(previousTargets, it, this) }
        }
        // This field is updated right away, even when the callbacks were posted and have not run
        // yet.
        captureGlCallbackTargets = newTargets
    }

    private fun releaseCaptureTextureResources() {
        val helper = surfaceTextureHelper
        val glHandler = helper?.handler
        val previousTargets = captureGlCallbackTargets
        if (previousTargets != null) {
            runOnHandler(glHandler) {
                previousTargets.processors.forEach { runCatching { it.onGlContextDestroyed() } }
                previousTargets.observers.forEach { runCatching { it.onGlContextDestroyed() } }
            }
            captureGlCallbackTargets = null
        }

        // Without a helper the handler is null, and the release is given a null handler.
        captureTextureFrameBridge?.release(glHandler)
        captureTextureFrameBridge = null
    }

    private fun buildCaptureFrameInterceptor(): ((VideoFrame) -> VideoFrame) =
        { frame -> interceptCaptureFrame(frame) }

    private fun applyCpuProcessor(
        processor: VideoProcessor,
        currentFrame: SellyVideoFrame,
        rootFrame: SellyVideoFrame,
        logPrefix: String,
    ): SellyVideoFrame {
        val inputFrame = currentFrame.ensureFormat(processor.config.preferredFormat)
        val processedFrame = runCatching { processor.processCpu(inputFrame) }
            .onFailure { Log.w(TAG, "$logPrefix CPU processor threw: ${it.message}") }
            .getOrNull()

        // A result is only kept in READ_WRITE mode and only when its dimensions match the incoming
        // frame. For example, 1280x720 in and 640x360 out is dropped and the frame passes through
        // unchanged.
        val nextFrame = if (
            processor.config.mode == VideoProcessMode.READ_WRITE &&
            processedFrame != null &&
            processedFrame.buffer.width == currentFrame.buffer.width &&
            processedFrame.buffer.height == currentFrame.buffer.height
        ) {
            processedFrame
        } else {
            // A discarded result is released only if it is a separate frame. If the processor
            // returned its input, or the frame it was given, the reference checks below handle
            // that frame instead.
            if (
                processedFrame != null &&
                processedFrame !== currentFrame &&
                processedFrame !== inputFrame
            ) {
                try {
                    processedFrame.release()
                } catch (e: Exception) {
                }
            }
            if (processedFrame != null && processor.config.mode == VideoProcessMode.READ_WRITE) {
                Log.w(
                    TAG,
                    "$logPrefix CPU processor returned wrong size " +
                        "(${processedFrame.buffer.width}x${processedFrame.buffer.height} vs " +
                        "${currentFrame.buffer.width}x${currentFrame.buffer.height}), passthrough",
                )
            }
            currentFrame
        }

        // A converted copy made for the processor is released unless it became the output.
        if (inputFrame !== currentFrame && inputFrame !== nextFrame) {
            try {
                inputFrame.release()
            } catch (e: Exception) {
            }
        }
        // The caller owns rootFrame, so it is never released here. An intermediate frame from an
        // earlier stage is released once a new frame replaces it.
        if (nextFrame !== currentFrame && currentFrame !== rootFrame) {
            try {
                currentFrame.release()
            } catch (e: Exception) {
            }
        }
        return nextFrame
    }

    private fun dispatchCpuObservers(
        observers: List<VideoFrameObserver>,
        currentFrame: SellyVideoFrame,
        logPrefix: String,
    ) {
        val convertedFrames = LinkedHashMap<VideoProcessFormat, SellyVideoFrame>()
        try {
            observers.forEach { observer ->
                val format = observer.config.preferredFormat
                // Each format is converted at most once and shared by every observer that prefers
                // it. A frame already in the requested format is passed as is and never stored in
                // the map, so only copies made here are released.
                val observerFrame = convertedFrames[format] ?: if (currentFrame.matchesCpuFormat(format)) {
                    currentFrame
                } else {
                    currentFrame.ensureFormat(format).also { convertedFrames[format] = it }
                }
                runCatching { observer.onFrame(observerFrame) }
                    .onFailure { Log.w(TAG, "$logPrefix observer threw: ${it.message}") }
            }
        } finally {
            // This runs even if a conversion throws, so copies already made are not leaked.
            // Observer exceptions are caught above and do not stop later observers.
            convertedFrames.values.forEach {
                try {
                    it.release()
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun runOnHandler(handler: Handler?, action: () -> Unit) {
        if (handler == null) {
            action()
            return
        }
        // On the handler's own looper the action runs synchronously. On any other thread it is
        // posted and runs later. With no handler it runs inline on the caller's thread.
        if (Looper.myLooper() == handler.looper) {
            action()
        } else {
            handler.post { action() }
        }
    }

    private fun obtainCaptureTextureFrameBridge(): WebRtcTextureFrameBridge {
        return captureTextureFrameBridge ?: WebRtcTextureFrameBridge("InteractiveCallClient-capture")
            .also { captureTextureFrameBridge = it }
    }

    private fun logUnsupportedCaptureTextureFrameSourceOnce(frame: VideoFrame) {
        // Each of these warnings is logged once per client instance, because the flag is never
        // reset.
        if (loggedUnsupportedCaptureTextureFrameSource) return
        Log.w(
            TAG,
            "Interactive RTC texture processing requires texture-backed frames; current buffer is " +
                "${frame.buffer.javaClass.simpleName}. Falling back to CPU path."
        )
        loggedUnsupportedCaptureTextureFrameSource = true
    }

    private fun logUnsupportedCaptureTextureBufferImplOnce(frame: VideoFrame.TextureBuffer) {
        if (loggedUnsupportedCaptureTextureBufferImpl) return
        Log.w(
            TAG,
            "Interactive RTC texture processing requires TextureBufferImpl metadata; current buffer is " +
                "${frame.javaClass.simpleName}. Falling back to CPU path."
        )
        loggedUnsupportedCaptureTextureBufferImpl = true
    }

    private fun logCaptureCpuStageOnTexturePathOnce(pipeline: CaptureVideoProcessingPipeline) {
        if (loggedCaptureCpuStageOnTexturePath) return
        // At most one CPU processor exists, so the count is 0 or 1.
        val processorCount = pipeline.cpuProcessor?.let { 1 } ?: 0
        val processorFormats = listOfNotNull(pipeline.cpuProcessor?.config?.preferredFormat?.name)
            .joinToString()
        val observerFormats = pipeline.cpuObservers.joinToString { observer ->
            observer.config.preferredFormat.name
        }
        Log.w(
            TAG,
            "Interactive RTC capture CPU stage active on texture-backed frames. " +
                "processor=$processorCount[$processorFormats], observers=${pipeline.cpuObservers.size}[$observerFormats]. " +
                "This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers/processors unless CPU access is required."
        )
        loggedCaptureCpuStageOnTexturePath = true
    }

    private fun logRenderCpuStageOnTexturePathOnce(pipeline: RenderVideoObserverPipeline) {
        if (loggedRenderCpuStageOnTexturePath) return
        val observerFormats = pipeline.cpuObservers.joinToString { observer ->
            observer.config.preferredFormat.name
        }
        Log.w(
            TAG,
            "Interactive RTC render CPU observers active on texture-backed frames. " +
                "observers=${pipeline.cpuObservers.size}[$observerFormats]. " +
                "This triggers texture-to-CPU conversion; prefer TEXTURE_2D observers unless CPU access is required."
        )
        loggedRenderCpuStageOnTexturePath = true
    }

    private fun hasCpuCallback(processor: VideoProcessor): Boolean {
        return overridesMethod(processor, VideoProcessor::class.java, "processCpu", SellyVideoFrame::class.java)
    }

    private fun hasTextureCallback(processor: VideoProcessor): Boolean {
        return overridesMethod(
            processor,
            VideoProcessor::class.java,
            "processTexture",
            VideoTextureFrame::class.java,
            Integer.TYPE
        )
    }

    private fun hasCpuCallback(observer: VideoFrameObserver): Boolean {
        return overridesMethod(observer, VideoFrameObserver::class.java, "onFrame", SellyVideoFrame::class.java)
    }

    private fun hasTextureCallback(observer: VideoFrameObserver): Boolean {
        return overridesMethod(
            observer,
            VideoFrameObserver::class.java,
            "onTextureFrame",
            VideoTextureFrame::class.java
        )
    }

    // A method that cannot be resolved reflectively is treated as overridden.
    private fun overridesMethod(
        target: Any,
        declaringType: Class<*>,
        methodName: String,
        vararg parameterTypes: Class<*>
    ): Boolean {
        // getMethod only finds public methods. Any lookup failure counts as overridden, so the
        // callback is still treated as present.
        return runCatching {
            target.javaClass.getMethod(methodName, *parameterTypes).declaringClass != declaringType
        }.getOrDefault(true)
    }

    private fun SellyVideoFrame.matchesCpuFormat(format: VideoProcessFormat): Boolean = when (format) {
        // A texture format never counts as a CPU match, so TEXTURE_2D observers always go through
        // ensureFormat.
        VideoProcessFormat.TEXTURE_2D -> false
        VideoProcessFormat.I420 -> buffer is SellyVideoFrame.I420Buffer
        VideoProcessFormat.RGBA -> buffer is SellyVideoFrame.RgbaBuffer
    }
}
