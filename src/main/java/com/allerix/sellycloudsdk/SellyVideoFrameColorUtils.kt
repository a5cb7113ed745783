/*
 * Converts video frames between CPU pixel layouts: I420 (planar YUV 4:2:0) and top-down RGBA with
 * four bytes per pixel. ensureFormat uses matchesFormat to see whether a frame already fits. If
 * not, it goes through toI420Buffer or toRgbaBuffer, which allocate a new buffer and fill it with
 * fillI420FromRgbaTopDown or fillRgbaTopDownFromI420. The RGBA-to-I420 path tries the native
 * YuvHelper conversion first and falls back to a Kotlin loop; both Kotlin directions use integer
 * BT.601 limited-range coefficients. The row-copy helpers move RGBA rows between buffers with
 * different strides, optionally flipping the vertical order, and leave both buffers at position
 * zero with limit at capacity.
 */
package com.allerix.sellycloudsdk

import java.nio.ByteBuffer

import org.webrtc.YuvHelper

internal fun SellyVideoFrame.matchesFormat(format: VideoProcessFormat): Boolean =
    when (format) {
        // A texture frame never counts as matching, so ensureFormat with TEXTURE_2D always reaches
        // the throw below.
        VideoProcessFormat.TEXTURE_2D -> false
        VideoProcessFormat.I420 -> buffer is SellyVideoFrame.I420Buffer
        VideoProcessFormat.RGBA -> buffer is SellyVideoFrame.RgbaBuffer
    }

internal fun SellyVideoFrame.ensureFormat(format: VideoProcessFormat): SellyVideoFrame =
    when {
        // Returns the same instance, with no copy, when the buffer type already fits; callers get
        // a fresh buffer only when a conversion happened.
        matchesFormat(format) -> this
        else -> {
            val convertedBuffer = when (format) {
                VideoProcessFormat.I420 -> buffer.toI420Buffer()
                VideoProcessFormat.RGBA -> buffer.toRgbaBuffer()
                VideoProcessFormat.TEXTURE_2D -> throw IllegalStateException("TEXTURE_2D is not a CPU frame format")
            }
            // Only the buffer changes; rotation, timestamp and source id carry over unchanged.
            SellyVideoFrame(
                buffer = convertedBuffer,
                rotation = rotation,
                timestampNs = timestampNs,
                sourceId = sourceId
            )
        }
    }

/**
 * Returns the receiver itself when it is already I420, otherwise a newly allocated converted
 * buffer; any other Buffer subtype throws.
 */
internal fun SellyVideoFrame.Buffer.toI420Buffer(): SellyVideoFrame.I420Buffer =
    when (this) {
        is SellyVideoFrame.I420Buffer -> this
        is SellyVideoFrame.RgbaBuffer -> rgbaTopDownToI420(this)
        else -> throw IllegalStateException("Unsupported CPU buffer type: ${javaClass.name}")
    }

internal fun SellyVideoFrame.Buffer.toRgbaBuffer(): SellyVideoFrame.RgbaBuffer =
    when (this) {
        is SellyVideoFrame.RgbaBuffer -> this
        is SellyVideoFrame.I420Buffer -> i420ToRgbaTopDown(this)
        else -> throw IllegalStateException("Unsupported CPU buffer type: ${javaClass.name}")
    }

/**
 * Copies width*4 bytes of each row through one reusable row array, so source and destination
 * strides may differ; destination bytes past width*4 in each row are left untouched. Each buffer
 * needs at least (height-1)*stride + width*4 bytes, or the relative get/put throws.
 */
internal fun copyRgbaTopDown(
    src: ByteBuffer,
    srcStride: Int,
    dst: ByteBuffer,
    dstStride: Int,
    width: Int,
    height: Int
) {
    val rowBytes = width * 4
    val row = ByteArray(rowBytes)
    for (y in 0 until height) {
        src.position(y * srcStride)
        src.get(row, 0, rowBytes)
        dst.position(y * dstStride)
        dst.put(row, 0, rowBytes)
    }
    // Resets both buffers to position 0 and limit capacity, whatever limits they had on entry.
    src.position(0)
    src.limit(src.capacity())
    dst.position(0)
    dst.limit(dst.capacity())
}

internal fun copyRgbaBottomUpToTopDown(
    src: ByteBuffer,
    srcStride: Int,
    dst: ByteBuffer,
    dstStride: Int,
    width: Int,
    height: Int
) {
    val rowBytes = width * 4
    val row = ByteArray(rowBytes)
    for (y in 0 until height) {
        // Reads source rows in reverse: for height 3, destination rows 0, 1, 2 take source rows 2,
        // 1, 0.
        val srcRow = height - 1 - y
        src.position(srcRow * srcStride)
        src.get(row, 0, rowBytes)
        dst.position(y * dstStride)
        dst.put(row, 0, rowBytes)
    }
    src.position(0)
    src.limit(src.capacity())
    dst.position(0)
    dst.limit(dst.capacity())
}

