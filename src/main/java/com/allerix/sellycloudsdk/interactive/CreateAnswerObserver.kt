package com.allerix.sellycloudsdk.interactive

import org.webrtc.SessionDescription

/**
 * SDP 观察者辅助类：answer 创建成功后调整编解码器优先级并设置本地描述。
 */
internal class CreateAnswerObserver(
    private val client: InteractiveCallClient,
    private val holder: InteractiveCallClient.PeerHolder
) : InteractiveCallClient.SdpAdapter(client, "createAnswer") {
    /**
     * A null SDP is reported through notifyError and the flow stops here, so no local description
     * is set.
     */
    override fun onCreateSuccess(desc: SessionDescription?) {
        val localDesc = desc ?: run {
            client.notifyError("createAnswer: SDP 为 null")
            return
        }
        // Codec priority is applied before setLocalDescription. The observer gets the same
        // prioritized SDP, so it sees exactly what was applied.
        val prioritized = client.prioritizeVideoCodec(localDesc, client.currentVideoCodec)
        holder.peerConnection.setLocalDescription(
            CreateAnswerSetLocalObserver(client, holder, prioritized),
            prioritized
        )
    }
}

/**
 * Sends the answer to the peer once it is set as the local description, so the other side only
 * receives an SDP this side has applied. A failure to set it is reported by SdpAdapter.
 */
internal class CreateAnswerSetLocalObserver(
    private val client: InteractiveCallClient,
    private val holder: InteractiveCallClient.PeerHolder,
    private val sdp: SessionDescription
) : InteractiveCallClient.SdpAdapter(client, "setLocalAnswer") {
    override fun onSetSuccess() {
        super.onSetSuccess()
        client.signalingClient?.sendAnswer(holder.peerId, sdp.description, sdp.type.canonicalForm())
    }
}
