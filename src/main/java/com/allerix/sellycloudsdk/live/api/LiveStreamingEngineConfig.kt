package com.allerix.sellycloudsdk.live.api

import android.content.Context

/**
 * Configuration passed to every LiveStreaming engine instance.
 */
data class LiveStreamingEngineConfig(
    val context: Context,
    val bindTimeoutMs: Long = DEFAULT_BIND_TIMEOUT_MS,
    val reconnectPolicy: LiveReconnectPolicy = LiveReconnectPolicy(),
    val dispatchers: LiveStreamingDispatchers = LiveStreamingDispatchers()
) {
    /**
     * Used when bindTimeoutMs is not given: 5_000L ms, which is five seconds.
     */
    companion object {
        /**
         * Default bind timeout in milliseconds.
         */
        const val DEFAULT_BIND_TIMEOUT_MS: Long = 5_000L
    }
}
