// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}

enum class VideoCodec { H264, H265, AV1 }

enum class AudioCodec { G711, AAC, OPUS }
