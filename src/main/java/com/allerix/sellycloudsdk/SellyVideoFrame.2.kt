package com.allerix.sellycloudsdk

/**
 * The result shares content with the receiver; the receiver's position and limit stay untouched.
 */
internal fun java.nio.ByteBuffer.fullSlice(): java.nio.ByteBuffer {
    // `slice()` respects the current position/limit. Callers may keep limits modified.
    // Normalize to a full-capacity view first.
    val d = duplicate()
    d.position(0)
    d.limit(d.capacity())
    return d.slice()
}
