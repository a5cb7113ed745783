package com.allerix.sellycloudsdk.interactive

/**
 * Media state of one user's stream, reported through onStreamStateChanged.
 */
enum class RemoteState {
    CONNECTED,
    RECONNECTING,
    LOST,
}
