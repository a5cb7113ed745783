package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SellyBaselineVideoEncoderFactory
import org.webrtc.SessionDescription
import org.webrtc.SimulcastVideoEncoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoEncoderFactory

class WhipClient(
    private val context: Context,
    private val pushUrl: String,
    private var config: WhipConfig,
    private val parentScope: CoroutineScope,
    internal val cameraCapturer: CameraCapturerWrapper,
    private val networkLostSignal: CompletableDeferred<Unit>? = null,
    private val signalReconnectScheduler: SignalReconnectScheduler? = null
) {

    // ========== 核心 WebRTC 对象 ==========
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSender: RtpSender? = null
    private var audioSender: RtpSender? = null
    @Volatile
    private var audioEnabled: Boolean = false

    // ========== 协程资源管理 ==========
    internal val coroutineScope = CoroutineScope(parentScope.coroutineContext + SupervisorJob())

    // ========== WHIP连接状态管理 ==========
    @Volatile
    private var isPublishing = false
    @Volatile
    private var userInitiatedStop = false
    @Volatile
    private var lastWhipUrl: String = ""
    // 断网重连升级：DISCONNECTED 超时后调度 ICE restart 或 PC rebuild
    private var iceRestartJob: Job? = null
    private var iceRestartAttemptCount = 0
    private var enableSimulcastForTest = false
    @Volatile
    private var overridePublishUrl: String? = null

    private fun createLocalAudioTrack() {
        val factory = peerConnectionFactory ?: throw IllegalStateException("PeerConnectionFactory not initialized")
        val audioConstraints = MediaConstraints()

        if (config.enableAudioEchoCancellation) {
            audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        }
        if (config.enableAudioAutoGainControl) {
            audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        if (config.enableAudioHighPassFilter) {
            audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }
        if (config.enableAudioNoiseSuppression) {
            audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        }
        audioSource = factory.createAudioSource(audioConstraints)
        audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource)
        // The new track follows the current audioEnabled flag, so a rebuilt track keeps its mute
        // state.
        audioTrack?.setEnabled(audioEnabled)
    }

    private fun startWhipNegotiation(
        pc: PeerConnection,
        targetUrl: String,
        sessionId: Long,
        allowTransientRetry: Boolean
    ) {
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                // Each callback checks the session id it captured, so results from a negotiation
                // begun before a rebuild are dropped.
                if (!isPublishSessionValid(sessionId)) {
                    return
                }
                SdkLog.d("WhipClient", "Create offer success")
                if (sdp == null) {
                    Log.e("WhipClient", "Create offer returned null SessionDescription")
                    // A null offer ends this publish attempt.
                    isPublishing = false
                    unregisterNetworkListenerIfNeeded()
                    return
                }
                SdkLog.d("WhipClient", "SDP origin to send: " + sdp.description)
                val preferH264: String = sdp.description
                // Opus priority is applied first, then the H.264 baseline filter. The result is
                // converted to CRLF line endings.
                val mungedSdp = preferH264BaselineOnly(preferOpusPriority(preferH264))
                val finalSdp = SessionDescription(sdp.type, ensureCrlf(mungedSdp))
                if (config.verboseSdpLog) {
                    SdkLog.d("WhipClient", "SDP to send: " + finalSdp.description)
                }

                // The munged SDP becomes the local description, so the offer sent to the server
                // matches it.
                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onSetSuccess() {
                        if (!isPublishSessionValid(sessionId)) {
                            return
                        }
                        SdkLog.d("WhipClient", "Set local description success")
                        // The offer is posted only after the local description is set.
                        sendOfferToWhipServer(targetUrl, requireNotNull(finalSdp.description), sessionId, allowTransientRetry)
                    }
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetFailure(error: String?) {
                        if (!isPublishSessionValid(sessionId)) {
                            return
                        }
                        Log.e("WhipClient", "Set local desc set failure: $error")
                        isPublishing = false
                        unregisterNetworkListenerIfNeeded()
                    }
                }, finalSdp)
            }

            override fun onCreateFailure(error: String?) {
                if (!isPublishSessionValid(sessionId)) {
                    return
                }
                Log.e("WhipClient", "Create offer failure: $error")
                isPublishing = false
                unregisterNetworkListenerIfNeeded()
            }

            override fun onSetSuccess() {}
            // Only logged; publishing state is left unchanged here.
            override fun onSetFailure(error: String?) {
                if (!isPublishSessionValid(sessionId)) {
                    return
                }
                Log.e("WhipClient", "Create offer set failure: $error")
            }
        }, MediaConstraints())
    }

    private fun createVideoEncoderFactory(eglCtx: EglBase.Context): VideoEncoderFactory {
        // Without the simulcast flag, the baseline factory is always used.
        if (!enableSimulcastForTest) {
            return SellyBaselineVideoEncoderFactory(eglCtx)
        }
        return try {
            val hwFactory = HardwareVideoEncoderFactory(eglCtx, /*enableIntelVp8=*/false, /*enableH264HighProfile=*/true)
            val swFactory = SoftwareVideoEncoderFactory()
            SimulcastVideoEncoderFactory(hwFactory, swFactory)
        } catch (t: Throwable) {
            Log.w("WhipClient", "Simulcast encoder factory init failed, fallback to default: ${t.message}")
            DefaultVideoEncoderFactory(eglCtx, /*enableIntelVp8=*/false, /*enableH264HighProfile=*/true)
        }
    }

    private fun configureSingleEncoding(sender: RtpSender, cfg: WhipConfig) {
        val params = sender.parameters
        val encs = params.encodings
        SdkLog.d("WhipClient", "Video sender encodings count: ${encs?.size ?: 0}")
        if (encs.isNullOrEmpty()) {
            Log.w("WhipClient", "No encodings available; skip bitrate/fps config")
            return
        }
        // Zero or negative values count as unset and leave the encoder's value as is. Kbps become
        // bps: 1500 → 1,500,000.
        val minBpsKbps = cfg.minBitrateKbps?.takeIf { it > 0 }
        val maxBpsKbps = cfg.maxBitrateKbps?.takeIf { it > 0 }
        val fps = cfg.fps?.takeIf { it > 0 }
        val minBps = minBpsKbps?.times(1000)
        val maxBps = maxBpsKbps?.times(1000)
        encs.forEach { encoding ->
            SdkLog.d("WhipClient", "Before config - encoding: maxFramerate=${encoding.maxFramerate}, maxBitrate=${encoding.maxBitrateBps}, minBitrate=${encoding.minBitrateBps}")
            if (fps != null) encoding.maxFramerate = fps
            if (minBps != null) encoding.minBitrateBps = minBps
            if (maxBps != null) encoding.maxBitrateBps = maxBps
            SdkLog.d("WhipClient", "After config - encoding: maxFramerate=${encoding.maxFramerate}, maxBitrate=${encoding.maxBitrateBps}, minBitrate=${encoding.minBitrateBps}")
        }
        // Encodings are edited on the fetched copy and take effect only through setParameters.
        val result = sender.setParameters(params)
        SdkLog.d("WhipClient", "Video sender setParameters result: $result")
    }

    private fun applySimulcastSenderParameters(
        sender: RtpSender?,
        targetEncodings: List<RtpParameters.Encoding>
    ) {
        if (sender == null) return
        try {
            val params = sender.parameters
            val encs = params.encodings ?: return
            SdkLog.d("WhipClient", "applySimulcastSenderParameters existing enc size=${encs.size}")
            for (i in encs.indices) {
                val enc = encs[i]
                // Templates are matched to the sender's encodings by index, so their order must
                // match the sender's layer order.
                val tmpl = targetEncodings.getOrNull(i)
                if (tmpl != null) {
                    enc.scaleResolutionDownBy = tmpl.scaleResolutionDownBy
                    enc.maxBitrateBps = tmpl.maxBitrateBps
                    enc.minBitrateBps = tmpl.minBitrateBps
                    enc.maxFramerate = tmpl.maxFramerate
                } else if (enc.scaleResolutionDownBy == null) {
                    // With no template and no scale, layer 0 stays at full size, layer 1 is
                    // halved, and later layers are quartered.
                    enc.scaleResolutionDownBy = when (i) { 0 -> 1.0 else -> if (i == 1) 2.0 else 4.0 }
                }
                // The mode is always overwritten, defaulting to L1T1 when there is no template.
                enc.scalabilityMode = tmpl?.scalabilityMode ?: "L1T1"
            }
            val res = sender.setParameters(params)
            SdkLog.d("WhipClient", "applySimulcastSenderParameters result: $res")
        } catch (e: Exception) {
            Log.w("WhipClient", "applySimulcastSenderParameters failed", e)
        }
    }

    private fun buildSimulcastEncodings(cfg: WhipConfig): List<RtpParameters.Encoding> {
        fun layer(
            fps: Int?,
            baseMax: Int?,
            baseMin: Int?,
            rid: String,
            scale: Double,
            bitrateScale: Double
        ): RtpParameters.Encoding {
            val enc = RtpParameters.Encoding(rid, true, scale)
            fps?.let { enc.maxFramerate = it }
            baseMin?.let { enc.minBitrateBps = it }
            baseMax?.let { enc.maxBitrateBps = (it * bitrateScale).toInt() }
            return enc
        }

        // Audio-only publishing has no video layers.
        if (cfg.isAudioOnly) return emptyList()
        val maxKbps = cfg.maxBitrateKbps?.takeIf { it > 0 }
        val minKbps = cfg.minBitrateKbps?.takeIf { it > 0 }
        val fps = cfg.fps?.takeIf { it > 0 }
        val baseMax = maxKbps?.times(1000)
        val baseMin = minKbps?.times(1000)
        // Low layer "h" is at one third resolution with 33% of max bitrate. Max 2000 kbps gives
        // 2,000,000 bps for "f" and 660,000 bps for "h". The minimum bitrate is not scaled, so
        // both layers share it.
        val low = layer(fps, baseMax, baseMin, "h", 3.0, 0.33)
        val high = layer(fps, baseMax, baseMin, "f", 1.0, 1.0)
        return listOf(low, high)
    }

    private fun startIceRestartLoop() {
        if (userInitiatedStop) return
        if (!isPublishing) return
        // Only one recovery loop runs at a time; the completion handler below clears this field so
        // a later disconnect can start a new loop.
        if (iceRestartJob != null) return
        // Stops the disconnected-timeout path so it cannot run alongside this loop.
        cancelDisconnectedRecovery()
        val deadlineAtMs = ensureIceRestartDeadline()
        val job = coroutineScope.launch(Dispatchers.IO) {
            while (isActive && isPublishing && !userInitiatedStop) {
                val now = System.currentTimeMillis()
                // A deadline of zero or less means no time limit. The deadline is read once, so it
                // stays fixed for the whole loop.
                if (deadlineAtMs > 0 && now > deadlineAtMs) {
                    dispatchState(LiveState.Failed, "ice restart timeout", reconnectExtras("reconnect_timeout"))
                    stop()
                    return@launch
                }

                iceRestartAttemptCount++
                val maxAttempts = effectiveMaxRecoveryAttempts()
                // The threshold is capped at the maximum. With threshold 3 and max 5, attempts 1-3
                // restart ICE, 4-5 rebuild the PeerConnection, and attempt 6 fails.
                val escalationThreshold = effectiveEscalationThreshold().coerceAtMost(maxAttempts)
                // 超过升级阈值后由 ICE restart 改为重建 PeerConnection
                val currentAction = if (iceRestartAttemptCount <= escalationThreshold) {
                    "ice_restart"
                } else {
                    "pc_rebuild"
                }
                // The count is raised before this check, so the attempt numbered max+1 reports
                // Failed without trying anything.
                if (iceRestartAttemptCount > maxAttempts) {
                    dispatchState(LiveState.Failed, "ice restart exceeded max attempts", reconnectExtras("max_attempts"))
                    stop()
                    return@launch
                }

                try {
                    if (iceRestartAttemptCount <= escalationThreshold) {
                        peerConnection?.restartIce()
                    } else {
                        rebuildPeerConnectionKeepCapture()
                    }
                } catch (e: Exception) {
                    Log.w("WhipClient", "ICE restart/rebuild failed: ${e.message}")
                    // A failed ICE restart is only logged and the loop goes on to back off and
                    // retry; a failed rebuild ends publishing.
                    if (iceRestartAttemptCount > escalationThreshold) {
                        val detail = "pc rebuild failed: ${e.message ?: e.javaClass.simpleName}"
                        dispatchState(LiveState.Failed, detail, reconnectExtras(currentAction))
                        stop()
                        return@launch
                    }
                }

                dispatchState(
                    LiveState.Reconnecting,
                    if (currentAction == "ice_restart") "ice restarting" else "pc rebuilding",
                    reconnectExtras(currentAction)
                )

                // The wait grows with the attempt count, up to the effective maximum delay.
                val delayMs = ReconnectBackoff.delayMs(iceRestartAttemptCount, effectiveBackoffMaxDelayMs())
                delay(delayMs)
            }
        }
        // The handler is registered before the field is assigned, and it resets the field however
        // the job ends: return, cancel or exception.
        job.invokeOnCompletion { iceRestartJob = null }
        iceRestartJob = job
    }

    private fun cancelIceRestartLoop() {
        iceRestartJob?.cancel()
        iceRestartJob = null
    }

    private fun rebuildPeerConnectionKeepCapture() {
        // URL precedence is the last used URL, then the override, then a freshly built one.
        val targetUrl = lastWhipUrl.takeIf { it.isNotBlank() }
            ?: overridePublishUrl?.takeIf { it.isNotBlank() }
            ?: buildFinalWhipUrl()
        require(targetUrl.isNotBlank()) { "WHIP publish url unavailable for rebuild" }

        val factory = peerConnectionFactory
            ?: throw IllegalStateException("PeerConnectionFactory not initialized")
        // A new session id is taken before the old connection is torn down; the new negotiation
        // carries it.
        val sessionId = nextPublishSessionId()

        stopStatsCollection()

        // Stats stop before the connection closes. The camera capturer is left untouched, while
        // audio source and track are disposed and recreated.
        peerConnection?.close()
        peerConnection = null
        videoSender = null
        audioSender = null

        audioTrack?.dispose()
        audioTrack = null
        audioSource?.dispose()
        audioSource = null

        if (peerConnectionFactory == null) {
            peerConnectionFactory = factory
        }
        createLocalAudioTrack()

        val pc = createPeerConnectionObserverAware()
            ?: throw IllegalStateException("Failed to recreate peer connection")
        peerConnection = pc
        attachTracksAndConfigure(pc)
        startWhipNegotiation(pc, targetUrl, sessionId, allowTransientRetry = true)
    }

}
