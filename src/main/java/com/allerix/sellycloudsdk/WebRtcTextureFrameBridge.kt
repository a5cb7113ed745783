/*
 * Turns WebRTC texture buffers into plain RGB 2D textures by drawing them through one lazily
 * created framebuffer, and hands out pooled output textures wrapped as ManagedRgbTexture. Pool
 * slots are taken under poolLock in acquireOutputTextureSlot and come back through the release
 * lambdas that createOwnedTexture attaches; after release() runs, returned slots are destroyed
 * instead of reused. toVideoFrame marks a texture transferred so that only the resulting frame's
 * release callback gives it back. The GLES20 calls assume a current GL context on the calling
 * thread, which is why buffer frees can be posted to a Handler. Counters feed a debug log
 * throttled to one line per interval.
 */
package com.allerix.sellycloudsdk

import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.webrtc.GlRectDrawer
import org.webrtc.GlTextureFrameBuffer
import org.webrtc.RendererCommon
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame

@PublishedApi
internal class WebRtcTextureFrameBridge(
    private val statsTag: String = "WebRtcTextureFrameBridge"
) {
    /**
     * A null releaseAction marks a borrowed texture (passthrough input or the shared standardize
     * buffer), for which releaseNow does nothing.
     */
    class ManagedRgbTexture internal constructor(
        val textureId: Int,
        val width: Int,
        val height: Int,
        private val releaseAction: (() -> Unit)?,
        private val transferredReleaseAction: ((Handler?) -> Unit)? = null
    ) {
        /**
         * Set by toVideoFrame; from then on releaseNow is a no-op, so the earlier holder cannot
         * return the slot while the frame still samples it.
         */
        private var transferred = false

        /**
         * True only for textures built by createOwnedTexture, since the other constructors in this
         * class pass null for both actions.
         */
        val owned: Boolean
            get() = releaseAction != null || transferredReleaseAction != null

        fun markTransferred() {
            transferred = true
        }

        fun releaseNow() {
            if (!transferred) {
                releaseAction?.invoke()
            }
        }

        fun releaseTransferred(handler: Handler?) {
            // Prefers the handler-aware action and falls back to releaseAction when none was
            // given; unlike releaseNow it does not check the transferred flag.
            transferredReleaseAction?.invoke(handler) ?: releaseAction?.invoke()
        }
    }

    /**
     * inUse means the slot is handed out; destroyed means its buffer was released and the slot
     * removed from the pool, so it is never handed out again.
     */
    private class PooledTextureSlot {
        val buffer = GlTextureFrameBuffer(GLES20.GL_RGBA)
        var inUse = false
        var destroyed = false
    }

    private val oesDrawer = GlRectDrawer()
    private val rgbDrawer = GlRectDrawer()
    /**
     * Single shared target reused for every non-passthrough frame, resized to each input's
     * dimensions.
     */
    private val standardizeBuffer = GlTextureFrameBuffer(GLES20.GL_RGBA)
    /**
     * Zero means no framebuffer yet; ensureFramebuffer creates it on first draw and release()
     * deletes it.
     */
    private var framebufferId = 0
    private val poolLock = Any()
    private val outputTexturePool = mutableListOf<PooledTextureSlot>()
    private var bridgeReleased = false
    private var passthroughFrameCount = 0L
    private var standardizedFrameCount = 0L
    private var standardizeResizeCount = 0L
    private var poolCreateCount = 0L
    private var poolReuseSameSizeCount = 0L
    private var poolReuseResizeCount = 0L
    private var poolAcquireMissCount = 0L
    private var poolCapacityGrowCount = 0L
    private var peakPoolSize = 0
    private var peakInUseCount = 0
    /**
     * Starts at 3 and grows by one whenever every slot is busy, up to 6; it never shrinks.
     */
    private var outputPoolCapacity = DEFAULT_OUTPUT_POOL_CAPACITY
    private var lastStatsLogAtMs = SystemClock.elapsedRealtime()

    fun standardizeTexture(inputBuffer: VideoFrame.TextureBuffer): ManagedRgbTexture? {
        // RGB input without a transform can be used as is.
        if (inputBuffer.type == VideoFrame.TextureBuffer.Type.RGB &&
            inputBuffer.transformMatrix.isIdentity
        ) {
            passthroughFrameCount++
            maybeLogStats()
            return ManagedRgbTexture(
                textureId = inputBuffer.textureId,
                width = inputBuffer.width,
                height = inputBuffer.height,
                releaseAction = null
            )
        }
        // Counts size changes only, e.g. 1280x720 followed by 720x1280 adds one, while repeated
        // 1280x720 frames add none.
        if (standardizeBuffer.width != inputBuffer.width ||
            standardizeBuffer.height != inputBuffer.height
        ) {
            standardizeResizeCount++
        }
        standardizedFrameCount++
        standardizeBuffer.setSize(inputBuffer.width, inputBuffer.height)
        drawTextureBuffer(
            inputBuffer = inputBuffer,
            outputTextureId = standardizeBuffer.textureId,
            width = inputBuffer.width,
            height = inputBuffer.height
        )
        maybeLogStats()
        // The returned texture is the shared standardize buffer and is overwritten by the next call.
        return ManagedRgbTexture(
            textureId = standardizeBuffer.textureId,
            width = inputBuffer.width,
            height = inputBuffer.height,
            releaseAction = null
        )
    }

    /**
     * Returns null when the bridge is released or the pool is at its hard maximum with every slot
     * busy. Both lambdas return the same slot and differ only in which handler the buffer free may
     * be posted to.
     */
    fun createOwnedTexture(width: Int, height: Int): ManagedRgbTexture? {
        val slot = acquireOutputTextureSlot(width, height) ?: return null
        return ManagedRgbTexture(
            textureId = slot.buffer.textureId,
            width = width,
            height = height,
            releaseAction = {
                returnOutputTexture(slot, null)
            },
            transferredReleaseAction = { handler ->
                returnOutputTexture(slot, handler)
            }
        )
    }

    /**
     * Copies with an identity transform into a pooled texture; the caller owns the result and must
     * hand it back via releaseNow or toVideoFrame.
     */
    fun copyRgbTexture(
        textureId: Int,
        width: Int,
        height: Int
    ): ManagedRgbTexture? {
        val output = createOwnedTexture(width, height) ?: return null
        drawRgbTexture(textureId, output.textureId, width, height)
        return output
    }

    /**
     * Draws into a texture the caller already allocated at width x height; the pool is not
     * involved.
     */
    fun copyRgbTextureTo(
        inputTextureId: Int,
        outputTextureId: Int,
        width: Int,
        height: Int
    ) {
        drawRgbTexture(
            inputTextureId = inputTextureId,
            outputTextureId = outputTextureId,
            width = width,
            height = height
        )
    }

    /**
     * Wraps the texture in a temporary RGB buffer with an identity matrix, borrowing the
     * template's toI420 handler and YUV converter, then converts to I420 and on to
     * SellyVideoFrame. The empty release callback leaves the texture with the caller; any
     * throwable yields null.
     */
    fun toSellyVideoFrame(
        textureId: Int,
        width: Int,
        height: Int,
        rotation: Int,
        timestampNs: Long,
        templateBuffer: TextureBufferImpl,
        sourceId: String? = null
    ): SellyVideoFrame? {
        val wrapped = TextureBufferImpl(
            width,
            height,
            VideoFrame.TextureBuffer.Type.RGB,
            textureId,
            Matrix(),
            templateBuffer.toI420Handler,
            templateBuffer.yuvConverter
        ) {}
        return try {
            wrapped.toI420()?.toSellyVideoFrame(
                rotation = rotation,
                timestampNs = timestampNs,
                sourceId = sourceId
            )
        } catch (_: Throwable) {
            null
        } finally {
            // Runs on success and on failure, dropping the wrapper's reference; because its
            // callback is empty this never frees the texture itself.
            wrapped.release()
        }
    }

    fun toVideoFrame(
        texture: ManagedRgbTexture,
        rotation: Int,
        timestampNs: Long,
        templateBuffer: TextureBufferImpl
    ): VideoFrame {
        // Must precede wrapping so the frame's release callback becomes the only path that returns
        // the slot; it passes toI420Handler so a post-release buffer free runs on that handler's
        // thread.
        texture.markTransferred()
        val wrappedBuffer = TextureBufferImpl(
            texture.width,
            texture.height,
            VideoFrame.TextureBuffer.Type.RGB,
            texture.textureId,
            Matrix(),
            templateBuffer.toI420Handler,
            templateBuffer.yuvConverter
        ) {
            texture.releaseTransferred(templateBuffer.toI420Handler)
        }
        return VideoFrame(wrappedBuffer, rotation, timestampNs)
    }

    fun release(handler: Handler? = null) {
        // Only free slots are released here; slots still in use are released when they are returned.
        val buffersToRelease = synchronized(poolLock) {
            // A repeated call collects no pool buffers, but the runnable below still runs.
            if (bridgeReleased) {
                emptyList()
            } else {
                bridgeReleased = true
                val freeBuffers = outputTexturePool.filter { !it.inUse && !it.destroyed }
                freeBuffers.forEach { it.destroyed = true }
                outputTexturePool.removeAll(freeBuffers.toSet())
                freeBuffers.map { it.buffer }
            }
        }

        // Holds every GL deletion, which must run on the thread owning the context, hence the
        // handler dispatch below.
        val action = Runnable {
            maybeLogStats(force = true)
            if (framebufferId > 0) {
                GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
                framebufferId = 0
            }
            standardizeBuffer.release()
            buffersToRelease.forEach { it.release() }
            oesDrawer.release()
            rgbDrawer.release()
        }
        // Runs inline when there is no handler or the caller is already on its looper; otherwise
        // posts.
        if (handler == null) {
            action.run()
        } else if (Looper.myLooper() == handler.looper) {
            action.run()
        } else {
            handler.post(action)
        }
    }

    private fun ensureFramebuffer() {
        if (framebufferId > 0) {
            return
        }
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        framebufferId = ids[0]
    }

    /**
     * Preference order: a free slot of the exact size, then any free slot (resized), then a new
     * slot within capacity, then a new slot after growing capacity. Example: pool {640x360 free,
     * 1280x720 busy}, request 1280x720 → reuses the 640x360 slot as a resize. With 3 busy slots
     * and capacity 3, capacity becomes 4 and a slot is created; with 6 busy, the miss counter
     * rises and null is returned.
     */
    private fun acquireOutputTextureSlot(width: Int, height: Int): PooledTextureSlot? {
        val slot = synchronized(poolLock) {
            if (bridgeReleased) {
                return@synchronized null
            }
            val sameSize = outputTexturePool.firstOrNull {
                !it.inUse && !it.destroyed && it.buffer.width == width && it.buffer.height == height
            }
            // Found even when sameSize matches, but used only as the fallback.
            val anyAvailable = outputTexturePool.firstOrNull {
                !it.inUse && !it.destroyed
            }
            val reusable = if (sameSize != null) {
                poolReuseSameSizeCount++
                sameSize
            } else if (anyAvailable != null) {
                poolReuseResizeCount++
                anyAvailable
            } else {
                if (outputTexturePool.size < outputPoolCapacity) {
                    poolCreateCount++
                    PooledTextureSlot().also {
                        outputTexturePool.add(it)
                        if (outputTexturePool.size > peakPoolSize) {
                            peakPoolSize = outputTexturePool.size
                        }
                    }
                } else if (outputPoolCapacity < HARD_MAX_OUTPUT_POOL_CAPACITY) {
                    outputPoolCapacity += 1
                    poolCapacityGrowCount++
                    poolCreateCount++
                    PooledTextureSlot().also {
                        outputTexturePool.add(it)
                        if (outputTexturePool.size > peakPoolSize) {
                            peakPoolSize = outputTexturePool.size
                        }
                    }
                } else {
                    poolAcquireMissCount++
                    null
                }
            } ?: return@synchronized null
            // Marked inside the lock so no concurrent caller can take the same slot.
            reusable.inUse = true
            val inUseCount = outputTexturePool.count { it.inUse && !it.destroyed }
            if (inUseCount > peakInUseCount) {
                peakInUseCount = inUseCount
            }
            reusable
        } ?: return null

        // setSize issues GL calls outside the lock; if it throws, the slot is handed back so it
        // does not stay marked inUse forever.
        return try {
            slot.buffer.setSize(width, height)
            slot
        } catch (t: Throwable) {
            returnOutputTexture(slot, null)
            null
        }
    }

    /**
     * Does nothing unless SdkLog is enabled, and logs at most once per STATS_LOG_INTERVAL_MS
     * unless forced, as release() does.
     */
    private fun maybeLogStats(force: Boolean = false) {
        if (!SdkLog.isEnabled()) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastStatsLogAtMs < STATS_LOG_INTERVAL_MS) {
            return
        }
        lastStatsLogAtMs = now
        // Pool fields are read under poolLock because returnOutputTexture may run on other
        // threads.
        val (poolSize, poolCapacity, inUseCount) = synchronized(poolLock) {
            Triple(
                outputTexturePool.size,
                outputPoolCapacity,
                outputTexturePool.count { it.inUse && !it.destroyed }
            )
        }
        SdkLog.d(
            statsTag,
            "bridge stats: pass=$passthroughFrameCount std=$standardizedFrameCount " +
                "stdResize=$standardizeResizeCount poolSize=$poolSize peakPool=$peakPoolSize " +
                "capacity=$poolCapacity inUse=$inUseCount peakInUse=$peakInUseCount " +
                "create=$poolCreateCount grow=$poolCapacityGrowCount " +
                "reuseSame=$poolReuseSameSizeCount reuseResize=$poolReuseResizeCount " +
                "miss=$poolAcquireMissCount"
        )
    }

    /**
     * A destroyed slot is ignored, so a second return after release is harmless. Before release
     * the slot just becomes free and keeps its buffer for reuse; after release it is removed and
     * its buffer freed.
     */
    private fun returnOutputTexture(slot: PooledTextureSlot, handler: Handler?) {
        val bufferToRelease = synchronized(poolLock) {
            if (slot.destroyed) {
                return
            }
            slot.inUse = false
            if (bridgeReleased) {
                slot.destroyed = true
                outputTexturePool.remove(slot)
                slot.buffer
            } else {
                null
            }
        }
        // Freed outside the lock so the GL work, or the post, does not hold poolLock.
        bufferToRelease?.let { releaseTextureBuffer(it, handler) }
    }

    /**
     * Same dispatch rule as release(): inline with no handler or on its looper, posted otherwise.
     */
    private fun releaseTextureBuffer(buffer: GlTextureFrameBuffer, handler: Handler?) {
        val action = Runnable {
            buffer.release()
        }
        if (handler == null) {
            action.run()
        } else if (Looper.myLooper() == handler.looper) {
            action.run()
        } else {
            handler.post(action)
        }
    }

    /**
     * Converts the android.graphics.Matrix into the GL float array the drawers take and draws the
     * whole input over a full width x height viewport, using the OES drawer for external textures
     * and the RGB drawer otherwise.
     */
    private fun drawTextureBuffer(
        inputBuffer: VideoFrame.TextureBuffer,
        outputTextureId: Int,
        width: Int,
        height: Int
    ) {
        val transformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(
            inputBuffer.transformMatrix
        )
        drawToTexture(outputTextureId, width, height) {
            when (inputBuffer.type) {
                VideoFrame.TextureBuffer.Type.OES -> {
                    oesDrawer.drawOes(
                        inputBuffer.textureId,
                        transformMatrix,
                        width,
                        height,
                        0,
                        0,
                        width,
                        height
                    )
                }

                VideoFrame.TextureBuffer.Type.RGB -> {
                    rgbDrawer.drawRgb(
                        inputBuffer.textureId,
                        transformMatrix,
                        width,
                        height,
                        0,
                        0,
                        width,
                        height
                    )
                }
            }
        }
    }

    private fun drawRgbTexture(
        inputTextureId: Int,
        outputTextureId: Int,
        width: Int,
        height: Int
    ) {
        // An identity matrix makes this a plain copy with no flip or crop.
        val transformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(Matrix())
        drawToTexture(outputTextureId, width, height) {
            rgbDrawer.drawRgb(
                inputTextureId,
                transformMatrix,
                width,
                height,
                0,
                0,
                width,
                height
            )
        }
    }

    // Renders into the given texture through the shared framebuffer, restoring the previous binding and viewport.
    private inline fun drawToTexture(
        outputTextureId: Int,
        width: Int,
        height: Int,
        drawBlock: () -> Unit
    ) {
        // The shared framebuffer is created lazily on the first draw.
        ensureFramebuffer()
        val previousFramebuffer = IntArray(1)
        val previousViewport = IntArray(4)
        // Saving the binding and viewport lets callers drawing into their own framebuffer continue
        // unaffected after this draw.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            outputTextureId,
            0
        )
        GLES20.glViewport(0, 0, width, height)
        drawBlock()
        // Detaching leaves the shared framebuffer holding no reference to the output texture,
        // which may later be released or reused.
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            0,
            0
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0])
        GLES20.glViewport(
            previousViewport[0],
            previousViewport[1],
            previousViewport[2],
            previousViewport[3]
        )
    }

    /**
     * Pool capacity starts at 3 slots and may grow to at most 6; stats are logged at most every 5
     * seconds unless forced.
     */
    companion object {
        private const val DEFAULT_OUTPUT_POOL_CAPACITY = 3
        private const val HARD_MAX_OUTPUT_POOL_CAPACITY = 6
        private const val STATS_LOG_INTERVAL_MS = 5_000L
    }
}
