/*
 * Declares the public player state and a narrower engine-reported state with no Reconnecting
 * value, plus a listener that receives engine states with an optional detail.
 */
package com.allerix.sellycloudsdk

/** Public player state. */
enum class SellyPlayerState { Idle, Connecting, Reconnecting, Playing, Paused, StoppedOrEnded, Failed }

/** State reported by the playback engines. */
enum class SCPlayerState {
    SCPlayerStateIdle,
    SCPlayerStateConnecting,
    SCPlayerStatePlaying,
    SCPlayerStatePaused,
    SCPlayerStateStoppedOrEnded,
    SCPlayerStateFailed
}

fun interface SCPlayerStateListener {
    fun onPlayerState(state: SCPlayerState, detail: String?)
}
