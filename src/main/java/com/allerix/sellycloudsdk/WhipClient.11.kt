package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame

class WhipClient {

    @Volatile
    private var effectiveVideoProcessingPipeline: VideoProcessingPipeline =
        VideoProcessingPipeline(emptyList(), emptyList(), emptyList(), emptyList())

    /**
     * 按观察者偏好的格式分发 CPU 帧，同一格式只转换一次，转换出的帧在分发结束后释放。
     */
    private fun dispatchCpuObservers(observers: List<VideoFrameObserver>, currentFrame: SellyVideoFrame) {
        // Only frames converted here are cached and released. The caller's frame is never stored
        // in the map, so it is not released.
        val convertedFrames = LinkedHashMap<VideoProcessFormat, SellyVideoFrame>()
        try {
            observers.forEach { observer ->
                val format = observer.config.preferredFormat
                val observerInput = convertedFrames[format] ?: if (currentFrame.matchesFormat(format)) {
                    currentFrame
                } else {
                    currentFrame.ensureFormat(format).also { convertedFrames[format] = it }
                }
                try {
                    observer.onFrame(observerInput)
                } catch (error: Throwable) {
                    Log.w(TAG, "WHIP observer threw: ${error.message}")
                }
            }
        } finally {
            // This runs even when format conversion throws partway through the observers.
            convertedFrames.values.forEach { frame ->
                try {
                    frame.release()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * 构建 WebRTC 视频帧拦截器。
     */
    private fun buildFrameInterceptor(): WebRtcFrameInterceptor {
        return WebRtcFrameInterceptor { frame ->
            val originalFrame = frame
            val targetRotation = resolveFrameRotation(frame.rotation)
            val rotatedFrame = if (targetRotation != frame.rotation) {
                // The rotated copy shares the same buffer, so it takes its own reference. It is
                // released further down only when a different output frame replaces it. Otherwise
                // the copy is returned and its owner takes over that reference.
                frame.retain()
                VideoFrame(frame.buffer, targetRotation, frame.timestampNs)
            } else {
                frame
            }
            // The volatile field is read once, so a single frame runs against one pipeline even if
            // the field is replaced mid-frame.
            val pipeline = effectiveVideoProcessingPipeline
            if (pipeline.isEmpty()) {
                return@WebRtcFrameInterceptor if (rotatedFrame === originalFrame) null else rotatedFrame
            }

            // 运行期仅挑选真实实现了对应回调的对象。
            val activeTextureProcessors = pipeline.textureProcessors.filter { hasTextureCallback(it) }
            val activeCpuProcessors = pipeline.cpuProcessors.filter { hasCpuCallback(it) }
            val activeTextureObservers = pipeline.textureObservers.filter { hasTextureCallback(it) }
            val activeCpuObservers = pipeline.cpuObservers.filter { hasCpuCallback(it) }

            if (activeTextureProcessors.isEmpty() &&
                activeCpuProcessors.isEmpty() &&
                activeTextureObservers.isEmpty() &&
                activeCpuObservers.isEmpty()
            ) {
                return@WebRtcFrameInterceptor if (rotatedFrame === originalFrame) null else rotatedFrame
            }

            val sourceBuffer = rotatedFrame.buffer
            val sourceTextureBuffer = sourceBuffer as? VideoFrame.TextureBuffer
            val textureBufferImpl = sourceTextureBuffer as? TextureBufferImpl
            val needTextureStage = activeTextureProcessors.isNotEmpty() || activeTextureObservers.isNotEmpty()

            // 0 means no usable texture, and later stages check for a value above 0 before using
            // it.
            var currentTextureId = 0
            var currentTextureWidth = sourceTextureBuffer?.width ?: 0
            var currentTextureHeight = sourceTextureBuffer?.height ?: 0
            var currentOwnedTexture: WebRtcTextureFrameBridge.ManagedRgbTexture? = null
            var textureWriterChanged = false

            if (needTextureStage) {
                if (sourceTextureBuffer == null) {
                    logUnsupportedTextureFrameSourceOnce(rotatedFrame)
                } else if (textureBufferImpl == null) {
                    logUnsupportedTextureBufferImplOnce(sourceTextureBuffer)
                } else {
                    val bridge = obtainTextureFrameBridge()
                    val standardizedTexture = bridge.standardizeTexture(sourceTextureBuffer)
                    if (standardizedTexture != null) {
                        currentTextureId = standardizedTexture.textureId
                        currentTextureWidth = standardizedTexture.width
                        currentTextureHeight = standardizedTexture.height
                        currentOwnedTexture = standardizedTexture.takeIf { it.owned }

                        activeTextureProcessors.forEach { processor ->
                            val outputTexture = if (processor.config.mode == VideoProcessMode.READ_WRITE) {
                                bridge.createOwnedTexture(currentTextureWidth, currentTextureHeight)
                            } else {
                                null
                            }
                            // Read-only processors receive -1 as the output texture id.
                            val outputTextureId = outputTexture?.textureId ?: -1
                            try {
                                // Unless the processor rewrites every pixel, the output starts as
                                // a copy of the current texture, so untouched regions keep the
                                // earlier result.
                                if (outputTexture != null && !processor.config.fullRewrite) {
                                    bridge.copyRgbTextureTo(
                                        sourceTextureId = currentTextureId,
                                        targetTextureId = outputTextureId,
                                        width = currentTextureWidth,
                                        height = currentTextureHeight
                                    )
                                }

                                processor.processTexture(
                                    VideoTextureFrame(
                                        textureId = currentTextureId,
                                        width = currentTextureWidth,
                                        height = currentTextureHeight,
                                        rotation = targetRotation,
                                        timestampNs = rotatedFrame.timestampNs,
                                        matrix = null
                                    ),
                                    outputTextureId
                                )
                            } catch (error: Throwable) {
                                Log.w(TAG, "WHIP texture processor threw: ${error.message}")
                                // A failing processor's output is dropped and the chain carries on
                                // with the last good texture.
                                outputTexture?.releaseNow()
                                return@forEach
                            }

                            if (processor.config.mode == VideoProcessMode.READ_WRITE) {
                                if (outputTexture != null) {
                                    // This frees the previous processor's output once a newer one
                                    // replaces it. A standardized texture that is not owned is
                                    // never freed here.
                                    if (currentOwnedTexture !== null && currentOwnedTexture !== outputTexture) {
                                        currentOwnedTexture.releaseNow()
                                    }
                                    currentOwnedTexture = outputTexture
                                    currentTextureId = outputTexture.textureId
                                    textureWriterChanged = true
                                } else {
                                    Log.w(TAG, "WHIP texture processor requested READ_WRITE without output texture, passthrough")
                                }
                            } else {
                                outputTexture?.releaseNow()
                            }
                        }

                        if (activeTextureObservers.isNotEmpty()) {
                            val observerTextureFrame = VideoTextureFrame(
                                textureId = currentTextureId,
                                width = currentTextureWidth,
                                height = currentTextureHeight,
                                rotation = targetRotation,
                                timestampNs = rotatedFrame.timestampNs,
                                matrix = null
                            )
                            activeTextureObservers.forEach { observer ->
                                try {
                                    observer.onTextureFrame(observerTextureFrame)
                                } catch (error: Throwable) {
                                    Log.w(TAG, "WHIP texture observer threw: ${error.message}")
                                }
                            }
                        }
                    }
                }
            }

            var cpuWriterChanged = false
            var cpuOutputFrame: SellyVideoFrame? = null
            val needCpuStage = activeCpuProcessors.isNotEmpty() || activeCpuObservers.isNotEmpty()
            if (needCpuStage) {
                // This is only logged. The CPU stage still runs on the texture path.
                if (textureBufferImpl != null) {
                    logCpuStageOnTexturePathOnce(
                        VideoProcessingPipeline(
                            cpuProcessors = activeCpuProcessors,
                            cpuObservers = activeCpuObservers
                        )
                    )
                }
                // The CPU stage reads the processed texture only when a texture processor wrote to
                // it. Otherwise it converts the rotated frame, and any texture writes are not seen
                // by CPU processors.
                val cpuInput = if (textureWriterChanged && textureBufferImpl != null && currentTextureId > 0) {
                    obtainTextureFrameBridge().toSellyVideoFrame(
                        textureId = currentTextureId,
                        width = currentTextureWidth,
                        height = currentTextureHeight,
                        rotation = targetRotation,
                        timestampNs = rotatedFrame.timestampNs,
                        sourceTextureBufferImpl = textureBufferImpl
                    )
                } else {
                    rotatedFrame.toSellyVideoFrame()
                }
                // If no CPU frame can be made, all texture output is discarded and only the
                // rotation change, if any, is kept.
                if (cpuInput == null) {
                    currentOwnedTexture?.releaseNow()
                    return@WebRtcFrameInterceptor if (rotatedFrame === originalFrame) null else rotatedFrame
                }
                var observerFrame = cpuInput
                try {
                    if (activeCpuProcessors.isNotEmpty()) {
                        val processed = applyCpuProcessors(activeCpuProcessors, cpuInput)
                        // The check is by identity, so a processor chain that hands back its input
                        // counts as no change.
                        if (processed !== cpuInput) {
                            cpuWriterChanged = true
                            cpuOutputFrame = processed
                            observerFrame = processed
                        }
                    }
                    if (activeCpuObservers.isNotEmpty()) {
                        dispatchCpuObservers(activeCpuObservers, observerFrame)
                    }
                } finally {
                    // The input is always released. A distinct processed frame lives on until it
                    // is converted into the output.
                    cpuInput.release()
                }
            }

            // CPU output takes precedence over texture output. If its conversion fails, the result
            // falls back to the rotation-only frame.
            val outputFrame = when {
                cpuWriterChanged -> runCatching { cpuOutputFrame?.toWebRtcVideoFrame() }
                    .onFailure { error ->
                        Log.w(TAG, "外部处理器输出转换失败: ${error.message}")
                    }
                    .getOrNull()
                textureWriterChanged && textureBufferImpl != null && currentTextureId > 0 -> {
                    val bridge = obtainTextureFrameBridge()
                    // When the current texture is already owned here, it passes to the output
                    // frame, and the variable is cleared so the release below skips it. A borrowed
                    // texture is copied first, because the output must own its texture.
                    val outputTexture = if (currentOwnedTexture?.textureId == currentTextureId) {
                        currentOwnedTexture.also { currentOwnedTexture = null }
                    } else {
                        bridge.copyRgbTexture(
                            sourceTextureId = currentTextureId,
                            width = currentTextureWidth,
                            height = currentTextureHeight
                        )
                    }
                    outputTexture?.let {
                        bridge.toVideoFrame(
                            managedTexture = it,
                            rotation = targetRotation,
                            timestampNs = rotatedFrame.timestampNs,
                            textureBufferImpl = textureBufferImpl
                        )
                    }
                }
                else -> null
            }

            cpuOutputFrame?.let {
                try {
                    it.release()
                } catch (_: Exception) {
                }
            }
            currentOwnedTexture?.releaseNow()

            // This balances the retain taken for the rotated copy. The original frame is never
            // released here.
            if (outputFrame != null && rotatedFrame !== originalFrame) {
                try {
                    rotatedFrame.release()
                } catch (_: Exception) {
                }
            }

            return@WebRtcFrameInterceptor outputFrame ?: if (rotatedFrame === originalFrame) null else rotatedFrame
        }
    }

    /**
     * This rounds down to an even value of at least 2, for example 1 → 2, 7 → 6, 8 → 8.
     */
    private fun evenSize(value: Int): Int {
        var size = value
        if (size < 2) size = 2
        if (size % 2 != 0) size -= 1
        return size
    }

    companion object {
        private const val TAG = "WhipClient"
    }
}
