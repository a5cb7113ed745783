package com.allerix.sellycloudsdk.interactive

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.ReconnectBackoff
import com.allerix.sellycloudsdk.SdkLog
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack

class InteractiveCallClient(
    private val config: InteractiveCallConfig,
    private val listener: Listener
) {

    companion object {
        private const val TAG = "InteractiveCallClient"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One thread keeps peer-connection work in order. Being a daemon, it does not keep the process
     * alive.
     */
    private val pcExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "InteractiveCall-PC").apply { isDaemon = true }
    }

    internal var signalingClient: InteractiveSignalingClient? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var currentCameraFacing: CameraHelper.Facing = CameraHelper.Facing.FRONT
    private var localRenderTarget: RtcRenderTarget? = null
    private val peers = mutableMapOf<String, PeerHolder>()
    private val state = AtomicBoolean(false)
    private var currentToken: String? = null
    private var tokenExpiresAtSec: Long? = null
    private val tokenSecret: String? = config.authToken
    private val tokenTtlSeconds: Long = config.tokenTtlSeconds
    private var tokenRefreshInFlight = false
    private var idleTimeoutMillis: Long = ReconnectBackoff.DEFAULT_GIVE_UP_MS
    private val iceRestartEscalationThreshold: Int
    private var iceRestartRunnable: Runnable? = null
    private var iceRestartDeadlineMs: Long = 0L
    private var iceRestartAttemptCount: Int = 0
    private var iceRestartPeerId: String? = null
    private var localVideoEnabled = false
    private var receiveAllRemoteVideo = false
    private val mutedRemotePeers = mutableSetOf<String>()
    private var remoteAudioEnabled = false
    private val mutedRemoteAudioPeers = mutableSetOf<String>()
    private var isCapturing = false
    private var currentVideoWidth = 640
    private var currentVideoHeight = 480
    private var currentVideoFps = 15
    private var mirrorMode: InteractiveVideoEncoderConfig.MirrorMode = InteractiveVideoEncoderConfig.MirrorMode.AUTO
    private var primaryStatsPeerId: String? = null
    private var groupSession: GroupSessionController? = null
    private var audioModuleEnabled = false
    private var localAudioEnabled = false
    private var publishLocalAudio = false
    private var currentVideoSourceType: VideoSourceType = VideoSourceType.CAMERA

    private enum class VideoSourceType {
        CAMERA,
        SCREEN
    }

    private fun startCaptureInternal() {
        if (isCapturing) return
        val capturer = videoCapturer ?: return
        try {
            capturer.startCapture(currentVideoWidth, currentVideoHeight, currentVideoFps)
            isCapturing = true
        } catch (e: Exception) {
            Log.e(TAG, "startCaptureInternal failed: ${e.message}")
        }
        // The render target is rebound even when startCapture threw.
        mainHandler.post {
            localRenderTarget?.let { target ->
                prepareRenderTarget(target, shouldMirrorPreview())
                // The sink is removed before being added so repeated starts do not attach it
                // twice. Removing a sink that was never attached is ignored.
                runCatching { localVideoTrack?.removeSink(target.videoSink) }
                localVideoTrack?.addSink(target.videoSink)
            }
        }
    }

    private fun stopCaptureInternal() {
        if (!isCapturing) return
        try {
            videoCapturer?.stopCapture()
        } catch (_: Exception) {
        }
        // The flag is cleared even if stopCapture throws, so a later start is not skipped.
        isCapturing = false
    }

    private fun applyLocalAudioState() {
        // Audio goes out only when all three switches are on.
        val enableAudio = audioModuleEnabled && localAudioEnabled && publishLocalAudio
        localAudioTrack?.setEnabled(enableAudio)
        if (isGroupCall()) {
            groupSession?.setLocalAudioEnabled(enableAudio)
        }
    }

    private fun ensureLocalVideoPipeline() {
        val shouldCapture = localVideoEnabled
        if (shouldCapture) {
            startCaptureInternal()
        } else {
            stopCaptureInternal()
        }
        localVideoTrack?.setEnabled(shouldCapture)
    }

    private fun sendControlUpdate(audio: Boolean? = null, video: Boolean? = null) {
        // Only the keys that were given are sent, so the other media state is left untouched.
        if (audio == null && video == null) return
        val payload = JSONObject()
        audio?.let { payload.put("audio", it) }
        video?.let { payload.put("video", it) }
        signalingClient?.sendControl(payload)
    }

    private fun applyRemoteVideoPreferences() {
        peers.forEach { (peerId, holder) ->
            holder.setRemoteRenderingEnabled(shouldRenderRemote(peerId))
        }
    }

    private fun scheduleIceRestart(peerId: String) {
        if (isGroupCall()) {
            return
        }
        // A second request for the same peer keeps the running loop and its deadline. A request
        // for a different peer replaces it.
        if (iceRestartRunnable != null && iceRestartPeerId == peerId) return
        cancelIceRestart()
        // The deadline is fixed when the loop is first scheduled. Later attempts never extend it.
        val deadline = System.currentTimeMillis() + idleTimeoutMillis
        iceRestartDeadlineMs = deadline
        iceRestartPeerId = peerId
        iceRestartAttemptCount = 0
        val runnable = object : Runnable {
            override fun run() {
                // Once the client is stopped, the runnable returns without reposting, so the loop
                // dies.
                if (!state.get()) return
                if (System.currentTimeMillis() > deadline) {
                    iceRestartRunnable = null
                    iceRestartPeerId = null
                    iceRestartAttemptCount = 0
                    //网络恢复超时：上报 LOST(code=2)，不主动断开信令。
                    notifyRemoteState(peerId, RemoteState.LOST, code = 2, message = "ice restart timeout")
                    updateState(CallState.Failed("ice_failed"))
                    return
                }
                iceRestartAttemptCount += 1
                // The attempt number is copied before the hand-off because the main thread may
                // bump or reset the shared counter before the executor runs this task.
                val currentAttempt = iceRestartAttemptCount
                pcExecutor.execute {
                    try {
                        // Attempts up to the threshold try an in-place ICE restart plus a new
                        // offer. Later attempts tear down the peer and rebuild it.
                        if (currentAttempt <= iceRestartEscalationThreshold) {
                            peers[peerId]?.peerConnection?.restartIce()
                            createOffer(peerId)
                            SdkLog.d(TAG, "ICE restart triggered for $peerId attempt=$currentAttempt")
                        } else {
                            rebuildPeerForIceRestart(peerId)
                            SdkLog.d(TAG, "Peer rebuild triggered for $peerId attempt=$currentAttempt")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "ICE restart/rebuild failed for $peerId: ${e.message}")
                        // Only a failed rebuild ends the loop. A failed in-place restart is logged
                        // and retried on the next tick.
                        if (currentAttempt > iceRestartEscalationThreshold) {
                            cancelIceRestart()
                            notifyRemoteState(
                                peerId,
                                RemoteState.LOST,
                                code = 2,
                                message = "peer rebuild failed"
                            )
                            updateState(CallState.Failed("ice_rebuild_failed"))
                        }
                    }
                }
                // This reschedules itself whatever the executor outcome, with a delay taken from
                // ReconnectBackoff for this attempt. Only the deadline, cancelIceRestart or a
                // stopped state end the loop.
                mainHandler.postDelayed(this, ReconnectBackoff.delayMs(currentAttempt))
            }
        }
        iceRestartRunnable = runnable
        // 立即执行首轮重试
        mainHandler.post(runnable)
    }

    private fun cancelIceRestart() {
        iceRestartRunnable?.let { mainHandler.removeCallbacks(it) }
        iceRestartRunnable = null
        iceRestartDeadlineMs = 0L
        iceRestartAttemptCount = 0
        iceRestartPeerId = null
    }

    private fun rebuildPeerForIceRestart(peerId: String) {
        // The old holder is removed and disposed before ensurePeer runs, so ensurePeer creates a
        // fresh one under the same id.
        peers.remove(peerId)?.dispose()
        ensurePeer(peerId)
        createOffer(peerId)
    }

    private fun shouldRenderRemote(peerId: String): Boolean {
        // The global switch gates everything. Per-peer mutes can only remove peers, never add
        // them.
        if (!receiveAllRemoteVideo) return false
        return !mutedRemotePeers.contains(peerId)
    }

    private fun shouldMirrorPreview(): Boolean = when (mirrorMode) {
        // Even when mirroring is ENABLED, screen capture is never mirrored.
        InteractiveVideoEncoderConfig.MirrorMode.ENABLED -> currentVideoSourceType == VideoSourceType.CAMERA
        InteractiveVideoEncoderConfig.MirrorMode.DISABLED -> false
        InteractiveVideoEncoderConfig.MirrorMode.AUTO -> currentVideoSourceType == VideoSourceType.CAMERA &&
            currentCameraFacing == CameraHelper.Facing.FRONT
    }

    private fun shouldPlayRemoteAudio(peerId: String): Boolean {
        if (!remoteAudioEnabled) return false
        return !mutedRemoteAudioPeers.contains(peerId)
    }

    internal fun handlePeerStats(peerId: String, stats: RtcStatsCollector.RtcStatsSnapshot) {
        // In group calls, only the stats for selfUserId count as local. In one-to-one calls, the
        // first peer to report becomes the primary. The lock makes that first-caller choice
        // atomic.
        val shouldReportLocal = when {
            isGroupCall() && peerId == config.selfUserId -> true
            isGroupCall() -> false
            else -> synchronized(this) {
                if (primaryStatsPeerId == null) {
                    primaryStatsPeerId = peerId
                    true
                } else {
                    primaryStatsPeerId == peerId
                }
            }
        }
        if (shouldReportLocal) {
            mainHandler.post { listener.onLocalStats(stats) }
        }
        // Remote stats are always forwarded, including for the peer that was also reported as
        // local.
        mainHandler.post { listener.onRemoteStats(peerId, stats) }
    }

    private fun connectSignaling() {
        // A token is generated from the secret only when none is set yet. With neither a token nor
        // a secret, this reports an error and no signaling client is created.
        ensureInitialToken()
        if (currentToken.isNullOrBlank()) {
            notifyError("缺少 token，无法建立信令连接，请检查配置。")
            return
        }
        val client = InteractiveSignalingClient(config, signalingListener).also {
            it.updateAuthToken(currentToken, tokenExpiresAtSec)
        }
        this.signalingClient = client
        client.connect()
    }

    private fun ensureInitialToken() {
        if (!currentToken.isNullOrBlank()) return
        val secret = tokenSecret ?: return
        runCatching { generateToken(secret) }
            .onSuccess {
                currentToken = it.token
                tokenExpiresAtSec = it.expiresAtSec
            }
            .onFailure { Log.e(TAG, "Failed to generate initial token", it) }
    }

    private fun handleTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long) {
        // The expiry is recorded even when no refresh is possible.
        tokenExpiresAtSec = tokenExpiresAt
        val secret = tokenSecret
        if (secret.isNullOrBlank()) {
            notifyError("Token 即将过期，但缺少 token secret 无法自动刷新")
            return
        }
        // This flag drops overlapping refresh requests. It is cleared in finally, so a failed
        // refresh can be retried on the next warning.
        if (tokenRefreshInFlight) return
        tokenRefreshInFlight = true
        scope.launch {
            try {
                val refreshed = generateToken(secret)
                currentToken = refreshed.token
                tokenExpiresAtSec = refreshed.expiresAtSec
                // The stored token is updated before sendAuth, so any later reconnect also uses
                // the refreshed token.
                signalingClient?.updateAuthToken(currentToken, tokenExpiresAtSec)
                signalingClient?.sendAuth(refreshed.token)
                SdkLog.d(
                    TAG,
                    "Token refreshed, expiresAt=${refreshed.expiresAtSec}, remaining=$secondsRemaining"
                )
            } catch (t: Throwable) {
                Log.e(TAG, "Refresh token failed", t)
                notifyError("刷新 token 失败: ${t.message}")
            } finally {
                tokenRefreshInFlight = false
            }
        }
    }

    private fun handleTokenExpired(tokenExpiresAt: Long) {
        tokenExpiresAtSec = tokenExpiresAt
        val secret = tokenSecret
        if (secret.isNullOrBlank()) {
            Log.w(
                TAG,
                "Token 已过期 (expiresAt=$tokenExpiresAt)，当前会话不受影响，但断线重连将失败，请重新加入或配置 secret 自动刷新"
            )
            return
        }
        // Expiry takes the same refresh path, reported with zero seconds remaining.
        handleTokenWillExpire(0, tokenExpiresAt)
    }

    private fun generateToken(secret: String): GeneratedToken {
        val signTime = System.currentTimeMillis() / 1000
        val exprTime = signTime + tokenTtlSeconds
        // Fields are joined with no separator, so the field order here is part of the signature.
        // For example, signTime 1000 with a TTL of 3600 gives exprTime 4600.
        val payload = "${config.appId}${config.selfUserId}${config.callId}$signTime$exprTime"
        val sign = hmacSha256Hex(secret, payload)
        val token =
            "appid=${config.appId}&userid=${config.selfUserId}&callid=${config.callId}" +
                "&signtime=$signTime&exprtime=$exprTime&sign=$sign"
        return GeneratedToken(token, exprTime)
    }

    private fun hmacSha256Hex(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val raw = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte HMAC gives a 64-character
        // string.
        return raw.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
