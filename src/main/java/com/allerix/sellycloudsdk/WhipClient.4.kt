package com.allerix.sellycloudsdk

import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpCapabilities
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SellyXorFrameCrypto
import org.webrtc.VideoTrack

class WhipClient(private val streamConfig: StreamConfig) {

    private var peerConnectionFactory: PeerConnectionFactory? = null

    @Volatile
    private var overridePublishUrl: String? = null

    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null

    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null

    private var xorVideoCrypto: SellyXorFrameCrypto? = null
    private var xorAudioCrypto: SellyXorFrameCrypto? = null

    @Volatile
    internal var isPublishing: Boolean = false

    @Volatile
    private var userInitiatedStop: Boolean = false

    @Volatile
    private var lastPeerConnectionState: PeerConnection.PeerConnectionState? = null

    fun publishWithUrl(url: String) {
        overridePublishUrl = url
        publish()
    }

    private fun createPeerConnectionObserverAware(): PeerConnection? {
        val factory = peerConnectionFactory ?: return null
        val iceServers: List<PeerConnection.IceServer> = emptyList()
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            enableCpuOveruseDetection = false
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            bundlePolicy = PeerConnection.BundlePolicy.BALANCED
        }
        return factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) { SdkLog.d(TAG, "Signaling: $state") }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidate(candidate: IceCandidate) { SdkLog.d(TAG, "ICE candidate: $candidate") }
            override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(dataChannel: DataChannel) {}
            override fun onRenegotiationNeeded() { SdkLog.d(TAG, "Renegotiation needed") }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                SdkLog.d(TAG, "PC State: $newState")
                lastPeerConnectionState = newState
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        cancelDisconnectedRecovery()
                        cancelIceRestartLoop()
                        resetIceRestartState(clearDeadline = true)
                        if (isPublishing) dispatchState(LiveState.Publishing, extras = mapOf("protocol" to "whip"))
                        startStatsCollection()
                    }
                    PeerConnection.PeerConnectionState.FAILED -> {
                        cancelDisconnectedRecovery()
                        if (!userInitiatedStop && isPublishing) {
                            startIceRestartLoop()
                        }
                    }
                    PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        if (isPublishing) {
                            markRecoveryWindowStarted()
                            dispatchState(
                                LiveState.Reconnecting,
                                "ice disconnected",
                                reconnectExtras("ice_disconnected")
                            )
                        }
                        stopStatsCollection()
                        if (!userInitiatedStop && isPublishing) {
                            scheduleDisconnectedRecovery()
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    private fun attachTracksAndConfigure(pc: PeerConnection) {
        SdkLog.d(TAG, "Adding tracks to PeerConnection - videoTrack: $videoTrack, audioTrack: $audioTrack")

        // 只有开启 simulcast 且有配置时才设置 encodings
        val simulcastEncodingsForUse: List<RtpParameters.Encoding>? = if (enableSimulcastForTest) {
            buildSimulcastEncodings(getConfig()).takeIf { it.isNotEmpty() }
        } else null

        // 添加视频轨道（有 simulcast encodings 时一并传入）
        var videoTransceiver = videoTrack?.let { track ->
            if (enableSimulcastForTest && simulcastEncodingsForUse != null) {
                SdkLog.d(TAG, "Adding video track with simulcast encodings: ${simulcastEncodingsForUse.size}")
                pc.addTransceiver(
                    track,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        listOf("ARDAMSv0"),
                        simulcastEncodingsForUse
                    )
                )
            } else {
                pc.addTransceiver(
                    track,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        listOf("ARDAMSv0")
                    )
                )
            }
        }
        applyH264BaselineCodecPreference(videoTransceiver)
        var assignedVideoSender: RtpSender? = videoTransceiver?.sender

        // 添加音频轨道
        var assignedAudioSender: RtpSender? = audioTrack?.let { pc.addTrack(it) }

        videoSender = assignedVideoSender
        audioSender = assignedAudioSender
        applyXorFrameCrypto(assignedVideoSender, assignedAudioSender)

        SdkLog.d(TAG, "Tracks added - videoSender: $assignedVideoSender, audioSender: $assignedAudioSender")

        // 记录视频轨道状态
        videoTrack?.let { track ->
            SdkLog.d(TAG, "Video track state - id: ${track.id()}, enabled: ${track.enabled()}, kind: ${track.kind()}")
        }

        applyVideoSenderState()
        applyAudioSenderState()
        applyPreviewTransform()

        // 设置编码参数
        if (enableSimulcastForTest && simulcastEncodingsForUse != null) {
            applySimulcastSenderParameters(assignedVideoSender, simulcastEncodingsForUse)
        } else {
            try {
                if (assignedVideoSender != null) {
                    configureSingleEncoding(assignedVideoSender, getConfig())
                } else {
                    android.util.Log.e("WhipClient", "videoSender is null, cannot configure encoding parameters!")
                }
            } catch (e: Exception) {
                android.util.Log.w("WhipClient", "Set encoding params failed", e)
            }
        }
    }

    // Simulcast 测试开关
    internal var enableSimulcastForTest: Boolean = false

    private fun applyH264BaselineCodecPreference(videoTransceiver: RtpTransceiver?) {
        val safeTransceiver = videoTransceiver ?: return
        val factory = peerConnectionFactory
        if (factory == null) {
            android.util.Log.w("WhipClient", "Skip codec preferences: PeerConnectionFactory not initialized")
            return
        }
        val senderCapabilities = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
        val allCodecs = senderCapabilities.codecs ?: emptyList()
        if (allCodecs.isEmpty()) {
            android.util.Log.w("WhipClient", "Skip codec preferences: no sender video capabilities")
            return
        }

        val baselineH264 = allCodecs.filter { isBaselineH264Capability(it) }
        if (baselineH264.isEmpty()) {
            android.util.Log.w("WhipClient", "Skip codec preferences: no baseline H264 capability found")
            return
        }

        val normalizedBaselineH264 = baselineH264.map { normalizeBaselineH264Capability(it) }
        val preferredBaselinePts = normalizedBaselineH264.map { it.preferredPayloadType }.toSet()
        // 与首选 H264 payload 关联（apt）的重传编解码器
        val relatedRetransmission = allCodecs.filter { codec ->
            val aptPt = codec.parameters["apt"]?.toIntOrNull()
            aptPt != null && preferredBaselinePts.contains(aptPt)
        }
        val preferredCodecs = linkedSetOf<RtpCapabilities.CodecCapability>().apply {
            addAll(normalizedBaselineH264)
            addAll(relatedRetransmission)
        }.toList()

        val result = safeTransceiver.setCodecPreferences(preferredCodecs)
        if (result.isError) {
            android.util.Log.w("WhipClient", "Set H264 baseline codec preference failed: ${result.error()?.message}")
            return
        }
        SdkLog.d(TAG, "Applied H264 baseline codec preference: ${preferredCodecs.joinToString { codec -> "${codec.name}(${codec.preferredPayloadType})" }}")
    }

    private fun isBaselineH264Capability(codec: RtpCapabilities.CodecCapability): Boolean {
        if (!codec.name.equals("H264", ignoreCase = true)) return false
        val profileLevelId = codec.parameters["profile-level-id"]?.lowercase()
        return profileLevelId == null || profileLevelId.startsWith("4200") || profileLevelId.startsWith("42e0")
    }

    private fun normalizeBaselineH264Capability(codec: RtpCapabilities.CodecCapability): RtpCapabilities.CodecCapability {
        if (!isBaselineH264Capability(codec)) return codec
        return RtpCapabilities.CodecCapability().also { normalized ->
            normalized.preferredPayloadType = codec.preferredPayloadType
            normalized.name = codec.name
            normalized.kind = codec.kind
            normalized.clockRate = codec.clockRate
            normalized.numChannels = codec.numChannels
            normalized.mimeType = codec.mimeType
            normalized.parameters = LinkedHashMap(codec.parameters).apply {
                put("profile-level-id", "42e01f")
                put("packetization-mode", "1")
                put("level-asymmetry-allowed", "1")
            }
        }
    }

    private fun applyXorFrameCrypto(videoSender: RtpSender?, audioSender: RtpSender?) {
        xorVideoCrypto?.dispose()
        xorVideoCrypto = null
        xorAudioCrypto?.dispose()
        xorAudioCrypto = null

        val rawHex = streamConfig.xorKeyHex.trim()
        SdkLog.d(TAG, "applyXorFrameCrypto: keyLength=${rawHex.length} videoSender=${videoSender} audioSender=${audioSender}")
        if (rawHex.isEmpty()) {
            return
        }

        val keyHex = if (rawHex.startsWith("0x", ignoreCase = true)) {
            rawHex.substring(2)
        } else {
            rawHex
        }
        require(keyHex.isNotEmpty() && keyHex.length % 2 == 0 && keyHex.matches(HEX_KEY_REGEX)) {
            "xorKeyHex 格式非法: 必须为偶数长度的 hex 字符串（可带 0x 前缀），当前值=\"$rawHex\""
        }

        if (videoSender != null) {
            xorVideoCrypto = SellyXorFrameCrypto(keyHex).also {
                SdkLog.d(TAG, "XOR video encryptor created: nativePtr=${it.nativeFrameEncryptor}")
                it.attachToSender(videoSender)
            }
        }
        if (audioSender != null) {
            xorAudioCrypto = SellyXorFrameCrypto(keyHex).also {
                SdkLog.d(TAG, "XOR audio encryptor created: nativePtr=${it.nativeFrameEncryptor}")
                it.attachToSender(audioSender)
            }
        }
        SdkLog.d(TAG, "XOR frame encryption enabled for WebRTC senders, key=${keyHex.take(4)}...${keyHex.takeLast(4)}")
    }

    companion object {
        private const val TAG = "WhipClient"
        private val HEX_KEY_REGEX = Regex("^[0-9a-fA-F]+$")
    }
}
