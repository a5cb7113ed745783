package com.allerix.sellycloudsdk.interactive

import org.webrtc.SessionDescription

/**
 * SDP 观察者辅助类：answer 创建成功后调整编解码器优先级并设置本地描述。
 */
internal class CreateAnswerObserver(
    private val client: InteractiveCallClient,
    private val holder: InteractiveCallClient.PeerHolder
) : InteractiveCallClient.SdpAdapter("createAnswer") {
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
