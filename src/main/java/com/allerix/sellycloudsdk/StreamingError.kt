/*
 * Streaming failures form a closed set of variants, so a `when` over StreamingError needs no else
 * branch.
 */
package com.allerix.sellycloudsdk

/**
 * Each subclass overrides message, so the equality and toString of the data class include it.
 */
sealed class StreamingError(open val message: String) {
    data class ConnectionError(override val message: String) : StreamingError(message)
    data class AuthenticationError(override val message: String) : StreamingError(message)
    data class CameraError(override val message: String) : StreamingError(message)
    data class UnknownError(override val message: String) : StreamingError(message)
}
