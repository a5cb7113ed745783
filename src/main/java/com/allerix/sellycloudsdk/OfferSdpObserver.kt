/*
 * Receives the result of createOffer on the PeerConnection. For a still-valid session, it passes
 * the offer to setLocalDescription with a LocalSdpObserver that carries the same session id, URL,
 * config and offer, and the WHEP exchange continues there. Each callback first checks
 * whepClient.isSessionValid, so a replaced session's callbacks are ignored.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SDP Observer 用于创建 Offer
 *
 * 创建成功后设置本地描述（Offer）
 */
internal class OfferSdpObserver(
    private val sessionId: Long,
    private val config: WhepConfig,
    private val pc: PeerConnection,
    private val whepClient: WhepClient,
    private val targetUrl: String
) : SdpObserver {

    /**
     * sdp may be null; it is passed unchanged both to setLocalDescription and to LocalSdpObserver,
     * which later sends it.
     */
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // ✓ 检查会话是否有效
        if (!whepClient.isSessionValid(sessionId)) {
            Log.w("WhepClient", "Session $sessionId expired, ignoring createOffer callback")
            return
        }

        SdkLog.d("WhepClient", "Create offer success for WHEP [session=$sessionId]")
        if (config.verboseSdpLog) {
            SdkLog.d("WhepClient", "SDP offer: ${sdp?.description}")
        }
        // 设置本地描述
        pc.setLocalDescription(
            LocalSdpObserver(sessionId, whepClient, targetUrl, sdp, config, pc),
            sdp
        )
    }

    /**
     * Offer creation reports only through the create callbacks, so nothing is done here.
     */
    override fun onSetSuccess() {}

    override fun onCreateFailure(error: String?) {
        // ✓ 检查会话是否有效
        if (!whepClient.isSessionValid(sessionId)) {
            return
        }
        Log.e("WhepClient", "Create offer failure for WHEP: $error")
        whepClient.dispatchState(SCPlayerState.SCPlayerStateFailed, "CreateOffer: $error")
        whepClient.cleanup()
    }

    /**
     * This callback only logs; it neither changes the player state nor calls cleanup.
     */
    override fun onSetFailure(error: String?) {
        // ✓ 检查会话是否有效
        if (!whepClient.isSessionValid(sessionId)) {
            return
        }
        Log.e("WhepClient", "Create offer set failure: $error")
    }
}
