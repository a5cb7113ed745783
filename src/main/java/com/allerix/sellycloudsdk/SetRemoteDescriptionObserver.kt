/*
 * Reacts to the result of setting the remote SDP for one session. Success starts stats collection,
 * and a failure moves the player to SCPlayerStateFailed with a reason that names the failing step.
 * The success and failure callbacks do nothing once client.isSessionValid reports that the session
 * is no longer current.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SDP Observer for setRemoteDescription operation
 */
class SetRemoteDescriptionObserver(
    private val sessionId: Long,
    private val client: WhepClient
) : SdpObserver {
    
    override fun onCreateSuccess(sessionDescription: SessionDescription) {
    }
    
    override fun onSetSuccess() {
        // Check session validity
        if (!client.isSessionValid(sessionId)) {
            // Unlike the failure handlers, which return silently, a stale success is logged as a
            // warning that names the session.
            Log.w("WhepClient", "Session $sessionId expired, ignoring setRemoteDescription callback")
            return
        }

        SdkLog.d("WhepClient", "WHEP session established successfully [session=$sessionId]")
        client.startStatsCollection()
    }
    
    override fun onCreateFailure(error: String) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        Log.e("WhepClient", "Set remote description create failure: $error")
        client.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetRemoteDescription-Create: $error")
    }
    
    override fun onSetFailure(error: String?) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        Log.e("WhepClient", "Set remote description failure: $error")
        // The reason prefix tells create failures from set failures, for example
        // "SetRemoteDescription-Set: <error>"; a null error shows up as "null" in the text.
        client.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetRemoteDescription-Set: $error")
    }
}
