package com.allerix.sellycloudsdk.interactive

/**
 * Engine events, posted to the main thread except the local user's own onRemoteVideoEnabled and
 * onRemoteAudioEnabled, which run on the thread calling enableLocalVideo/enableLocalAudio. Every
 * callback defaults to a no-op, so override only those needed.
 */
interface InteractiveRtcEngineEventHandler {
    fun onJoinChannelSuccess(channel: String, uid: String, elapsed: Int) {}

    fun onUserJoined(userId: String, elapsed: Int) {}

    /** reason 0 is a client leave, 1 a timeout or unknown reason. */
    fun onUserLeave(userId: String, reason: Int) {}

    /** reason is one of InteractiveRtcEngine.ConnectionReason. */
    fun onConnectionStateChanged(state: InteractiveConnectionState, reason: Int, userId: String?) {}

    fun onError(code: String, message: String) {}

    fun onLocalVideoStats(stats: InteractiveStreamStats) {}

    fun onRemoteVideoStats(stats: InteractiveStreamStats) {}

    /** Also reports the local user's own enableLocalVideo, with a null userId before a join. */
    fun onRemoteVideoEnabled(enabled: Boolean, userId: String?) {}

    /** Also reports the local user's own enableLocalAudio, with a null userId before a join. */
    fun onRemoteAudioEnabled(enabled: Boolean, userId: String?) {}

    fun onStreamStateChanged(userId: String, state: RemoteState, code: Int, message: String?) {}

    fun onMessageReceived(message: String, userId: String) {}

    fun onTokenWillExpire(token: String?, expiresAt: Long) {}

    fun onTokenExpired(token: String?, expiresAt: Long) {}

    fun onDuration(durationSeconds: Long) {}

    fun onLeaveChannel(durationSeconds: Int) {}
}
