// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.encoder.input.sources.audio

import android.media.MediaRecorder

abstract class AudioSource

class MicrophoneSource(val audioSource: Int = MediaRecorder.AudioSource.DEFAULT) : AudioSource() {
    @Volatile private var muted = false
    fun mute() { muted = true }
    fun unMute() { muted = false }
    fun isMuted() = muted
}