internal fun copyRgbaTopDownToBottomUp(
    src: ByteBuffer,
    srcStride: Int,
    dst: ByteBuffer,
    dstStride: Int,
    width: Int,
    height: Int
) {
    val rowBytes = width * 4
    val row = ByteArray(rowBytes)
    for (y in 0 until height) {
        src.position(y * srcStride)
        src.get(row, 0, rowBytes)
        // Writes destination rows in reverse, the mirror of copyRgbaBottomUpToTopDown.
        val dstRow = height - 1 - y
        dst.position(dstRow * dstStride)
        dst.put(row, 0, rowBytes)
    }
    src.position(0)
    src.limit(src.capacity())
    dst.position(0)
    dst.limit(dst.capacity())
}

internal fun rgbaTopDownToI420(rgba: SellyVideoFrame.RgbaBuffer): SellyVideoFrame.I420Buffer {
    val width = rgba.width
    val height = rgba.height
    val dst = SellyVideoFrame.allocateI420Buffer(width, height)

    fillI420FromRgbaTopDown(
        rgba = rgba.data,
        rgbaStride = rgba.stride,
        dstY = dst.dataY,
        strideY = dst.strideY,
        dstU = dst.dataU,
        strideU = dst.strideU,
        dstV = dst.dataV,
        strideV = dst.strideV,
        width = width,
        height = height
    )

    return dst
}

internal fun i420ToRgbaTopDown(i420: SellyVideoFrame.I420Buffer): SellyVideoFrame.RgbaBuffer {
    // The RGBA stride comes from the allocated buffer, and the fill writes whole stride-wide rows,
    // so the buffer must hold height*stride bytes.
    val dst = SellyVideoFrame.allocateRgbaBuffer(i420.width, i420.height)
    fillRgbaTopDownFromI420(
        i420 = i420,
        rgba = dst.data,
        rgbaStride = dst.stride,
        width = i420.width,
        height = i420.height
    )
    return dst
}

internal fun fillI420FromRgbaTopDown(
    rgba: ByteBuffer,
    rgbaStride: Int,
    dstY: ByteBuffer,
    strideY: Int,
    dstU: ByteBuffer,
    strideU: Int,
    dstV: ByteBuffer,
    strideV: Int,
    width: Int,
    height: Int
) {
    // Both the native call and the fallback work on these slices rather than on the caller's
    // buffers.
    val rgbaInput = rgba.fullSlice()
    val yOutput = dstY.fullSlice()
    val uOutput = dstU.fullSlice()
    val vOutput = dstV.fullSlice()

    // Catching Throwable also covers linkage errors when the native library is absent. The
    // fallback rewrites every Y, U and V sample inside width and height, so any partial native
    // output is overwritten.
    try {
        // In libyuv's ABGR layout the bytes run R, G, B, A in memory, the same order the fallback
        // reads; alpha is dropped.
        YuvHelper.ABGRToI420(
            rgbaInput,
            rgbaStride,
            yOutput,
            strideY,
            uOutput,
            strideU,
            vOutput,
            strideV,
            width,
            height
        )
    } catch (t: Throwable) {
        // Native conversion unavailable or failed; convert in Kotlin instead.
        fillI420FromRgbaTopDownFallback(
            rgba = rgbaInput,
            rgbaStride = rgbaStride,
            dstY = yOutput,
            strideY = strideY,
            dstU = uOutput,
            strideU = strideU,
            dstV = vOutput,
            strideV = strideV,
            width = width,
            height = height
        )
    }
}

/**
 * Uses absolute get/put only, so the buffers' positions and limits are unchanged.
 */
