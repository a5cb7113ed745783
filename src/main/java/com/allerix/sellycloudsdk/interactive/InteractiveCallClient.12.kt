package com.allerix.sellycloudsdk.interactive

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.allerix.sellycloudsdk.SdkLog
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class InteractiveCallClient(
    private val config: InteractiveCallConfig,
    private val listener: Listener
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var signalingClient: InteractiveSignalingClient? = null

    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null

    private val remoteRenderTargets: MutableMap<String, RtcRenderTarget> = mutableMapOf()
    private var currentIceServers: List<PeerConnection.IceServer> = emptyList()

    /**
     * Successes are only logged, while both failure kinds go to notifyError prefixed with the tag.
     * The class is open so callers can override the success hooks.
     */
    open inner class SdpAdapter(private val tag: String) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {
            SdkLog.d(TAG, "$tag onCreateSuccess (${desc?.type})")
        }

        override fun onSetSuccess() {
            SdkLog.d(TAG, "$tag onSetSuccess")
        }

        override fun onCreateFailure(error: String?) {
            Log.e(TAG, "$tag onCreateFailure $error")
            notifyError("$tag failure: $error")
        }

        override fun onSetFailure(error: String?) {
            Log.e(TAG, "$tag onSetFailure $error")
            notifyError("$tag failure: $error")
        }
    }

    internal inner class PeerHolder(
        val peerId: String
    ) : PeerConnection.Observer {

        /**
         * This is built before the init block runs, which needs it to add tracks. The ICE servers
         * are read once at construction, so changing currentIceServers later does not affect
         * existing peers. Construction throws if the factory is not set.
         */
        val peerConnection: PeerConnection = run {
            val rtcConfig =
                PeerConnection.RTCConfiguration(currentIceServers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    bundlePolicy = PeerConnection.BundlePolicy.BALANCED
                    tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
                }
            peerConnectionFactory
                ?.createPeerConnection(
                    rtcConfig,
                    this@PeerHolder
                )
                ?: throw IllegalStateException("Unable to create PeerConnection")
        }
        var remoteVideoTrack: VideoTrack? = null
        var remoteAudioTrack: AudioTrack? = null
        private var remoteRenderingEnabled: Boolean = true
        private var statsCollector: RtcStatsCollector? = null
        private val targetSinkMap = mutableMapOf<String, VideoSink>()

        private var lastPeerConnectionState: PeerConnection.PeerConnectionState? = null

        /**
         * Only local tracks that exist when the peer is created are added. Audio and video share
         * one stream id so the remote side can group them.
         */
        init {
            localVideoTrack?.let { track ->
                val sender =
                    peerConnection.addTrack(
                        track,
                        listOf("stream-${config.selfUserId}")
                    )
                // A bitrate is applied only to the video sender; the audio sender keeps its
                // defaults.
                applyBitrateToSender(sender)
            }
            localAudioTrack?.let { track ->
                peerConnection.addTrack(
                    track,
                    listOf("stream-${config.selfUserId}")
                )
            }
            startStatsCollector()
        }

        fun attachTarget(target: RtcRenderTarget) {
            prepareRenderTarget(target, mirror = false)
            // While rendering is disabled no sink is recorded. Enabling it later through
            // setRemoteRenderingEnabled creates one.
            if (remoteRenderingEnabled) {
                val sink = InterceptingVideoSink(target.videoSink, peerId)
                targetSinkMap[target.targetId] = sink
                remoteVideoTrack?.addSink(sink)
            }
        }

        fun detachTarget(target: RtcRenderTarget) {
            val sink = targetSinkMap.remove(target.targetId)
            if (sink != null) {
                remoteVideoTrack?.removeSink(sink)
            }
        }

        fun setRemoteRenderingEnabled(enabled: Boolean) {
            remoteRenderingEnabled = enabled
            // The flag is stored even when no target is registered for this peer, so a later
            // attachTarget still honours it.
            val target = remoteRenderTargets[peerId] ?: return
            if (enabled) {
                prepareRenderTarget(target, mirror = false)
                // An existing sink is reused so that removeSink later gets the same object that
                // was added. Disabling leaves the sink in the map for this reuse.
                val sink = targetSinkMap[target.targetId]
                    ?: InterceptingVideoSink(target.videoSink, peerId).also {
                        targetSinkMap[target.targetId] = it
                    }
                remoteVideoTrack?.addSink(sink)
            } else {
                targetSinkMap[target.targetId]?.let {
                    remoteVideoTrack?.removeSink(it)
                }
            }
        }

        fun setRemoteAudioEnabled(enabled: Boolean) {
            remoteAudioTrack?.setEnabled(enabled)
        }

        fun dispose() {
            // Each removal is guarded on its own so one failure does not stop the rest. Audio is
            // re-enabled before closing, and a failing close is swallowed so the stats collector
            // is still stopped.
            targetSinkMap.values.forEach {
                runCatching { remoteVideoTrack?.removeSink(it) }
            }
            targetSinkMap.clear()
            remoteAudioTrack?.setEnabled(true)
            try {
                peerConnection.close()
            } catch (e: Exception) {
            }
            remoteVideoTrack = null
            remoteAudioTrack = null
            statsCollector?.stop()
            statsCollector = null
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit

        override fun onIceCandidate(candidate: IceCandidate) {
            val json =
                JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
            // If there is no signaling client the candidate is dropped. It is tagged with peerId
            // so it reaches this peer's connection.
            signalingClient?.sendIceCandidate(peerId, json)
        }

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(channel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<MediaStream>?) = Unit
        override fun onTrack(transceiver: RtpTransceiver?) {
            val track = transceiver?.receiver?.track()
            if (track is VideoTrack) {
                remoteVideoTrack = track
                setRemoteRenderingEnabled(shouldRenderRemote(peerId))
                // onTrack arrives off the main thread, so listener callbacks and target attachment
                // are posted to the main looper.
                mainHandler.post {
                    listener.onRemoteParticipantJoined(peerId)
                    listener.onRemoteVideoEnabled(peerId, true)
                    remoteRenderTargets[peerId]?.let { target ->
                        if (shouldRenderRemote(peerId)) {
                            attachTarget(target)
                        }
                    }
                }
            }
            if (track is AudioTrack) {
                remoteAudioTrack = track
                remoteAudioTrack?.setEnabled(shouldPlayRemoteAudio(peerId))
                mainHandler.post {
                    listener.onRemoteAudioEnabled(peerId, shouldPlayRemoteAudio(peerId))
                }
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            SdkLog.d(TAG, "PeerConnectionState $peerId -> $newState")
            // Repeated reports of the same state are ignored, so each transition notifies the
            // listener and schedules or cancels an ICE restart only once.
            if (newState == lastPeerConnectionState) {
                return
            }
            lastPeerConnectionState = newState
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    notifyRemoteState(peerId, RemoteState.CONNECTED, 0, "ice connected")
                    cancelIceRestart()
                    updateState(CallState.Connected(connectedCount()))
                }

                // DISCONNECTED only reports reconnecting. FAILED also schedules an ICE restart,
                // and a later CONNECTED cancels it.
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    notifyRemoteState(peerId, RemoteState.RECONNECTING, 1, "ice disconnected")
                }

                PeerConnection.PeerConnectionState.FAILED -> {
                    notifyRemoteState(peerId, RemoteState.RECONNECTING, 1, "ice failed")
                    scheduleIceRestart(peerId)
                }

                else -> Unit
            }
        }

        private fun startStatsCollector() {
            val collector =
                RtcStatsCollector(scope).also {
                    it.start(
                        { peerConnection },
                        object : RtcStatsCollector.Listener {
                            override fun onStats(stats: RtcStatsCollector.Stats) {
                                mainHandler.post {
                                    listener.onNetworkStats(peerId, stats)
                                }
                            }
                        }
                    )
                }
            statsCollector = collector
        }
    }

    private inner class InterceptingVideoSink(
        private val target: VideoSink,
        private val peerId: String
    ) : VideoSink {
        override fun onFrame(frame: VideoFrame) {
            // Observers see the frame before it reaches the renderer, and the renderer gets the
            // same frame object.
            processRenderVideoFrame(frame, peerId)
            target.onFrame(frame)
        }
    }

    private enum class VideoSourceType {
        CAMERA,
        SCREEN
    }

    private data class RenderVideoObserverPipeline(
        val textureObservers: List<VideoFrameObserver> = emptyList(),
        val cpuObservers: List<VideoFrameObserver> = emptyList()
    ) {
        /**
         * True only when both the texture and CPU observer lists are empty.
         */
        val isEmpty: Boolean
            get() = textureObservers.isEmpty() && cpuObservers.isEmpty()
    }

    private class ProcessingCapturerObserver(
        private val delegate: CapturerObserver,
        private val interceptor: (VideoFrame) -> VideoFrame?
    ) : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            delegate.onCapturerStarted(success)
        }

        override fun onCapturerStopped() {
            delegate.onCapturerStopped()
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            // If the interceptor throws or returns null, the original frame is passed on
            // unchanged. When it returns the same instance, that frame is not released here,
            // because it still belongs to the caller.
            val processed = runCatching { interceptor(frame) }.getOrNull()
            if (processed == null || processed === frame) {
                delegate.onFrameCaptured(frame)
            } else {
                delegate.onFrameCaptured(processed)
                // A new frame from the interceptor is released once it has been handed on
                processed.release()
            }
        }
    }

    companion object {
        private const val TAG = "InteractiveCallClient"
    }
}
