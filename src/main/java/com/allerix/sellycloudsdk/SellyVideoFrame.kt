/*
 * Wraps a reference-counted pixel buffer together with rotation, timestamp and an optional source
 * id, so frames can move between external capture code and the SDK. Buffer, I420Buffer and
 * RgbaBuffer describe the pixel storage. The companion either allocates direct native-order
 * buffers or wraps caller buffers through fullSlice. Frame retain, release and close all forward
 * to the shared buffer. Each copy made with withRotation or withSourceId adds one reference, which
 * that copy must release.
 */
package com.allerix.sellycloudsdk

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lightweight video frame wrapper so external capture SDKs can plug their own buffers into the SDK.
 * Mirrors the semantics of WebRTC's VideoFrame to keep reference counting and rotation hints.
 */
class SellyVideoFrame(
    val buffer: Buffer,
    val rotation: Int,
    val timestampNs: Long,
    val sourceId: String? = null,
) : AutoCloseable {

    /**
     * Every frame operation that shares or drops a buffer goes through retain and release; the
     * frame itself keeps no count.
     */
    interface Buffer {
        val width: Int
        val height: Int

        fun retain()

        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    interface RgbaBuffer : Buffer {
        val data: ByteBuffer
        val stride: Int
    }

    val width: Int get() = buffer.width
    val height: Int get() = buffer.height

    fun retain() {
        buffer.retain()
    }

    fun release() {
        buffer.release()
    }

    /**
     * Lets a frame be used in a use block, dropping exactly one reference, the same as release.
     */
    override fun close() {
        release()
    }

    /**
     * The copy shares this buffer, so an extra retain is taken first; this frame and the copy must
     * each be released once.
     */
    fun withRotation(rotation: Int): SellyVideoFrame {
        buffer.retain()
        return SellyVideoFrame(buffer, rotation, timestampNs, sourceId)
    }

    fun withSourceId(sourceId: String?): SellyVideoFrame {
        buffer.retain()
        return SellyVideoFrame(buffer, rotation, timestampNs, sourceId)
    }

    companion object {
        /**
         * Planes are tightly packed, with chroma dimensions rounded up. For example, width 5 and
         * height 3 give a Y stride of 5 and 15 bytes, and U and V strides of 3 with chroma height
         * 2, so 6 bytes each.
         */
        fun allocateI420Buffer(width: Int, height: Int): I420Buffer {
            require(width > 0) { "width must be > 0" }
            require(height > 0) { "height must be > 0" }
            val strideY = width
            val strideU = (width + 1) / 2
            val strideV = (width + 1) / 2
            val chromaHeight = (height + 1) / 2
            val dataY = ByteBuffer.allocateDirect(strideY * height).order(ByteOrder.nativeOrder())
            val dataU = ByteBuffer.allocateDirect(strideU * chromaHeight).order(ByteOrder.nativeOrder())
            val dataV = ByteBuffer.allocateDirect(strideV * chromaHeight).order(ByteOrder.nativeOrder())
            return ByteBufferI420Buffer(width, height, dataY, dataU, dataV, strideY, strideU, strideV)
        }

        fun wrapI420Buffer(
            width: Int,
            height: Int,
            dataY: ByteBuffer,
            strideY: Int,
            dataU: ByteBuffer,
            strideU: Int,
            dataV: ByteBuffer,
            strideV: Int,
            releaseCallback: (() -> Unit)? = null,
        ): I420Buffer {
            require(width > 0) { "width must be > 0" }
            require(height > 0) { "height must be > 0" }
            // The planes are full-capacity views that share the caller's bytes, so later position
            // or limit changes by the caller do not shift them. Strides are stored as given.
            return ByteBufferI420Buffer(
                width = width,
                height = height,
                yPlane = dataY.fullSlice(),
                uPlane = dataU.fullSlice(),
                vPlane = dataV.fullSlice(),
                strideY = strideY,
                strideU = strideU,
                strideV = strideV,
                releaseCallback = releaseCallback,
            )
        }

        fun allocateRgbaBuffer(width: Int, height: Int): RgbaBuffer {
            require(width > 0) { "width must be > 0" }
            require(height > 0) { "height must be > 0" }
            // Four bytes per pixel with no row padding: width 10 and height 2 give stride 40 and
            // 80 bytes.
            val stride = width * 4
            val data = ByteBuffer.allocateDirect(stride * height).order(ByteOrder.nativeOrder())
            return ByteBufferRgbaBuffer(width, height, data, stride)
        }

        fun wrapRgbaBuffer(
            width: Int,
            height: Int,
            data: ByteBuffer,
            stride: Int = width * 4,
            releaseCallback: (() -> Unit)? = null,
        ): RgbaBuffer {
            require(width > 0) { "width must be > 0" }
            require(height > 0) { "height must be > 0" }
            // The default stride assumes packed rows; a larger stride describes padded rows over
            // the same bytes.
            return ByteBufferRgbaBuffer(
                width = width,
                height = height,
                rgbaPlane = data.fullSlice(),
                stride = stride,
                releaseCallback = releaseCallback,
            )
        }
    }
}

/**
 * Works on a duplicate, so the caller's position and limit stay untouched. For capacity 100,
 * position 40 and limit 60, the result still spans all 100 bytes from index 0.
 */
internal fun java.nio.ByteBuffer.fullSlice(): java.nio.ByteBuffer {
    // `slice()` respects the current position/limit. Callers may keep limits modified.
    // Normalize to a full-capacity view first.
    val d = duplicate()
    d.position(0)
    d.limit(d.capacity())
    return d.slice()
}
