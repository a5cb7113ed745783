/*
 * Runs two org.webrtc peer connections through an offer/answer exchange for tests. await turns
 * each SdpObserver callback into a CompletableFuture and blocks the calling thread until it
 * completes. negotiate therefore runs its six SDP steps strictly one after another.
 */
package com.allerix.sellycloudsdk

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Test helpers that drive the stand-in WebRTC engine directly. */
object RtcTestPeers {
    /**
     * Ignores every callback, ICE candidates included, so peers built with this observer never
     * receive candidates through it.
     */
    val peer = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit
        override fun onIceCandidate(candidate: IceCandidate?) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(dataChannel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /**
     * Create calls complete with their description and set calls complete with null. Either
     * failure comes out of get as an ExecutionException wrapping IllegalStateException, and a
     * missing callback ends in TimeoutException after five seconds.
     */
    private fun await(block: (SdpObserver) -> Unit): SessionDescription? {
        val result = CompletableFuture<SessionDescription?>()
        block(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) { result.complete(sdp) }
            override fun onSetSuccess() { result.complete(null) }
            override fun onCreateFailure(error: String?) { result.completeExceptionally(IllegalStateException(error)) }
            override fun onSetFailure(error: String?) { result.completeExceptionally(IllegalStateException(error)) }
        })
        return result.get(5, TimeUnit.SECONDS)
    }

    /** Offer from [a], answer from [b]: both end connected. */
    fun negotiate(a: PeerConnection, b: PeerConnection) {
        // The !! makes a success callback that carries a null description fail here.
        val offer = await { a.createOffer(it, MediaConstraints()) }!!
        await { a.setLocalDescription(it, offer) }
        // b must hold the remote offer before it can create the answer on the next line.
        await { b.setRemoteDescription(it, offer) }
        val answer = await { b.createAnswer(it, MediaConstraints()) }!!
        await { b.setLocalDescription(it, answer) }
        await { a.setRemoteDescription(it, answer) }
    }
}
