package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.render.SurfaceViewRtcTarget
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.webrtc.CapturerObserver
import org.webrtc.RtpSender
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

class InteractiveCallClient {

    companion object {
        private const val TAG = "InteractiveCallClient"
    }

    private lateinit var config: InteractiveCallConfig
    private lateinit var listener: Listener
    private lateinit var appContext: Context
    private lateinit var audioManager: AudioManager
    private lateinit var mainHandler: Handler
    private lateinit var scope: CoroutineScope
    private lateinit var pcExecutor: ExecutorService
    @Volatile private var userInitiatedLeave: Boolean = false

    private var signalingClient: InteractiveSignalingClient? = null

    private enum class VideoSourceType {
        CAMERA,
        SCREEN
    }

    private var videoSource: VideoSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private lateinit var currentCameraFacing: CameraHelper.Facing

    private var localRenderTarget: RtcRenderTarget? = null
    private lateinit var remoteRenderTargets: MutableMap<String, RtcRenderTarget>

    private lateinit var peers: MutableMap<String, PeerHolder>

    private lateinit var state: AtomicBoolean
    private var localVideoEnabled = false
    private var receiveAllRemoteVideo = false
    private lateinit var mutedRemotePeers: MutableSet<String>

    private var remoteAudioEnabled = false
    private lateinit var mutedRemoteAudioPeers: MutableSet<String>

    private var isCapturing = false
    private var cameraVideoWidth: Int
    private var cameraVideoHeight: Int
    private var cameraVideoFps: Int

    private var currentVideoWidth: Int
    private var currentVideoHeight: Int
    private var currentVideoFps: Int
    private lateinit var currentVideoCodec: InteractiveVideoEncoderConfig.VideoCodecType
    private var currentMinBitrateKbps: Int
    private var currentMaxBitrateKbps: Int
    private lateinit var mirrorMode: InteractiveVideoEncoderConfig.MirrorMode
    private var audioRouteToSpeaker = true

    private var groupSession: GroupSessionController? = null

    private var localAudioEnabled = true
    private var publishLocalAudio = true
    private var capturerObserver: CapturerObserver? = null
    private lateinit var degradationPreference: InteractiveVideoEncoderConfig.DegradationPreference
    private lateinit var currentVideoSourceType: VideoSourceType
    private var savedDegradationPreferenceWhileScreen: InteractiveVideoEncoderConfig.DegradationPreference? =
        null

    private fun isGroupCall(): Boolean = config.callType == CallType.GROUP

    // 已连接人数，包含本地用户.
    private fun connectedCount(): Int {
        // Example: a one-to-one call with 2 peers gives 3; a group with no session gives 1.
        return if (isGroupCall()) {
            (groupSession?.participantCount() ?: 0) + 1
        } else {
            peers.size + 1
        }
    }

    /**
     * Listener callbacks are always delivered on the main handler, whichever thread changed the
     * state.
     */
    private fun notifyRemoteState(peerId: String, state: RemoteState, code: Int, message: String? = null) {
        mainHandler.post {
            listener.onStreamStateChanged(peerId, state, code, message)
        }
    }

    /**
     * 启动互动连接流程.
     */
    fun start(localTarget: RtcRenderTarget) {
        // The compare-and-set makes start run only once until leave resets the flag; a second call
        // while started returns without doing anything.
        if (!state.compareAndSet(false, true)) return
        // Cleared for the new session so a leave flag from an earlier session does not carry over.
        userInitiatedLeave = false
        updateState(CallState.Connecting)
        localRenderTarget = localTarget
        // Setup runs in the coroutine scope, not on the caller's thread. Any failure reports an
        // error, moves to Failed and cleans up.
        scope.launch {
            try {
                if (isGroupCall()) {
                    obtainOrCreateEglBase()
                    // Render targets are touched only from the main handler.
                    mainHandler.post {
                        localTarget.setMirror(true)
                        prepareRenderTarget(localTarget, shouldMirrorPreview())
                    }
                } else {
                    initializeWebRtc()
                    ensureLocalVideoPipeline()
                }
                notifyLocalReady()
                connectSignaling()
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to start interactive call", t)
                notifyError("启动互动直播失败: ${t.message ?: "unknown"}")
                updateState(CallState.Failed(t.message ?: "unknown"))
                cleanupInternal()
            }
        }
    }

    /**
     * @deprecated 使用 [start] 接口传入 [RtcRenderTarget].
     */
    @Deprecated("Use start(RtcRenderTarget)", ReplaceWith("start(SurfaceViewRtcTarget(localRenderer))"))
    fun start(localRenderer: SurfaceViewRenderer) {
        start(SurfaceViewRtcTarget(localRenderer))
    }