private fun fillI420FromRgbaTopDownFallback(
    rgba: ByteBuffer,
    rgbaStride: Int,
    dstY: ByteBuffer,
    strideY: Int,
    dstU: ByteBuffer,
    strideU: Int,
    dstV: ByteBuffer,
    strideV: Int,
    width: Int,
    height: Int
) {
    for (y in 0 until height) {
        val rgbaRowStart = y * rgbaStride
        val dstYRowStart = y * strideY
        for (x in 0 until width) {
            val px = rgbaRowStart + x * 4
            val r = rgba.get(px).toInt() and 0xFF
            val g = rgba.get(px + 1).toInt() and 0xFF
            val b = rgba.get(px + 2).toInt() and 0xFF
            dstY.put(dstYRowStart + x, rgbToY(r, g, b))
        }
    }

    // Rounds up so odd sizes still get a chroma sample for the last column or row: width 5 gives
    // uvWidth 3.
    val uvWidth = (width + 1) / 2
    val uvHeight = (height + 1) / 2
    for (uvY in 0 until uvHeight) {
        val srcY = uvY * 2
        val dstURow = uvY * strideU
        val dstVRow = uvY * strideV
        for (uvX in 0 until uvWidth) {
            val srcX = uvX * 2

            var accR = 0
            var accG = 0
            var accB = 0
            var count = 0

            for (dy in 0 until 2) {
                val sy = srcY + dy
                // Skips pixels past the edge, so edge blocks average fewer pixels. For width 5 the
                // last column block covers only x = 4, giving count 2, or 1 in the bottom-right
                // corner when height is odd too.
                if (sy >= height) continue
                val base = sy * rgbaStride
                for (dx in 0 until 2) {
                    val sx = srcX + dx
                    if (sx >= width) continue
                    val px = base + sx * 4
                    accR += rgba.get(px).toInt() and 0xFF
                    accG += rgba.get(px + 1).toInt() and 0xFF
                    accB += rgba.get(px + 2).toInt() and 0xFF
                    count += 1
                }
            }

            // Integer division truncates the average: red values 10, 11, 11, 11 give 43 / 4 = 10.
            val r = if (count > 0) accR / count else 0
            val g = if (count > 0) accG / count else 0
            val b = if (count > 0) accB / count else 0

            dstU.put(dstURow + uvX, rgbToU(r, g, b))
            dstV.put(dstVRow + uvX, rgbToV(r, g, b))
        }
    }
}

internal fun fillRgbaTopDownFromI420(
    i420: SellyVideoFrame.I420Buffer,
    rgba: ByteBuffer,
    rgbaStride: Int,
    width: Int,
    height: Int
) {
    // clear() sets position 0 and limit to capacity, so a stale limit cannot block the row writes
    // below.
    rgba.clear()

    val srcY = i420.dataY
    val srcU = i420.dataU
    val srcV = i420.dataV
    val strideY = i420.strideY
    val strideU = i420.strideU
    val strideV = i420.strideV

    // One stride-length array is written per row; bytes past width*4 are never set, so row padding
    // in the destination is written as zeros.
    val rowBuf = ByteArray(rgbaStride)
    for (y in 0 until height) {
        val dstRow = y * rgbaStride
        val srcYRow = y * strideY
        // Each U and V sample serves a 2x2 pixel block, hence y / 2 here and x / 2 below.
        val uvY = y / 2
        val srcURow = uvY * strideU
        val srcVRow = uvY * strideV

        for (x in 0 until width) {
            val yy = (srcY.get(srcYRow + x).toInt() and 0xFF) - 16
            val uu = (srcU.get(srcURow + x / 2).toInt() and 0xFF) - 128
            val vv = (srcV.get(srcVRow + x / 2).toInt() and 0xFF) - 128

            // Integer BT.601 limited-range inverse with 8 fractional bits. For Y 235 and U = V =
            // 128, yy is 219 and (298*219 + 128) shr 8 = 255, giving white.
            var r = (298 * yy + 409 * vv + 128) shr 8
            var g = (298 * yy - 100 * uu - 208 * vv + 128) shr 8
            var b = (298 * yy + 516 * uu + 128) shr 8

            // Some YUV combinations fall outside 0..255 after conversion, so each channel is
            // clamped.
            r = r.coerceIn(0, 255)
            g = g.coerceIn(0, 255)
            b = b.coerceIn(0, 255)

            val dstPx = x * 4
            rowBuf[dstPx] = r.toByte()
            rowBuf[dstPx + 1] = g.toByte()
            rowBuf[dstPx + 2] = b.toByte()
            // Alpha is always written as opaque.
            rowBuf[dstPx + 3] = 0xFF.toByte()
        }

        rgba.position(dstRow)
        rgba.put(rowBuf, 0, rgbaStride)
    }

    // Leaves the buffer at position 0 with full limit, like the copy helpers.
    rgba.position(0)
    rgba.limit(rgba.capacity())
}

private fun rgbToY(r: Int, g: Int, b: Int): Byte {
    // Limited-range luma: black gives (128 shr 8) + 16 = 16, and white gives ((220*255 + 128) shr
    // 8) + 16 = 235. The clamp keeps results within that range.
    val y = (((66 * r) + (129 * g) + (25 * b) + 128) shr 8) + 16
    return y.coerceIn(16, 235).toByte()
}

private fun rgbToU(r: Int, g: Int, b: Int): Byte {
    // For grey input the coefficients sum to zero, so U is (128 shr 8) + 128 = 128; chroma is
    // clamped to 16..240.
    val u = (((-38 * r) - (74 * g) + (112 * b) + 128) shr 8) + 128
    return u.coerceIn(16, 240).toByte()
}

private fun rgbToV(r: Int, g: Int, b: Int): Byte {
    // Coefficients also sum to zero here, so grey input yields the same neutral 128 as rgbToU.
    val v = (((112 * r) - (94 * g) - (18 * b) + 128) shr 8) + 128
    return v.coerceIn(16, 240).toByte()
}
