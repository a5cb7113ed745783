/*
 * Turns WebRTC peer connection callbacks for one playback session into actions on WhepClient. Most
 * handlers first ask client.isSessionValid(sessionId) and drop the event when it returns false, so
 * callbacks from a replaced connection cannot change the current one. ICE state drives player
 * state and reconnection: DISCONNECTED or FAILED sets reconnectPending and schedules a reconnect,
 * and a later CONNECTED reads that flag to re-arm first-frame and first-audio detection. Remote
 * tracks from onAddStream or onTrack are stored on the client and then either attached to the
 * renderer or disabled, following the client's enable flags; both paths check isVideoTrackAttached
 * so video is attached only once.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * PeerConnection.Observer for WhepClient
 */
class PlayPeerConnectionObserver(
    private val client: WhepClient,
    private val sessionId: Long,
    private val config: WhepConfig
) : PeerConnection.Observer {
    
    /**
     * Unlike most handlers here, this one only logs and runs without the session check.
     */
    override fun onSignalingChange(state: PeerConnection.SignalingState) {
        SdkLog.d("WhepClient", "Signaling state changed: $state")
    }
    
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        SdkLog.d("WhepClient", "ICE connection state changed: $state")
        // A null state and states such as NEW, CHECKING, COMPLETED or CLOSED fall through to the
        // empty else branch and change nothing.
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED -> {
                SdkLog.d("WhepClient", "WHEP connection established successfully")
                client.dispatchState(SCPlayerState.SCPlayerStatePlaying, "ice connected")
                // In this file reconnectPending is set by the DISCONNECTED and FAILED branches, so
                // this block runs on the CONNECTED that follows a drop and re-arms first-frame and
                // first-audio detection for the recovered connection.
                if (client.reconnectPending) {
                    client.reconnectPending = false
                    client.addOneShotFirstFrameListener()
                    client.startFirstAudioFrameMonitor()
                }
                // The connection is healthy again, so reconnect state is cleared and the no-data
                // monitor restarts; both failure branches below stop that monitor.
                client.resetReconnectState()
                client.startNoDataMonitor()
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                Log.w("WhepClient", "WHEP connection disconnected")
                // The flag is set before scheduling so that the next CONNECTED knows to re-arm
                // detection, and the no-data monitor is stopped so it is not running during the
                // outage.
                client.reconnectPending = true
                client.stopNoDataMonitor()
                client.scheduleReconnect("ice disconnected")
            }
            PeerConnection.IceConnectionState.FAILED -> {
                Log.e("WhepClient", "WHEP connection failed")
                client.reconnectPending = true
                client.stopNoDataMonitor()
                // FAILED passes true as the second argument to scheduleReconnect, while
                // DISCONNECTED uses the default.
                client.scheduleReconnect("ice failed", true)
            }
            else -> {}
        }
    }
    
    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        SdkLog.d("WhepClient", "ICE connection receiving changed: $receiving")
    }
    
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        SdkLog.d("WhepClient", "ICE gathering state changed: $state")
    }
    
    override fun onIceCandidate(candidate: org.webrtc.IceCandidate) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        SdkLog.d("WhepClient", "ICE candidate: $candidate")
    }
    
    override fun onIceCandidatesRemoved(candidates: Array<out org.webrtc.IceCandidate>?) {
    }
    
    override fun onAddStream(stream: org.webrtc.MediaStream?) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        SdkLog.d("WhepClient", "Remote stream added: $stream")
        // A null stream is ignored apart from the log line above.
        stream?.let { mediaStream ->
            // Add video track to renderer
            if (mediaStream.videoTracks.isNotEmpty() && !client.isVideoTrackAttached) {
                // Only the first video track of the stream is used, and only while no track is
                // attached yet.
                client.remoteVideoTrack = mediaStream.videoTracks[0]
                SdkLog.d("WhepClient", "Adding remote video track to renderer (onAddStream)")
                // With remote video turned off, the track is still stored on the client but
                // disabled instead of being attached to the renderer.
                if (client.remoteVideoEnabled) {
                    client.attachVideoTrackToRenderer(client.remoteVideoTrack, config)
                    client.addOneShotFirstFrameListener()
                } else {
                    client.remoteVideoTrack?.setEnabled(false)
                }
            } else {
                SdkLog.d("WhepClient", "Video track already attached or no video tracks found")
            }
            
            // Handle audio tracks
            if (mediaStream.audioTracks.isNotEmpty()) {
                // There is no attached guard for audio, so each stream with audio replaces
                // remoteAudioTrack, sets its enabled state from remoteAudioEnabled and starts the
                // first-audio monitor again.
                client.remoteAudioTrack = mediaStream.audioTracks[0]
                client.remoteAudioTrack?.setEnabled(client.remoteAudioEnabled)
                client.startFirstAudioFrameMonitor()
            }
        }
    }
    
    override fun onRemoveStream(stream: org.webrtc.MediaStream) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        SdkLog.d("WhepClient", "Remote stream removed: $stream")
        // The video is detached and the audio reference is dropped; remoteVideoTrack itself is not
        // cleared here.
        client.detachVideoTrackFromRenderer()
        client.remoteAudioTrack = null
    }
    
    override fun onDataChannel(dataChannel: org.webrtc.DataChannel?) {
    }
    
    override fun onRenegotiationNeeded() {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        SdkLog.d("WhepClient", "Renegotiation needed")
    }
    
    override fun onTrack(transceiver: org.webrtc.RtpTransceiver?) {
        // Check session validity
        if (!client.isSessionValid(sessionId)) return

        SdkLog.d("WhepClient", "onTrack called: $transceiver")
        // A null transceiver or receiver gives a null track, which lands in the final else branch.
        val track = transceiver?.receiver?.track()
        if (track is VideoTrack) {
            // When xorHexKey is set, a SellyXorFrameCrypto built from it is attached to this
            // receiver before the track is handled and is kept in xorVideoCrypto; the audio branch
            // does the same with xorAudioCrypto.
            client.xorHexKey?.let { key ->
                val crypto = org.webrtc.SellyXorFrameCrypto(key)
                transceiver?.receiver?.let { crypto.attachToReceiver(it) }
                client.xorVideoCrypto = crypto
            }
            if (!client.isVideoTrackAttached) {
                client.remoteVideoTrack = track
                SdkLog.d("WhepClient", "Adding remote video track to renderer (onTrack)")
                if (client.remoteVideoEnabled) {
                    client.attachVideoTrackToRenderer(track, config)
                    client.addOneShotFirstFrameListener()
                } else {
                    track.setEnabled(false)
                }
                // Getting a track here clears reconnect state, as the audio branch also does; the
                // onAddStream path does not.
                client.resetReconnectState()
            } else {
                SdkLog.d("WhepClient", "Video track already attached or not a video track")
            }
        } else if (track is AudioTrack) {
            client.xorHexKey?.let { key ->
                val crypto = org.webrtc.SellyXorFrameCrypto(key)
                transceiver?.receiver?.let { crypto.attachToReceiver(it) }
                client.xorAudioCrypto = crypto
            }
            // An audio track from onTrack overwrites any audio track stored earlier by
            // onAddStream.
            client.remoteAudioTrack = track
            track.setEnabled(client.remoteAudioEnabled)
            client.startFirstAudioFrameMonitor()
            client.resetReconnectState()
        } else {
            SdkLog.d("WhepClient", "onTrack received non AV track")
        }
    }
}
