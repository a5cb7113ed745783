/*
 * Lists the streaming lifecycle states that are passed to StreamingListener.onStateUpdate.
 */
package com.allerix.sellycloudsdk

enum class StreamingState {
    IDLE,
    CONNECTING,
    STREAMING,
    RECONNECTING,
    STOPPED,
    FAILED,
}
