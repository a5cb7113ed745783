/*
 * Hooks one frame processor and any number of observers into an OpenGL filter chain. On each draw
 * the processor sees the incoming texture first. It gets it either as a texture or as a CPU frame
 * read back with glReadPixels. In READ_WRITE mode it writes the output texture; otherwise the
 * input is copied across. Observers then see the output texture in their own preferred format. One
 * framebuffer object serves every read and copy; it is created in initGlFilter and deleted in
 * release.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.opengl.GLES20
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Runs a [VideoProcessor] and [VideoFrameObserver]s on the RTMP capture chain. The input texture
 * is [previousTexId]; the filter writes [texId], which the next filter reads.
 */
internal class VideoProcessingFilter(
    private val processor: VideoProcessor?,
    private val observers: List<VideoFrameObserver>,
) : BaseFilterRender() {

    /**
     * Makes release run the GL-destroy callbacks and delete the framebuffer only after
     * initGlFilter has run, and at most once.
     */
    private var glReady = false
    private val framebuffer = IntArray(1)

    override fun initGlFilter(context: Context) {
        GLES20.glGenFramebuffers(1, framebuffer, 0)
        processor?.onGlContextCreated()
        observers.forEach { it.onGlContextCreated() }
        glReady = true
    }

    override fun drawFilter() {
        // One timestamp is shared by the processor's frame and every observer frame of this draw.
        val timestampNs = System.nanoTime()
        val p = processor
        val writes = p != null && p.config.mode == VideoProcessMode.READ_WRITE
        // A processor that does not write leaves the frame as it came.
        if (!writes) copyTexture(previousTexId, texId)
        if (p != null) {
            if (p.config.preferredFormat == VideoProcessFormat.TEXTURE_2D) {
                val input = VideoTextureFrame(previousTexId, width, height, 0, timestampNs)
                // A read-only texture processor is given previousTexId as its target, so texId
                // keeps the copied input.
                p.processTexture(input, if (writes) texId else previousTexId)
            } else {
                val frame = readFrame(previousTexId, p.config.preferredFormat, timestampNs)
                // The processor may return null, meaning keep the read frame, the same frame, or a
                // new one; only a distinct result is released here, and the read-back frame is
                // released after it.
                val result = p.processCpu(frame)
                if (writes) upload(result ?: frame, texId)
                if (result != null && result !== frame) result.release()
                frame.release()
            }
        }
        // Observers read texId, so they see the processed frame in READ_WRITE mode and the copied
        // input otherwise.
        for (observer in observers) {
            val format = observer.config.preferredFormat
            if (format == VideoProcessFormat.TEXTURE_2D) {
                observer.onTextureFrame(VideoTextureFrame(texId, width, height, 0, timestampNs))
            } else {
                // use closes the read-back frame as soon as onFrame returns, so an observer should
                // not keep it.
                readFrame(texId, format, timestampNs).use { observer.onFrame(it) }
            }
        }
    }

    private fun bindForRead(textureId: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0
        )
    }

    /**
     * Attaches the source to the framebuffer and copies a width by height region of it into the
     * bound target texture.
     */
    private fun copyTexture(from: Int, to: Int) {
        bindForRead(from)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, to)
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /** Reads a texture back into a CPU frame of the wanted format. */
    private fun readFrame(textureId: Int, format: VideoProcessFormat, timestampNs: Long): SellyVideoFrame {
        // Four bytes per RGBA pixel, allocated fresh on each read; for example, 1280x720 takes
        // 3,686,400 bytes.
        val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        bindForRead(textureId)
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // GL rows run bottom-up.
        val rgba = SellyVideoFrame.allocateRgbaBuffer(width, height)
        copyRgbaBottomUpToTopDown(pixels, width * 4, rgba.data, rgba.stride, width, height)
        val frame = SellyVideoFrame(rgba, 0, timestampNs)
        if (format == VideoProcessFormat.RGBA) return frame
        // The intermediate RGBA frame is released after ensureFormat has built the requested
        // format from it.
        return frame.ensureFormat(format).also { frame.release() }
    }

    private fun upload(frame: SellyVideoFrame, textureId: Int) {
        val rgba = frame.buffer.toRgbaBuffer()
        val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        // Flips rows back into GL's bottom-up order before upload, the reverse of readFrame.
        copyRgbaTopDownToBottomUp(rgba.data, rgba.stride, pixels, width * 4, width, height)
        // toRgbaBuffer may return the frame's own buffer; only a converted copy is released here,
        // because the caller still owns the frame.
        if (rgba !== frame.buffer) rgba.release()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexSubImage2D(
            GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels
        )
    }

    override fun release() {
        if (!glReady) return
        glReady = false
        processor?.onGlContextDestroyed()
        observers.forEach { it.onGlContextDestroyed() }
        GLES20.glDeleteFramebuffers(1, framebuffer, 0)
    }
}
