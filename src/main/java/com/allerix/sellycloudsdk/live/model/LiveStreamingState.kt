/*
 * Mirrors LiveState by name; from throws IllegalArgumentException for a LiveState value with no
 * match here.
 */
package com.allerix.sellycloudsdk.live.model

import com.allerix.sellycloudsdk.LiveState

enum class LiveStreamingState {
    Idle, Connecting, Publishing, Reconnecting, Stopped, Failed;

    companion object {
        fun from(state: LiveState): LiveStreamingState = valueOf(state.name)
    }
}
