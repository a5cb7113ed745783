/*
 * Single-method hook that takes a Frame and returns a Frame or null.
 */
package com.pedro.encoder.input.video

import com.pedro.encoder.Frame

fun interface RawFrameProcessor {
    fun process(frame: Frame): Frame?
}