    fun attachRemoteRenderer(peerId: String, target: RtcRenderTarget) {
        // The target is recorded even when no peer with this id exists yet.
        remoteRenderTargets[peerId] = target
        if (isGroupCall()) {
            prepareRenderTarget(target, false)
            groupSession?.attachTarget(peerId, target)
        } else {
            peers[peerId]?.attachTarget(target)
        }
    }

    fun detachRemoteRenderer(peerId: String, target: RtcRenderTarget) {
        remoteRenderTargets.remove(peerId)
        if (isGroupCall()) {
            groupSession?.detachTarget(peerId, target)
        } else {
            peers[peerId]?.detachTarget(target)
        }
    }

    fun switchCamera() {
        if (isGroupCall()) {
            groupSession?.switchCamera()
            return
        }
        scope.launch {
            val capturer = videoCapturer ?: return@launch
            val enumerator = ensureCameraEnumerator() ?: return@launch
            val desiredFacing = if (currentCameraFacing == CameraHelper.Facing.FRONT) {
                CameraHelper.Facing.BACK
            } else {
                CameraHelper.Facing.FRONT
            }
            // The new capturer is created before the old one is stopped, so if creation fails the
            // current camera keeps running.
            val newCapturer = createVideoCapturer(enumerator, desiredFacing, cameraEventsHandler()) ?: return@launch
            try {
                // A failing stop is ignored so the switch still goes ahead.
                capturer.stopCapture()
            } catch (_: Exception) {
            }
            surfaceTextureHelper?.let { helper ->
                newCapturer.initialize(helper, appContext, capturerObserver ?: videoSource?.capturerObserver)
            }
            // The new camera starts with the current size and frame rate, not the saved camera
            // values.
            newCapturer.startCapture(currentVideoWidth, currentVideoHeight, currentVideoFps)
            videoCapturer = newCapturer
            currentCameraFacing = desiredFacing
            isCapturing = true
            // 同步预览镜像，避免前后摄切换后的预览翻转问题.
            mainHandler.post {
                localRenderTarget?.setMirror(shouldMirrorPreview())
            }
        }
    }

    fun leave(reason: String? = null) {
        // Only a started call can leave, so repeated leave or destroy calls after the first do
        // nothing. The leave message is sent before cleanupInternal while signalingClient is still
        // set.
        if (!state.compareAndSet(true, false)) return
        userInitiatedLeave = true
        signalingClient?.sendLeave(reason)
        cleanupInternal()
        updateState(CallState.Idle)
    }

    fun destroy() {
        // Leave runs first so the leave message and cleanup happen before the executor is shut
        // down and the scope's job is cancelled.
        leave(reason = "destroy")
        pcExecutor.shutdown()
        scope.coroutineContext[Job]?.cancel()
    }

    fun setLocalVideoEnabled(enable: Boolean) {
        // An unchanged value returns early, so no control update is sent twice.
        if (localVideoEnabled == enable) return
        localVideoEnabled = enable
        if (isGroupCall()) {
            groupSession?.refreshPublishingState()
            return
        }
        ensureLocalVideoPipeline()
        sendControlUpdate(video = enable)
    }

    fun setRemoteVideoEnabled(peerId: String, enable: Boolean) {
        if (isGroupCall()) {
            // The mute set is kept in group mode too, so the per-peer preference is remembered.
            if (!enable) mutedRemotePeers.add(peerId) else mutedRemotePeers.remove(peerId)
            groupSession?.setRemoteVideoEnabled(peerId, enable)
            return
        }
        if (!enable) {
            mutedRemotePeers.add(peerId)
        } else {
            mutedRemotePeers.remove(peerId)
        }
        // The effective value comes from shouldRenderRemote, not from enable alone.
        peers[peerId]?.setRemoteRenderingEnabled(shouldRenderRemote(peerId))
    }

    fun setAllRemoteVideoEnabled(enable: Boolean) {
        if (receiveAllRemoteVideo == enable) return
        receiveAllRemoteVideo = enable
        if (isGroupCall()) {
            groupSession?.setAllRemoteVideoEnabled(enable)
        } else {
            applyRemoteVideoPreferences()
        }
    }

