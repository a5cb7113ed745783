/*
 * Converts a Camera2 YUV_420_888 Image into a packed NV21 byte array wrapped in a Frame. Luma is
 * copied row by row, and row-stride padding is dropped. Chroma is then written as interleaved V,U
 * pairs. It uses a bulk row copy when the U and V planes already look like one interleaved VU
 * buffer, and otherwise reads each sample through its pixel stride. Planes are read through
 * duplicate() views, so the Image buffers keep their own positions.
 */
package com.pedro.encoder.input.video

import android.graphics.ImageFormat
import android.media.Image
import com.pedro.encoder.Frame
import java.nio.ByteBuffer

/**
 * Converts Camera2 [Image] frames into NV21 byte arrays.
 *
 * The image data is copied while respecting row and pixel strides.
 */
object CameraImageFrameConverter {

    fun toNv21Frame(image: Image, orientation: Int, flip: Boolean, timestampUs: Long): Frame {
        val format = image.format
        if (format != ImageFormat.YUV_420_888) {
            throw IllegalArgumentException("Unsupported image format: $format")
        }
        val width = image.width
        val height = image.height
        // NV21 needs width*height luma bytes plus one V and one U byte per 2x2 block, so 640x480
        // gives 307200 + 153600 = 460800 bytes.
        val nv21 = ByteArray(width * height * 3 / 2)
        yuv420888ToNv21(image, nv21)
        return Frame(nv21, orientation, flip, ImageFormat.NV21, timestampUs)
    }

    private fun yuv420888ToNv21(image: Image, out: ByteArray) {
        val width = image.width
        val height = image.height
        val chromaWidth = width shr 1
        val chromaHeight = height shr 1
        val planes = image.planes
        val yPlane = planes[0]
        copyLumaPlane(yPlane, width, height, out, 0)

        val uPlane = planes[1]
        val vPlane = planes[2]
        val chromaOffset = width * height
        if (arePlanesNv21Like(uPlane, vPlane, width, height)) {
            copyNv21LikeVuPlane(uPlane, vPlane, width, chromaHeight, out, chromaOffset)
        } else {
            interleaveVAndU(uPlane, vPlane, chromaWidth, chromaHeight, out, chromaOffset)
        }
    }

    /**
     * Detects the layout where U and V share one interleaved buffer, with V one byte ahead. After
     * skipping V's first byte and trimming U's last byte, the two views must hold identical bytes,
     * and V must have exactly expectedVBytes - 2 bytes left.
     */
    private fun arePlanesNv21Like(
        uPlane: Image.Plane,
        vPlane: Image.Plane,
        width: Int,
        height: Int,
    ): Boolean {
        if (uPlane.pixelStride != 2 || vPlane.pixelStride != 2) return false
        val expectedVBytes = width * height / 2
        val uBuffer = uPlane.buffer.duplicate()
        val vBuffer = vPlane.buffer.duplicate()
        val uOriginalLimit = uBuffer.limit()
        val vOriginalPosition = vBuffer.position()
        // Buffers under two bytes cannot be shifted and trimmed for the comparison, so they count
        // as not NV21-like.
        if (uBuffer.remaining() < 2 || vBuffer.remaining() < 2) return false
        try {
            vBuffer.position(vOriginalPosition + 1)
            uBuffer.limit(uOriginalLimit - 1)
            return vBuffer.remaining() == expectedVBytes - 2 && vBuffer.compareTo(uBuffer) == 0
        } catch (_: Throwable) {
            return false
        } finally {
            vBuffer.position(vOriginalPosition)
            uBuffer.limit(uOriginalLimit)
        }
    }

    private fun copyLumaPlane(
        yPlane: Image.Plane,
        width: Int,
        height: Int,
        out: ByteArray,
        outOffset: Int,
    ) {
        val yBuffer = yPlane.buffer.duplicate()
        val rowStride = yPlane.rowStride
        var dstOffset = outOffset
        for (row in 0 until height) {
            // Each row starts at row*rowStride, so any padding beyond width bytes is skipped.
            yBuffer.position(row * rowStride)
            yBuffer.get(out, dstOffset, width)
            dstOffset += width
        }
    }

    private fun copyNv21LikeVuPlane(
        uPlane: Image.Plane,
        vPlane: Image.Plane,
        width: Int,
        chromaHeight: Int,
        out: ByteArray,
        outOffset: Int,
    ) {
        val uBuffer = uPlane.buffer.duplicate()
        val vBuffer = vPlane.buffer.duplicate()
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        var dstOffset = outOffset
        for (row in 0 until chromaHeight) {
            val vRowOffset = row * vRowStride
            val uRowOffset = row * uRowStride
            // Each chroma row starts with the V byte. Then width-1 bytes from the U buffer, whose
            // bytes alternate U,V, complete the VU pairs; for example, width 640 gives 1 + 639 =
            // 640 bytes per row.
            out[dstOffset++] = vBuffer.get(vRowOffset)
            uBuffer.position(uRowOffset)
            uBuffer.get(out, dstOffset, width - 1)
            dstOffset += width - 1
        }
    }

    private fun interleaveVAndU(
        uPlane: Image.Plane,
        vPlane: Image.Plane,
        chromaWidth: Int,
        chromaHeight: Int,
        out: ByteArray,
        outOffset: Int,
    ) {
        val uBuffer = uPlane.buffer.duplicate()
        val vBuffer = vPlane.buffer.duplicate()
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vPixelStride = vPlane.pixelStride
        var dstOffset = outOffset
        for (row in 0 until chromaHeight) {
            val uRowOffset = row * uRowStride
            val vRowOffset = row * vRowStride
            for (col in 0 until chromaWidth) {
                // V comes first in each pair as NV21 requires. The pixel stride skips interleaved
                // neighbours, so both planar (stride 1) and interleaved (stride 2) planes are read
                // correctly.
                out[dstOffset++] = vBuffer.get(vRowOffset + col * vPixelStride)
                out[dstOffset++] = uBuffer.get(uRowOffset + col * uPixelStride)
            }
        }
    }
}
