/*
 * Wraps a single caller-supplied RGBA ByteBuffer and its stride as a reference-counted frame
 * buffer. It counts the same way as the I420 wrapper: it starts at one, retain and release are
 * atomic, and the callback runs at zero.
 */
package com.allerix.sellycloudsdk

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

internal class ByteBufferRgbaBuffer(
    override val width: Int,
    override val height: Int,
    private val rgbaPlane: ByteBuffer,
    override val stride: Int,
    private val releaseCallback: (() -> Unit)? = null,
) : SellyVideoFrame.RgbaBuffer {

    override val data: ByteBuffer get() = rgbaPlane.fullSlice()

    private val refCount = AtomicInteger(1)

    override fun retain() {
        val newValue = refCount.incrementAndGet()
        if (newValue <= 1) {
            throw IllegalStateException("RgbaBuffer retain after release")
        }
    }

    override fun release() {
        val newValue = refCount.decrementAndGet()
        // A count below zero means release was called more times than retain plus the initial
        // reference.
        if (newValue < 0) {
            throw IllegalStateException("RgbaBuffer released too many times")
        }
        if (newValue == 0) {
            releaseCallback?.invoke()
        }
    }
}