    fun setRemoteAudioEnabled(peerId: String, enable: Boolean) {
        if (isGroupCall()) {
            if (!enable) mutedRemoteAudioPeers.add(peerId) else mutedRemoteAudioPeers.remove(peerId)
            groupSession?.setRemoteAudioEnabled(peerId, enable)
            return
        }
        if (!enable) {
            mutedRemoteAudioPeers.add(peerId)
        } else {
            mutedRemoteAudioPeers.remove(peerId)
        }
        peers[peerId]?.setRemoteAudioEnabled(shouldPlayRemoteAudio(peerId))
    }

    fun setAllRemoteAudioEnabled(enable: Boolean) {
        if (remoteAudioEnabled == enable) return
        remoteAudioEnabled = enable
        if (isGroupCall()) {
            groupSession?.setAllRemoteAudioEnabled(enable)
            return
        }
        peers.forEach { (peerId, holder) ->
            holder.setRemoteAudioEnabled(shouldPlayRemoteAudio(peerId))
        }
    }

    fun applyVideoEncoderConfig(config: InteractiveVideoEncoderConfig) {
        // 始终记录摄像头配置，屏幕共享期间只更新摄像头参数，保留屏幕共享的分辨率/帧率不被覆盖.
        cameraVideoWidth = config.width
        cameraVideoHeight = config.height
        cameraVideoFps = config.fps
        currentVideoCodec = config.codecType
        currentMinBitrateKbps = config.minBitrateKbps
        currentMaxBitrateKbps = config.maxBitrateKbps
        mirrorMode = config.mirrorMode
        // During screen sharing the degradation preference is only saved, so the screen source
        // keeps its own size, frame rate and preference.
        if (currentVideoSourceType == VideoSourceType.SCREEN) {
            savedDegradationPreferenceWhileScreen = config.degradationPreference
        } else {
            currentVideoWidth = config.width
            currentVideoHeight = config.height
            currentVideoFps = config.fps
            degradationPreference = config.degradationPreference
            // The source output is adapted only for the camera.
            videoSource?.adaptOutputFormat(currentVideoWidth, currentVideoHeight, currentVideoFps)
        }
        // Capture restart and bitrate updates run on the peer-connection executor, so isCapturing
        // is read there.
        pcExecutor.execute {
            if (isCapturing) {
                // 屏幕共享不用摄像头采集，跳过 stop/start.
                if (currentVideoSourceType != VideoSourceType.SCREEN) {
                    stopCaptureInternal()
                    startCaptureInternal()
                }
            }
            if (!isGroupCall()) {
                applySenderBitrateToPeers()
            }
        }
        // 镜像模式变更时，同步更新预览渲染器的镜像状态.
        mainHandler.post {
            localRenderTarget?.setMirror(shouldMirrorPreview())
        }
    }

    fun setDefaultAudioRouteToSpeaker(enable: Boolean) {
        audioRouteToSpeaker = enable
        // Communication mode is set before the speakerphone flag because the speaker route is
        // meant for call audio.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = enable
    }

    private fun applySenderBitrateToPeers() {
        peers.values.forEach { holder ->
            val senders = holder.peerConnection.senders
            senders.forEach { sender ->
                val track = sender.track() ?: return@forEach
                // Only video senders get bitrate limits; audio senders are left as they are.
                if (track.kind() == "video") {
                    applyBitrateToSender(sender)
                }
            }
        }
    }

    private fun applyBitrateToSender(sender: RtpSender?) {
        if (sender == null) return
        try {
            val params = sender.parameters
            val encodings = params.encodings
            // With no encodings there is nothing to set, so setParameters is not called.
            if (encodings.isNullOrEmpty()) return
            encodings.forEach { enc ->
                if (currentMinBitrateKbps >= 0) {
                    enc.minBitrateBps = currentMinBitrateKbps * 1000
                }
                if (currentMaxBitrateKbps >= 0) {
                    enc.maxBitrateBps = currentMaxBitrateKbps * 1000
                }
            }
            // The same parameters object read above is written back with only the bitrates
            // changed.
            sender.setParameters(params)
        } catch (e: Exception) {
            Log.w(TAG, "applyBitrateToSender failed: ${e.message}")
        }
    }

    fun setLocalAudioEnabled(enable: Boolean) {
        if (localAudioEnabled == enable) return
        localAudioEnabled = enable
        applyLocalAudioState()
        sendControlUpdate(audio = enable)
    }

    /**
     * 单独控制音频推送，和采集开关解耦.
     */
    fun setPublishLocalAudio(enable: Boolean) {
        if (publishLocalAudio == enable) return
        publishLocalAudio = enable
        applyLocalAudioState()
        // This sends the same audio control update as setLocalAudioEnabled.
        sendControlUpdate(audio = enable)
    }
}
