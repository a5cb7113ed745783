// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.encoder

/** One raw frame: [buffer] in [format] (an android.graphics.ImageFormat value). */
class Frame(
    val buffer: ByteArray,
    val orientation: Int,
    val isFlip: Boolean,
    val format: Int,
    val timeStamp: Long,
)
