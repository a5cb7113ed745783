package com.allerix.sellycloudsdk

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * After the local offer is set, this posts the SDP, applies the answer and turns the result into a
 * state. Every callback first checks sessionId so that results from a replaced or stopped session
 * are dropped.
 */
private class SetLocalDescriptionObserver(
    private val client: WhipClient,
    private val sessionId: Long,
    private val targetUrl: String,
    private val finalSdp: SessionDescription,
    private val pc: PeerConnection,
    private val allowTransientRetry: Boolean
) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {}
    override fun onSetSuccess() {
        if (!client.isPublishSessionValid(sessionId)) {
            return
        }
        SdkLog.d("WhipClient", "Set local description success")
        // The SDP exchange runs on IO. Validity is checked again because the session can end
        // before the coroutine starts.
        client.coroutineScope.launch(Dispatchers.IO) {
            if (!client.isPublishSessionValid(sessionId)) {
                return@launch
            }
            when (val sdpResult = client.sendSdp(targetUrl, finalSdp)) {
                is WhipClient.WhipSdpResult.Success -> {
                    // Checked again after the network call, because the session may have ended
                    // while it was in flight.
                    if (!client.isPublishSessionValid(sessionId)) {
                        return@launch
                    }
                    val answer =
                        SessionDescription(SessionDescription.Type.ANSWER, sdpResult.answerSdp)
                    pc.setRemoteDescription(object : SdpObserver {
                        override fun onCreateSuccess(sessionDescription: SessionDescription) {}
                        override fun onSetSuccess() {
                            if (!client.isPublishSessionValid(sessionId)) {
                                return
                            }
                            SdkLog.d("WhipClient", "WHIP session established")
                            client.logNegotiatedCodec()
                        }

                        override fun onCreateFailure(error: String) {
                            if (!client.isPublishSessionValid(sessionId)) {
                                return
                            }
                            Log.e("WhipClient", "Set remote create fail: $error")
                        }

                        override fun onSetFailure(error: String) {
                            if (!client.isPublishSessionValid(sessionId)) {
                                return
                            }
                            Log.e("WhipClient", "Set remote fail: $error")
                        }
                    }, answer)
                }

                is WhipClient.WhipSdpResult.TransientFailure -> {
                    val phase = if (allowTransientRetry) "pc_rebuild" else "initial_publish"
                    Log.w(
                        "WhipClient",
                        "Transient WHIP negotiation failure: ${sdpResult.detail}",
                        sdpResult.cause
                    )
                    // State is dispatched on Main. The session check is repeated there because it
                    // can change during the thread switch.
                    withContext(Dispatchers.Main) {
                        if (!client.isPublishSessionValid(sessionId)) {
                            return@withContext
                        }
                        client.dispatchState(
                            if (allowTransientRetry) LiveState.Reconnecting else LiveState.Failed,
                            sdpResult.detail,
                            client.reconnectExtras(phase)
                        )
                    }
                    // Only an initial publish gives up on a transient error. During a rebuild,
                    // isPublishing and the network listener stay in place while Reconnecting is
                    // reported.
                    if (!allowTransientRetry && client.isPublishSessionValid(sessionId)) {
                        client.isPublishing = false
                        client.unregisterNetworkListenerIfNeeded()
                    }
                }

                is WhipClient.WhipSdpResult.FatalFailure -> {
                    val phase = if (allowTransientRetry) "pc_rebuild" else "initial_publish"
                    Log.e(
                        "WhipClient",
                        "Fatal WHIP negotiation failure: ${sdpResult.detail}",
                        sdpResult.cause
                    )
                    withContext(Dispatchers.Main) {
                        if (!client.isPublishSessionValid(sessionId)) {
                            return@withContext
                        }
                        client.dispatchState(
                            LiveState.Failed,
                            sdpResult.detail,
                            client.reconnectExtras(phase)
                        )
                    }
                    // A fatal result ends publishing in both phases; the phase only changes the
                    // reported extras.
                    if (!client.isPublishSessionValid(sessionId)) {
                        return@launch
                    }
                    client.isPublishing = false
                    client.unregisterNetworkListenerIfNeeded()
                }
            }
        }
    }

    override fun onCreateFailure(error: String) {
        if (!client.isPublishSessionValid(sessionId)) {
            return
        }
        Log.e("WhipClient", "Set local create fail: $error")
    }

    override fun onSetFailure(error: String) {
        if (!client.isPublishSessionValid(sessionId)) {
            return
        }
        Log.e("WhipClient", "Set local fail: $error")
    }
}
