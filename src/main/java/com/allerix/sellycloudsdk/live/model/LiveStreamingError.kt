/*
 * Defines the closed set of live-streaming errors; each subclass fixes a stable string code next
 * to a message and an optional cause.
 */
package com.allerix.sellycloudsdk.live.model

sealed class LiveStreamingError(
    val code: String,
    val message: String,
    val cause: Throwable? = null
) {
    class InitializationFailed(message: String, cause: Throwable? = null) :
        LiveStreamingError("initialization_failed", message, cause)

    class InvalidState(message: String) : LiveStreamingError("invalid_state", message)

    /** bindService refused, or no connection came within the bind timeout. */
    class ServiceBindFailed(message: String) : LiveStreamingError("service_bind_failed", message)
}
