/*
 * Bridges SellyVideoFrame and WebRTC VideoFrame in both directions. Incoming WebRTC frames are
 * converted to I420 and wrapped by WebRtcI420BufferAdapter, which forwards pixel access and
 * reference counting to the WebRTC buffer. Outgoing frames are rewrapped as a JavaI420Buffer,
 * whose release callback drops the reference taken during conversion.
 */
package com.allerix.sellycloudsdk

import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

// 辅助类：WebRtc -> SellyVideoFrame
internal class WebRtcI420BufferAdapter(
    private val delegate: VideoFrame.I420Buffer,
) : SellyVideoFrame.I420Buffer {
    /**
     * Each access returns a new full-capacity view, so readers can move its position freely
     * without affecting the delegate or other readers.
     */
    override val dataY: ByteBuffer get() = delegate.dataY.fullSlice()
    override val dataU: ByteBuffer get() = delegate.dataU.fullSlice()
    override val dataV: ByteBuffer get() = delegate.dataV.fullSlice()
    override val width: Int get() = delegate.width
    override val height: Int get() = delegate.height

    override val strideU: Int get() = delegate.strideU
    override val strideV: Int get() = delegate.strideV
    override val strideY: Int get() = delegate.strideY

    override fun retain() {
        delegate.retain()
    }

    override fun release() {
        delegate.release()
    }
}

/**
 * WebRTC 适配器
 */
fun VideoFrame.toSellyVideoFrame(sourceId: String? = null): SellyVideoFrame? {
    // Any exception from toI420 yields null instead of propagating. The buffer it returns is
    // wrapped without an extra retain, so releasing the resulting frame releases it.
    val i420 = runCatching { buffer.toI420() }.getOrNull() ?: return null
    return i420.toSellyVideoFrame(
        rotation = rotation,
        timestampNs = timestampNs,
        sourceId = sourceId
    )
}

fun VideoFrame.I420Buffer.toSellyVideoFrame(
    rotation: Int,
    timestampNs: Long,
    sourceId: String? = null,
): SellyVideoFrame {
    // The receiver is wrapped as-is with no retain, so the returned frame takes over one reference
    // the caller already holds.
    return SellyVideoFrame(
        buffer = WebRtcI420BufferAdapter(this),
        rotation = rotation,
        timestampNs = timestampNs,
        sourceId = sourceId,
    )
}

fun SellyVideoFrame.toWebRtcVideoFrame(): VideoFrame {
    val i420 = this.buffer.toI420Buffer()
    // This reference keeps the planes alive while WebRTC uses them; the callback passed to wrap
    // drops it when the wrapped buffer is released.
    i420.retain()
    val javaBuffer = JavaI420Buffer.wrap(
        i420.width,
        i420.height,
        i420.dataY,
        i420.strideY,
        i420.dataU,
        i420.strideU,
        i420.dataV,
        i420.strideV,
        { i420.release() },
    )
    return VideoFrame(javaBuffer, this.rotation, this.timestampNs)
}
