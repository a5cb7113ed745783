package com.allerix.sellycloudsdk

/**
 * Every callback has an empty default body, so implementers override only the events they need.
 * Callbacks arrive on the main thread.
 */
interface SellyLiveVideoPlayerDelegate {
    fun playbackStateChanged(state: SellyPlayerState) {}
    fun onError(error: SellyLiveError) {}
    /** [active] is true while the player is reconnecting; [detail] says why it changed. */
    fun onReconnectStateChanged(active: Boolean, detail: String?) {}
    fun onFirstVideoFrameRendered() {}
    fun onFirstAudioFrameRendered() {}
    fun onLatencyChasingUpdate(update: LatencyChasingUpdate) {}
    /** Chasing cannot catch up with [latencyMs]; the stream should be played again. */
    fun onLatencyChasingReloadRequired(latencyMs: Long) {}
}
