/*
 * Guards process-wide WebRTC initialization with a synchronized check of a volatile flag, so
 * concurrent callers initialize it once, always with the application context.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import org.webrtc.PeerConnectionFactory

/**
 * Initializes WebRTC once per process.
 */
object WebRtcInitializer {
    @Volatile
    private var initialized = false

    @Synchronized
    fun ensureInitialized(context: Context) {
        if (initialized) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        initialized = true
    }
}
