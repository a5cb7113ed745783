/*
 * Wraps three caller-supplied Y, U and V ByteBuffer planes and their strides as a
 * reference-counted I420 frame buffer. The count starts at one, retain and release change it
 * atomically, and the optional callback runs when release brings the count to zero.
 */
package com.allerix.sellycloudsdk

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

internal class ByteBufferI420Buffer(
    override val width: Int,
    override val height: Int,
    private val yPlane: ByteBuffer,
    private val uPlane: ByteBuffer,
    private val vPlane: ByteBuffer,
    override val strideY: Int,
    override val strideU: Int,
    override val strideV: Int,
    private val releaseCallback: (() -> Unit)? = null,
) : SellyVideoFrame.I420Buffer {

    override val dataY: ByteBuffer get() = yPlane.fullSlice()
    override val dataU: ByteBuffer get() = uPlane.fullSlice()
    override val dataV: ByteBuffer get() = vPlane.fullSlice()

    private val refCount = AtomicInteger(1)

    override fun retain() {
        val newValue = refCount.incrementAndGet()
        // A result of 1 or less means the count was already zero or below, so the buffer had been
        // fully released before this call.
        if (newValue <= 1) {
            throw IllegalStateException("I420Buffer retain after release")
        }
    }

    override fun release() {
        val newValue = refCount.decrementAndGet()
        if (newValue < 0) {
            throw IllegalStateException("I420Buffer released too many times")
        }
        if (newValue == 0) {
            releaseCallback?.invoke()
        }
    }
}
