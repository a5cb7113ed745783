package com.allerix.sellycloudsdk.interactive

import org.webrtc.SessionDescription

internal class CreateOfferObserver(
    private val client: InteractiveCallClient,
    private val holder: InteractiveCallClient.PeerHolder
) : InteractiveCallClient.SdpAdapter(client, "createOffer") {
    /**
     * A null offer is reported and nothing further happens, so the local description stays unset.
     */
    override fun onCreateSuccess(desc: SessionDescription?) {
        val localDesc = desc ?: run {
            client.notifyError("createOffer: SDP 为 null")
            return
        }
        // The offer is reordered for the current codec before it is applied. The observer gets
        // that same reordered SDP.
        val prioritized = client.prioritizeVideoCodec(localDesc, client.currentVideoCodec)
        holder.peerConnection.setLocalDescription(
            CreateOfferSetLocalObserver(client, holder, prioritized),
            prioritized
        )
    }
}

/**
 * Sends the offer to the peer once it is set as the local description, so the other side only
 * receives an SDP this side has applied. A failure to set it is reported by SdpAdapter.
 */
internal class CreateOfferSetLocalObserver(
    private val client: InteractiveCallClient,
    private val holder: InteractiveCallClient.PeerHolder,
    private val sdp: SessionDescription
) : InteractiveCallClient.SdpAdapter(client, "setLocalOffer") {
    override fun onSetSuccess() {
        super.onSetSuccess()
        client.signalingClient?.sendOffer(holder.peerId, sdp.description, sdp.type.canonicalForm())
    }
}
