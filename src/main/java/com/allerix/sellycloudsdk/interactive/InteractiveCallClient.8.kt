package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.SdkLog
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class InteractiveCallClient(
    context: Context,
    private val config: InteractiveCallConfig,
    private val listener: Listener
) {

    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val pcExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    internal var signalingClient: InteractiveSignalingClient? = null
    private var signalingRole: String? = null
    private var eglBase: EglBase? = null
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var cameraEnumerator: CameraEnumerator? = null
    private var localRenderTarget: RtcRenderTarget? = null
    private val remoteRenderTargets: MutableMap<String, RtcRenderTarget> = ConcurrentHashMap()
    private val peers: MutableMap<String, PeerHolder> = ConcurrentHashMap()
    private var currentCallState: CallState = CallState.Idle
    private var currentIceServers: List<PeerConnection.IceServer> = emptyList()
    private var isCapturing = false
    private var currentVideoWidth = 0
    private var currentVideoHeight = 0
    private var currentVideoFps = 0
    private var primaryStatsPeerId: String? = null
    private var groupSession: GroupSessionController? = null
    private var audioModuleEnabled = true
    private var localAudioEnabled = true
    private var publishLocalAudio = true
    private var capturerObserver: CapturerObserver? = null
    private val pendingMessageCallbacks = ConcurrentHashMap<Long, (Throwable?) -> Unit>()
    private var currentVideoSourceType = VideoSourceType.CAMERA
    private var previousCameraCapturer: VideoCapturer? = null
    private var screenCapturer: VideoCapturer? = null

    private fun prepareRenderTarget(target: RtcRenderTarget, mirror: Boolean) {
        // Re-posts itself to the main looper. A caller on another thread returns before the target
        // is initialised.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { prepareRenderTarget(target, mirror) }
            return
        }
        // SDK-owned targets are released first so init starts from a clean renderer; release
        // errors are ignored.
        if (target.ownedBySdk) {
            try { target.release() } catch (_: Throwable) {}
        }
        // eglBase must already exist here, otherwise this throws.
        target.init(eglBase!!.eglBaseContext, null)
        target.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        target.setEnableHardwareScaler(true)
        target.setMirror(mirror)
    }

    private fun shouldInitiateOffer(peerId: String): Boolean {
        if (isGroupCall()) return false
        return when (config.callType) {
            // Group calls never offer here. In one-to-one calls only the callee offers, and only
            // when its id sorts before the peer's ("alice" < "bob", so alice offers). This way at
            // most one side starts negotiation.
            CallType.ONE_TO_ONE -> signalingRole.equals("CALLEE", ignoreCase = true) && config.selfUserId < peerId
            CallType.GROUP -> config.selfUserId < peerId
        }
    }

    /**
     * Matching ignores case. Only "client_leave" maps to 0; timeout, null and any unknown reason
     * map to 1.
     */
    private fun mapLeaveReason(reason: String?): Int {
        return when (reason?.lowercase()) {
            "client_leave" -> 0
            "timeout" -> 1
            else -> 1
        }
    }

    private fun parseParticipantPayload(fallbackUserId: String, payload: JSONObject): InteractiveSignalingClient.ParticipantInfo? {
        // A missing "userId" falls back to fallbackUserId. A blank result yields no participant.
        val userId = payload.optString("userId", fallbackUserId)
        if (userId.isNullOrBlank()) return null
        return InteractiveSignalingClient.ParticipantInfo(
            userId = userId,
            role = payload.optStringOrNull("role"),
            playUrl = payload.optStringOrNull("playUrl"),
            publishUrl = payload.optStringOrNull("publishUrl")
        )
    }

    private fun updateIceServers(turn: InteractiveSignalingClient.TurnCredentials) {
        val servers = mutableListOf<PeerConnection.IceServer>()
        // With no URIs the list becomes empty, which drops any previously set server.
        if (turn.uris.isNotEmpty()) {
            val builder = PeerConnection.IceServer.builder(turn.uris)
            turn.username?.let { builder.setUsername(it) }
            turn.credential?.let { builder.setPassword(it) }
            servers.add(builder.createIceServer())
        }
        currentIceServers = servers
    }

    private fun ensurePeer(peerId: String): PeerHolder {
        // The remote-rendering flag is set once, when the holder is first created.
        return peers[peerId] ?: PeerHolder(peerId).also { holder ->
            peers[peerId] = holder
            // 默认根据当前配置决定该远端是否需要渲染视频
            holder.setRemoteRenderingEnabled(shouldRenderRemote(peerId))
        }
    }

    private fun removePeer(peerId: String, code: Int = 0) {
        val holder = peers.remove(peerId)
        holder?.dispose()
        // Listener callbacks are posted even when no holder existed for peerId.
        mainHandler.post {
            listener.onRemoteVideoEnabled(peerId, false)
            listener.onRemoteAudioEnabled(peerId, false)
            listener.onRemoteParticipantLeft(peerId, code)
        }
        if (primaryStatsPeerId == peerId) {
            // Falls back to any remaining peer, or null when none are left.
            primaryStatsPeerId = peers.keys.firstOrNull()
        }
    }

    private fun createOffer(peerId: String) {
        val holder = ensurePeer(peerId)
        // Runs on the single pcExecutor thread, so offers, answers and capturer changes never
        // overlap.
        pcExecutor.execute {
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            holder.peerConnection.createOffer(CreateOfferObserver(this, holder), constraints)
        }
    }

    internal fun createAnswer(peerId: String) {
        val holder = ensurePeer(peerId)
        pcExecutor.execute {
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            holder.peerConnection.createAnswer(CreateAnswerObserver(this, holder), constraints)
        }
    }

    private fun notifyLocalReady() {
        mainHandler.post { listener.onLocalMediaReady() }
    }

    internal fun notifyError(message: String) {
        mainHandler.post { listener.onError(message) }
    }

    private fun updateState(newState: CallState) {
        // A second Connected is dropped, so the listener sees Connected once even if several peers
        // connect.
        if (currentCallState is CallState.Connected && newState is CallState.Connected) return
        currentCallState = newState
        mainHandler.post { listener.onStateChanged(newState) }
    }

    /**
     * Release order matters. Capture stops before the capturer is disposed, the sink is removed
     * before its track is disposed, tracks go before their sources, and the factory and eglBase
     * are released after everything built on them.
     */
    private fun cleanupInternal() {
        signalingClient?.disconnect()
        groupSession?.dispose()
        groupSession = null
        peers.values.forEach { it.dispose() }
        peers.clear()
        primaryStatsPeerId = null
        pendingMessageCallbacks.clear()
        stopCaptureInternal()
        videoCapturer?.dispose()
        videoCapturer = null
        releaseCaptureTextureResources()
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localRenderTarget?.let { target ->
            localVideoTrack?.removeSink(target.videoSink)
        }
        localVideoTrack?.dispose()
        localVideoTrack = null
        videoSource?.dispose()
        videoSource = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase?.release()
        eglBase = null
        remoteRenderTargets.clear()
        try { previousCameraCapturer?.dispose() } catch (_: Exception) { }
        previousCameraCapturer = null
        try { screenCapturer?.stopCapture() } catch (_: Exception) { }
        try { screenCapturer?.dispose() } catch (_: Exception) { }
        screenCapturer = null
    }

    private fun ensureCameraEnumerator(): CameraEnumerator {
        // The enumerator is cached. Camera2 is preferred, and Camera1 is the fallback.
        val enumerator = cameraEnumerator ?: if (Camera2Enumerator.isSupported(appContext)) {
            Camera2Enumerator(appContext)
        } else {
            Camera1Enumerator(true)
        }
        cameraEnumerator = enumerator
        return enumerator
    }

    private fun createVideoCapturer(
        enumerator: CameraEnumerator?,
        facing: CameraHelper.Facing,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler? = null
    ): VideoCapturer? {
        val enum = enumerator ?: return null
        val names = enum.deviceNames
        // Opens the first camera matching the requested facing
        val select: (CameraHelper.Facing) -> VideoCapturer? = { desired ->
            names.firstOrNull { name ->
                if (desired == CameraHelper.Facing.FRONT) enum.isFrontFacing(name) else enum.isBackFacing(name)
            }?.let { enum.createCapturer(it, eventsHandler) }
        }
        // Falls back to the opposite facing. Returns null only when no camera of either facing
        // exists.
        return select(facing) ?: select(facing.flip())
    }

    private fun CameraHelper.Facing.flip() =
        if (this == CameraHelper.Facing.FRONT) CameraHelper.Facing.BACK else CameraHelper.Facing.FRONT

    private enum class VideoSourceType { CAMERA, SCREEN }
    /**
     * Blocks the caller for up to 3 seconds while the swap runs on pcExecutor. Returns false if
     * there is no videoSource, if the swap throws, or if it doesn't finish in time. Called from
     * pcExecutor itself, the queued task can't start until this returns, so it always waits the
     * full timeout and returns false.
     */
    private fun replaceVideoCapturer(newCapturer: VideoCapturer, isScreencast: Boolean, width: Int, height: Int, fps: Int): Boolean {
        val source = videoSource ?: return false
        val latch = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        pcExecutor.execute {
            try {
                stopCaptureInternal()
                // 保存原始摄像头实例
                val old = videoCapturer
                // On the first switch away from the camera, the camera capturer is kept in
                // previousCameraCapturer so it can be restored later. It is saved only once and is
                // not disposed here.
                if (currentVideoSourceType == VideoSourceType.CAMERA && previousCameraCapturer == null && old != null) {
                    previousCameraCapturer = old
                } else if (currentVideoSourceType != VideoSourceType.CAMERA && old != null) {
                    // 屏幕共享时，之前的捕获器若是屏幕捕获器，清理掉
                    if (old != previousCameraCapturer) {
                        // When switching from one non-camera source to another, the outgoing
                        // capturer is stopped and disposed, unless it is the saved camera
                        // capturer.
                        try { old.stopCapture() } catch (_: Exception) {}
                        try { old.dispose() } catch (_: Exception) {}
                    }
                }
                videoCapturer = newCapturer

                // 切换为屏幕共享时，重建 SurfaceTextureHelper
                if (isScreencast) {
                    // A screencast always gets a fresh SurfaceTextureHelper. A camera reuses the
                    // existing helper when there is one.
                    releaseCaptureTextureResources()
                    try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
                    surfaceTextureHelper = null
                }
                if (surfaceTextureHelper == null) {
                    surfaceTextureHelper = SurfaceTextureHelper.create(
                        "InteractiveCapture",
                        obtainOrCreateEglBase().eglBaseContext
                    )
                }

                // Wrap with frame interceptor
                val baseObserver = source.capturerObserver
                // Frames now pass through the interceptor before reaching the video source.
                capturerObserver = ProcessingCapturerObserver(baseObserver, buildCaptureFrameInterceptor())
                newCapturer.initialize(surfaceTextureHelper, appContext, capturerObserver)
                refreshCaptureGlCallbacks()
                currentVideoWidth = width
                currentVideoHeight = height
                currentVideoFps = fps
                // 显式更新内容类型
                source.setIsScreencast(isScreencast)
                // 切换输出分辨率
                source.adaptOutputFormat(width, height, fps)
                newCapturer.startCapture(width, height, fps)
                isCapturing = true
                ok.set(true)
                // Update preview mirror
                mainHandler.post {
                    // Mirroring is applied on the main thread, where the render target is
                    // prepared.
                    localRenderTarget?.setMirror(shouldMirrorPreview())
                }
            } catch (e: Exception) {
                Log.e("InteractiveCallClient", "replaceVideoCapturer failed: ${e.message}")
                ok.set(false)
            } finally {
                latch.countDown()
            }
        }
        try { latch.await(3, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        return ok.get()
    }

    private fun ensureGroupSession(): GroupSessionController {
        return groupSession ?: GroupSessionController().also { controller ->
            val enabled = audioModuleEnabled && localAudioEnabled && publishLocalAudio
            controller.setLocalAudioEnabled(enabled)
            groupSession = controller
        }
    }

    private fun cameraEventsHandler(): CameraVideoCapturer.CameraEventsHandler =
        object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String?) {
                Log.e("InteractiveCallClient", "Camera error: $errorDescription")
                // Error, disconnect and freeze all trigger the same stop/start restart.
                restartCapturer("error:${errorDescription ?: "unknown"}")
            }

            override fun onCameraDisconnected() {
                Log.w("InteractiveCallClient", "Camera disconnected")
                restartCapturer("disconnected")
            }

            override fun onCameraFreezed(errorDescription: String?) {
                Log.w("InteractiveCallClient", "Camera freezed: $errorDescription")
                restartCapturer("freezed")
            }

            override fun onCameraOpening(cameraName: String?) {
                // no-op
            }

            override fun onFirstFrameAvailable() {
                // no-op
            }

            override fun onCameraClosed() {
                // no-op
            }
        }

    private fun restartCapturer(reason: String) {
        pcExecutor.execute {
            // Only camera capturers are restarted; a screen capturer is left alone. The restart
            // reuses the last width, height and fps recorded for capture.
            val capturer = videoCapturer as? CameraVideoCapturer ?: return@execute
            try {
                capturer.stopCapture()
            } catch (_: Exception) {
            }
            try {
                capturer.startCapture(currentVideoWidth, currentVideoHeight, currentVideoFps)
                isCapturing = true
                SdkLog.i("InteractiveCallClient", "Camera restarted after $reason")
            } catch (e: Exception) {
                // A failed restart leaves capture marked as stopped.
                isCapturing = false
                Log.e("InteractiveCallClient", "Failed to restart camera after $reason: ${e.message}")
            }
        }
    }
}
