/*
 * Wraps a WebRTC I420 buffer as a SellyVideoFrame.I420Buffer. Width, height and strides are read
 * directly from the delegate, and retain and release are passed through, so the WebRTC buffer
 * keeps the only reference count.
 */
package com.allerix.sellycloudsdk

import java.nio.ByteBuffer
import org.webrtc.VideoFrame

private class WebRtcI420BufferAdapter(
    private val delegate: VideoFrame.I420Buffer
) : SellyVideoFrame.I420Buffer {

    override val width: Int
        get() = delegate.width

    override val height: Int
        get() = delegate.height

    /**
     * Each access calls fullSlice on the delegate's plane again, and nothing is cached in the
     * adapter.
     */
    override val dataY: ByteBuffer
        get() = delegate.dataY.fullSlice()

    override val dataU: ByteBuffer
        get() = delegate.dataU.fullSlice()

    override val dataV: ByteBuffer
        get() = delegate.dataV.fullSlice()

    override val strideY: Int
        get() = delegate.strideY

    override val strideU: Int
        get() = delegate.strideU

    override val strideV: Int
        get() = delegate.strideV

    /**
     * The adapter keeps no count of its own, so each retain here must be balanced by a release.
     */
    override fun retain() {
        delegate.retain()
    }

    override fun release() {
        delegate.release()
    }
}
