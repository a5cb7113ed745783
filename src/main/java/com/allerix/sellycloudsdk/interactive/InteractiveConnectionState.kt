package com.allerix.sellycloudsdk.interactive

/**
 * Connection state of the call, reported through onConnectionStateChanged.
 */
enum class InteractiveConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Reconnecting,
    Failed,
}
