package com.allerix.sellycloudsdk

/**
 * Every callback has an empty default body, so implementers override only the events they need.
 * Callbacks arrive on the main thread.
 */
interface SellyVodPlayerDelegate {
    fun playbackStateChanged(state: SellyPlayerState) {}
    fun onPrepared(durationMs: Long) {}
    fun onFirstVideoFrameRendered() {}
    fun onFirstAudioFrameRendered() {}
    fun onSeekComplete() {}
    fun onCompletion() {}
    /** [percent] of the media buffered, 0..100. */
    fun onBufferingUpdate(percent: Int) {}
    fun onVideoSizeChanged(width: Int, height: Int) {}
    fun onError(error: SellyLiveError) {}
}
