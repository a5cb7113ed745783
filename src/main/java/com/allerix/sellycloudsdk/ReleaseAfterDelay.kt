/*
 * Suspends for 100 ms, then disposes the given PeerConnectionFactory, releases the
 * AudioDeviceModule and then the EglBase, skipping any that are null.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule

/**
 * Releases the factory, audio module and EglBase after a short delay
 */
internal suspend fun WhepClient.releaseAfterDelay(
    factoryToDispose: PeerConnectionFactory?,
    audioModuleToRelease: AudioDeviceModule?,
    eglBaseToRelease: EglBase?
) {
    // Any exception ends the remaining steps: if dispose() throws, the audio module and EglBase
    // are not released and the error is only logged.
    try {
        delay(100)
        factoryToDispose?.dispose()
        SdkLog.d("WhepClient", "PeerConnectionFactory disposed")

        audioModuleToRelease?.release()
        SdkLog.d("WhepClient", "AudioDeviceModule released")
        
        eglBaseToRelease?.release()
        SdkLog.d("WhepClient", "Local EglBase released")
    } catch (e: Exception) {
        Log.e("WhepClient", "Error in delayed cleanup", e)
    }
}
