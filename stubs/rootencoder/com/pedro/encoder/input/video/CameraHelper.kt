// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.encoder.input.video

object CameraHelper {
    enum class Facing { BACK, FRONT }
}

class CameraOpenException(message: String) : RuntimeException(message)
