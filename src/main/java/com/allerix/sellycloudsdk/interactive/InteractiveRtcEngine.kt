/*
 * Wraps an InteractiveCallClient behind a channel-style API. Settings are kept in fields, so they
 * can be set before or between calls, and joinChannel replays them onto each new client it builds.
 * The client reports back through callListener, which maps peer ids to user ids, attaches
 * renderers queued by setupRemoteVideo, turns call states into connection states and reasons, and
 * posts events to the event handler on the main thread. joinChannel needs setupLocalVideo first
 * and a resolvable proxy address. leaveChannel tears the client down and clears per-call state but
 * keeps the settings, and a main-thread timer counts the seconds from local media ready until the
 * call goes idle or fails.
 */
package com.allerix.sellycloudsdk.interactive

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.Disposable
import com.allerix.sellycloudsdk.LiveRuntimeConfig
import com.allerix.sellycloudsdk.ProxyAddressResolver
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.net.URI

/**
 * Built only through the companion create; the private constructor keeps just the config, and
 * every other field starts from defaults or from that config.
 */
class InteractiveRtcEngine private constructor(
    private val rtcConfig: InteractiveRtcEngineConfig,
) {
    /** Connection state reasons emitted alongside [InteractiveConnectionState]. */
    object ConnectionReason {
        /** Signaling is attempting to connect. */
        const val SIGNAL_CONNECTING = 0
        /** Signaling connected successfully. */
        const val SIGNAL_CONNECTED = 1
        /** Signaling is retrying after a disconnect. */
        const val SIGNAL_RETRYING = 2
        /** Signaling failed. */
        const val SIGNAL_FAILED = 3
        /** ICE/network retrying. */
        const val ICE_RETRYING = 4
        /** ICE/network failed. */
        const val ICE_FAILED = 5
        /** Client initiated leave. */
        const val CLIENT_LEAVE = 6
        /** Token expired. */
        const val TOKEN_EXPIRED = 7
    }

    /** Client role for co-hosting scenarios. */
    object ClientRole {
        /** Broadcaster. */
        const val BROADCASTER = 1
        /** Audience. */
        const val AUDIENCE = 2
    }

    /**
     * Holds the arguments of a startScreenShare call made while no client exists, so
     * maybeStartPendingScreenShare can replay them once local media is ready.
     */
    private data class ScreenShareRequest(
        val resultCode: Int,
        val data: Intent,
        val width: Int?,
        val height: Int?,
        val fps: Int?,
    )

    /**
     * Only the application context is kept, so any Activity context passed in the config is not
     * retained by the engine.
     */
    private val appContext = rtcConfig.context.applicationContext
    /**
     * Every event-handler call from callListener is posted through this handler so it runs on the
     * main thread; the duration timer also ticks here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var eventHandler: InteractiveRtcEngineEventHandler? = null
    private var callClient: InteractiveCallClient? = null
    private var localCanvas: InteractiveVideoCanvas? = null

    /**
     * Render targets the app assigned per user id, whether attached or still waiting;
     * cleanupRemoteRenderers walks its keys.
     */
    private val remoteCanvasByUserId = mutableMapOf<String, RtcRenderTarget>()
    /**
     * Filled when a participant joins or sends stats; onRemoteParticipantJoined stores each peer
     * id as its own user id, so lookups that fall back to the peer id give the same result.
     */
    private val peerIdToUserId = mutableMapOf<String, String>()
    /**
     * Targets set up for users who have not joined yet; onRemoteParticipantJoined moves each into
     * remoteCanvasByUserId and attaches it.
     */
    private val pendingRenderers = mutableMapOf<String, RtcRenderTarget>()

    private var currentCallId: String? = null
    private var currentUserId: String? = null
    /**
     * Survives leaveChannel, which nulls currentUserId, so connection-state events arriving after
     * leaving still carry the last user id through effectiveUserId.
     */
    private var lastUserId: String? = null
    private var currentCallType: CallType = rtcConfig.defaultCallType

    /**
     * joinChannel pushes localVideoEnabled, receiveAllRemoteVideo, localAudioEnabled,
     * publishLocalAudio and routeToSpeaker onto each new client, and leaveChannel leaves these
     * flags untouched.
     */
    private var localVideoEnabled = true
    private var receiveAllRemoteVideo = true
    /**
     * Per-user video mute list, checked when a participant joins; leaveChannel clears it, so mutes
     * do not carry into the next call.
     */
    private val mutedRemoteUserIds = mutableSetOf<String>()
    /**
     * Not pushed in joinChannel; it takes effect through remoteAudioAllowed when a participant
     * joins and through muteAllRemoteAudioStreams.
     */
    private var receiveAllRemoteAudio = true
    private val mutedRemoteAudioUserIds = mutableSetOf<String>()
    private var localAudioEnabled = true
    private var publishLocalAudio = true
    private var clientRole: Int = ClientRole.BROADCASTER
    private var videoEncoderConfig: InteractiveVideoEncoderConfig = InteractiveVideoEncoderConfig()
    private var routeToSpeaker = true
    /**
     * Set when local media is ready and cleared by maybeReportLeave, so onLeaveChannel fires at
     * most once per join even if both Idle and Failed arrive.
     */
    private var hasJoinedChannel = false
    private var durationSeconds: Long = 0
    /**
     * Non-null while the timer runs; the runnable reposts itself only while this is set, so
     * nulling it in stopDurationTimer ends the loop even during a tick.
     */
    private var durationRunnable: Runnable? = null
    private var captureVideoProcessor: VideoProcessor? = null
    private val captureVideoFrameObservers = mutableListOf<VideoFrameObserver>()
    private val renderVideoFrameObservers = mutableListOf<VideoFrameObserver>()
    /**
     * Volatile so a write on one thread is visible to isScreenSharing on another; start calls set
     * it, and stop calls, leaveChannel or a screen_share_stopped event for the local user clear
     * it.
     */
    @Volatile
    private var screenSharing: Boolean = false
    /**
     * At most one queued request; each startScreenShare without a client replaces it, and
     * stopScreenShare or leaveChannel drop it.
     */
    private var pendingScreenShare: ScreenShareRequest? = null

    /**
     * Updates engine bookkeeping at once on the calling thread and defers every eventHandler call
     * to the main looper.
     */
    private val callListener = object : InteractiveCallClient.Listener {
        override fun onLocalMediaReady() {
            hasJoinedChannel = true
            lastUserId = currentUserId ?: lastUserId
            // Channel and uid are read before posting, so a later leaveChannel that nulls them
            // does not change what onJoinChannelSuccess reports; null becomes an empty string.
            val channel = currentCallId.orEmpty()
            val uid = effectiveUserId().orEmpty()
            startDurationTimer()
            // A screen share requested before the client existed starts here, now that local media
            // is up.
            maybeStartPendingScreenShare()
            mainHandler.post {
                eventHandler?.onJoinChannelSuccess(channel, uid, 0)
            }
        }

        override fun onRemoteParticipantJoined(peerId: String) {
            val userId = peerId
            peerIdToUserId[peerId] = userId
            // A renderer queued by setupRemoteVideo before this user joined is attached now.
            pendingRenderers.remove(userId)?.let { target ->
                remoteCanvasByUserId[userId] = target
                callClient?.attachRemoteRenderer(peerId, target)
            }

            // Choices made before the join are applied to the new peer: video follows only the
            // per-user list, while audio also honours the mute-all flag through
            // remoteAudioAllowed.
            val muted = mutedRemoteUserIds.contains(userId)
            callClient?.setRemoteVideoEnabled(peerId, !muted)
            callClient?.setRemoteAudioEnabled(peerId, remoteAudioAllowed(userId))
            mainHandler.post {
                eventHandler?.onUserJoined(userId, 0)
            }
        }

        override fun onRemoteParticipantLeft(peerId: String, code: Int) {
            // Falls back to the peer id if no mapping exists; both the attached and the queued
            // targets are dropped, so a user who rejoins needs setupRemoteVideo again.
            val userId = peerIdToUserId.remove(peerId) ?: peerId
            remoteCanvasByUserId[userId]?.let { target ->
                callClient?.detachRemoteRenderer(peerId, target)
            }
            remoteCanvasByUserId.remove(userId)
            pendingRenderers.remove(userId)
            mainHandler.post {
                eventHandler?.onUserLeave(userId, code)
            }
        }

        override fun onStateChanged(state: InteractiveCallClient.CallState) {
            // Disconnecting is reported as Reconnecting with SIGNAL_RETRYING, and Idle as
            // Disconnected with CLIENT_LEAVE.
            val connection = when (state) {
                is InteractiveCallClient.CallState.Idle -> InteractiveConnectionState.Disconnected
                is InteractiveCallClient.CallState.Connecting -> InteractiveConnectionState.Connecting
                is InteractiveCallClient.CallState.Connected -> InteractiveConnectionState.Connected
                is InteractiveCallClient.CallState.Disconnecting -> InteractiveConnectionState.Reconnecting
                is InteractiveCallClient.CallState.Failed -> InteractiveConnectionState.Failed
            }
            val userId = effectiveUserId()
            val reason = when (state) {
                is InteractiveCallClient.CallState.Connected -> ConnectionReason.SIGNAL_CONNECTED
                is InteractiveCallClient.CallState.Connecting -> ConnectionReason.SIGNAL_CONNECTING
                is InteractiveCallClient.CallState.Disconnecting -> ConnectionReason.SIGNAL_RETRYING
                is InteractiveCallClient.CallState.Failed -> ConnectionReason.SIGNAL_FAILED
                is InteractiveCallClient.CallState.Idle -> ConnectionReason.CLIENT_LEAVE
            }
            mainHandler.post {
                eventHandler?.onConnectionStateChanged(connection, reason, userId)
            }
            // Idle and Failed both end the session for duration purposes; maybeReportLeave posts
            // onLeaveChannel only once even if both arrive.
            if (state is InteractiveCallClient.CallState.Idle) {
                maybeReportLeave()
            }
            if (state is InteractiveCallClient.CallState.Failed) {
                maybeReportLeave()
                mainHandler.post {
                    eventHandler?.onError("call_failed", state.reason)
                }
            }
        }

        override fun onError(message: String) {
            mainHandler.post {
                eventHandler?.onError("client_error", message)
            }
        }

        override fun onLocalStats(stats: RtcStatsCollector.RtcStatsSnapshot) {
            // Uses currentUserId directly, so after leaveChannel local stats carry an empty user
            // id rather than lastUserId.
            val userId = currentUserId.orEmpty()
            val stream = stats.uplink.toStreamStats(userId, stats.rttMs)
            mainHandler.post {
                eventHandler?.onLocalVideoStats(stream)
            }
        }

        override fun onRemoteStats(peerId: String, stats: RtcStatsCollector.RtcStatsSnapshot) {
            val userId = peerIdToUserId[peerId] ?: peerId
            // Stats from a peer not yet seen as joined add a mapping from that peer id to itself.
            peerIdToUserId.putIfAbsent(peerId, userId)
            val stream = stats.downlink.toStreamStats(userId, stats.rttMs)
            mainHandler.post {
                eventHandler?.onRemoteVideoStats(stream)
            }
        }

        override fun onRemoteVideoEnabled(peerId: String, enabled: Boolean) {
            val userId = peerIdToUserId[peerId] ?: peerId
            mainHandler.post {
                eventHandler?.onRemoteVideoEnabled(enabled, userId)
            }
        }

        override fun onRemoteAudioEnabled(peerId: String, enabled: Boolean) {
            val userId = peerIdToUserId[peerId] ?: peerId
            mainHandler.post {
                eventHandler?.onRemoteAudioEnabled(enabled, userId)
            }
        }

        override fun onStreamStateChanged(
            peerId: String,
            state: RemoteState,
            code: Int,
            message: String?
        ) {
            val userId = peerIdToUserId[peerId] ?: peerId
            // Only an event for the local user whose message contains screen_share_stopped clears
            // the flag, so isScreenSharing turns false when the client reports the share ended.
            if (userId == currentUserId && message?.contains("screen_share_stopped") == true) {
                screenSharing = false
            }
            mainHandler.post {
                eventHandler?.onStreamStateChanged(userId, state, code, message)
            }
        }

        override fun onMessage(from: String, message: String) {
            mainHandler.post {
                eventHandler?.onMessageReceived(message, from)
            }
        }

        override fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long) {
            // The handler gets the client's current token, or null when no client exists,
            // alongside the expiry time.
            val latest = callClient?.peekCurrentToken()
            mainHandler.post {
                eventHandler?.onTokenWillExpire(latest, tokenExpiresAt)
            }
        }

        override fun onTokenExpired(tokenExpiresAt: Long) {
            val latest = callClient?.peekCurrentToken()
            mainHandler.post {
                eventHandler?.onTokenExpired(latest, tokenExpiresAt)
            }
        }
    }

    /**
     * Posted callbacks read this field when they run, so they go to whichever handler is set at
     * that moment; null stops delivery.
     */
    fun setEventHandler(handler: InteractiveRtcEngineEventHandler?) {
        eventHandler = handler
    }

    /**
     * 启用/禁用本地视频采集与上行
     * @param enable true=开启采集上行；false=关闭采集上行
     */
    fun enableLocalVideo(enable: Boolean) {
        // Stored for the next join; the handler is called directly on the caller's thread, not
        // posted, with the local user id, which is null outside a call.
        localVideoEnabled = enable
        callClient?.setLocalVideoEnabled(enable)
        if (!enable) {
            eventHandler?.onRemoteVideoEnabled(false, currentUserId)
        } else {
            eventHandler?.onRemoteVideoEnabled(true, currentUserId)
        }
    }

    /**
     * 接收/静音指定远端的媒体（视频）
     * @param userId 远端用户ID
     * @param muted true=不接收该远端视频；false=接收
     */
    fun muteRemoteVideoStream(userId: String, muted: Boolean) {
        // The user id is passed where the client takes a peer id; the two match because joined
        // peers map to themselves. The set keeps the choice for peers that join later.
        if (muted) mutedRemoteUserIds.add(userId) else mutedRemoteUserIds.remove(userId)
        callClient?.setRemoteVideoEnabled(userId, !muted)
    }

    /**
     * 同时为所有远端设置是否接收视频
     * @param muted true=全部静音（不接收）；false=全部不静音
     */
    fun muteAllRemoteVideoStreams(muted: Boolean) {
        // Only the flag and the current client change; the per-user set stays as is, and
        // joinChannel pushes the flag to the next client.
        receiveAllRemoteVideo = !muted
        callClient?.setAllRemoteVideoEnabled(!muted)
    }

    /**
     * 接收/静音指定远端音频
     * @param userId 远端用户ID
     * @param muted true=不接收该远端音频；false=接收
     */
    fun muteRemoteAudioStream(userId: String, muted: Boolean) {
        // The set is consulted through remoteAudioAllowed when this user joins, so a mute made
        // before the join still applies.
        if (muted) mutedRemoteAudioUserIds.add(userId) else mutedRemoteAudioUserIds.remove(userId)
        callClient?.setRemoteAudioEnabled(userId, !muted)
    }

    /**
     * 为所有远端设置是否接收音频
     * @param muted true=全部音频静音；false=全部开启
     */
    fun muteAllRemoteAudioStreams(muted: Boolean) {
        // Besides the client call, the flag feeds remoteAudioAllowed for peers that join later.
        receiveAllRemoteAudio = !muted
        callClient?.setAllRemoteAudioEnabled(!muted)
    }

    /**
     * 启用/禁用本地音频上行
     * @param enable true=开启采集并发布；false=关闭采集/发布
     */
    fun enableLocalAudio(enable: Boolean) {
        localAudioEnabled = enable
        callClient?.setLocalAudioEnabled(enable)
        // Like enableLocalVideo, this calls the handler directly on the caller's thread with the
        // local user id.
        eventHandler?.onRemoteAudioEnabled(enable, currentUserId)
    }

    /** 设置采集视频前处理，传 null 取消 */
    fun setCaptureVideoProcessor(processor: VideoProcessor?) {
        // Kept so joinChannel can set it on the next client.
        captureVideoProcessor = processor
        callClient?.setCaptureVideoProcessor(processor)
    }

    /** 注册采集帧观察者，返回可取消句柄 */
    fun addCaptureVideoFrameObserver(observer: VideoFrameObserver): Disposable {
        // The client receives a new copy of the whole list after each change; adding the same
        // observer twice registers it twice.
        captureVideoFrameObservers.add(observer)
        callClient?.setCaptureVideoFrameObservers(captureVideoFrameObservers.toList())
        // Disposing pushes the shortened list only if the observer was still registered, so
        // disposing twice does nothing more.
        return Disposable {
            if (captureVideoFrameObservers.remove(observer)) {
                callClient?.setCaptureVideoFrameObservers(captureVideoFrameObservers.toList())
            }
        }
    }

    /** 注册渲染帧观察者，返回可取消句柄 */
    fun addRenderVideoFrameObserver(observer: VideoFrameObserver): Disposable {
        // Same pattern as capture observers, for frames on the render side.
        renderVideoFrameObservers.add(observer)
        callClient?.setRenderVideoFrameObservers(renderVideoFrameObservers.toList())
        return Disposable {
            if (renderVideoFrameObservers.remove(observer)) {
                callClient?.setRenderVideoFrameObservers(renderVideoFrameObservers.toList())
            }
        }
    }

    /**
     * 启动屏幕共享（使用 MediaProjection）
     * @param resultCode onActivityResult 中的 resultCode
     * @param data onActivityResult 中的 data
     * @param width 共享区域宽（可选）
     * @param height 共享区域高（可选）
     * @param fps 帧率（可选）
     */
    fun startScreenShare(
        resultCode: Int,
        data: Intent,
        width: Int? = null,
        height: Int? = null,
        fps: Int? = null
    ): Boolean {
        // With no client, the request is queued and true is returned, meaning only queued; it
        // starts in onLocalMediaReady.
        val request = ScreenShareRequest(resultCode, data, width, height, fps)
        val client = callClient
        if (client == null) {
            pendingScreenShare = request
            return true
        }
        // On failure the flag and any queued request are left as they were.
        val ok = client.startScreenShare(resultCode, data, width, height, fps)
        if (ok) {
            screenSharing = true
            pendingScreenShare = null
        }
        return ok
    }

    /** 停止屏幕共享 */
    fun stopScreenShare(): Boolean {
        // A queued share is dropped first; with no client, stopping counts as success.
        pendingScreenShare = null
        val ok = callClient?.stopScreenShare() ?: true
        if (ok) {
            screenSharing = false
        }
        return ok
    }

    /** 当前是否正在屏幕共享 */
    fun isScreenSharing(): Boolean = screenSharing

    /** 发送实时通道文本消息（可选） */
    fun sendMessage(message: String, toUserId: String? = null, callback: ((Throwable?) -> Unit)? = null) {
        // When there is no client, the callback receives an IllegalStateException instead.
        callClient?.sendMessage(message, toUserId, callback)
            ?: callback?.invoke(IllegalStateException("call client not ready"))
    }

    /** 更新 token 与过期时间（可选） */
    fun renewToken(newToken: String, expiresAtSec: Long? = null) {
        // Ignored when no client exists; the token is not stored for a later join.
        callClient?.renewToken(newToken, expiresAtSec)
    }

    /**
     * 设置角色（1=主播，2=观众；默认主播）
     */
    fun setClientRole(role: Int) {
        // Only stored; the role is never passed to the call client.
        clientRole = role
    }

    /**
     * 设置视频编码参数（分辨率/帧率）
     * @param config 编码参数配置
     */
    fun setVideoEncoderConfiguration(config: InteractiveVideoEncoderConfig) {
        // Kept for the next join, where its width, height and fps also go into
        // InteractiveCallConfig.
        videoEncoderConfig = config
        callClient?.applyVideoEncoderConfig(config)
    }

    /** 设置默认音频路由为扬声器（true）或听筒/耳机（false） */
    fun setDefaultAudioRoutetoSpeakerphone(enable: Boolean) {
        // Stored so joinChannel can apply the route to the next client.
        routeToSpeaker = enable
        callClient?.setDefaultAudioRouteToSpeaker(enable)
    }

    /**
     * Must run before joinChannel, which starts the client with this target; during a call the new
     * target is attached at once.
     */
    fun setupLocalVideo(canvas: InteractiveVideoCanvas) {
        localCanvas = canvas
        callClient?.attachLocalRenderer(canvas.renderTarget)
    }

    /**
     * Finds the peer by scanning for a mapping whose value is this user id; the target is recorded
     * either way, and if no peer is known it also waits in pendingRenderers until the user joins.
     */
    fun setupRemoteVideo(canvas: InteractiveVideoCanvas) {
        remoteCanvasByUserId[canvas.userId] = canvas.renderTarget
        val peerId = peerIdToUserId.entries.firstOrNull { it.value == canvas.userId }?.key
        if (peerId != null) {
            callClient?.attachRemoteRenderer(peerId, canvas.renderTarget)
        } else {
            // Remote user not present yet; attach once they join.
            pendingRenderers[canvas.userId] = canvas.renderTarget
        }
    }

    /**
     * Detaches only when both a recorded target and a known peer exist; a queued target is simply
     * forgotten.
     */
    fun clearRemoteVideo(userId: String) {
        val target = remoteCanvasByUserId.remove(userId)
        pendingRenderers.remove(userId)
        val peerId = peerIdToUserId.entries.firstOrNull { it.value == userId }?.key
        if (target != null && peerId != null) {
            callClient?.detachRemoteRenderer(peerId, target)
        }
    }

    /**
     * Throws if setupLocalVideo was not called, leaves any current call, records ids, resolves the
     * signaling URL and builds a fresh client. If the URL cannot be resolved, onError is posted
     * and no client is created, though the ids are already set.
     */
    fun joinChannel(
        token: String?,
        callId: String,
        userId: String,
        options: InteractiveChannelMediaOptions,
        tokenSecret: String? = null,
        tokenExpiresAtSec: Long? = null,
        tokenTtlSeconds: Long = 600L
    ) {
        val local = localCanvas
            ?: throw IllegalStateException("setupLocalVideo must be called before joinChannel")

        // A new join replaces the old call, which also clears per-call maps and mute lists.
        if (callClient != null) {
            leaveChannel()
        }

        currentCallId = callId
        currentUserId = userId
        lastUserId = userId
        currentCallType = options.callType

        val signalingUrl = resolveSignalingUrl()
        if (signalingUrl == null) {
            mainHandler.post {
                eventHandler?.onError(
                    "signaling_unavailable",
                    "信令地址解析失败，请检查代理地址配置",
                )
            }
            return
        }

        // A null token falls back to the default in the engine config.
        val tokenValue = token ?: rtcConfig.defaultToken

        // The camera always starts front-facing; video size and fps come from the last encoder
        // config set.
        val config = InteractiveCallConfig(
            signalingUrl = signalingUrl,
            appId = rtcConfig.appId,
            callId = callId,
            selfUserId = userId,
            callType = options.callType,
            authToken = tokenValue,
            tokenExpiresAtSec = tokenExpiresAtSec,
            tokenSecret = tokenSecret,
            tokenTtlSeconds = tokenTtlSeconds,
            cameraFacing = CameraHelper.Facing.FRONT,
            videoWidth = videoEncoderConfig.width,
            videoHeight = videoEncoderConfig.height,
            videoFps = videoEncoderConfig.fps
        )

        val client = InteractiveCallClient(appContext, config, callListener)
        // Until callClient is assigned below, engine methods and listener code still see the
        // previous value, which is null after leaveChannel.
        client.start(local.renderTarget)
        client.applyVideoEncoderConfig(videoEncoderConfig)
        client.setLocalVideoEnabled(localVideoEnabled)
        client.setAllRemoteVideoEnabled(receiveAllRemoteVideo)
        client.setLocalAudioEnabled(localAudioEnabled)
        client.setPublishLocalAudio(publishLocalAudio)
        client.setDefaultAudioRouteToSpeaker(routeToSpeaker)
        client.setCaptureVideoProcessor(captureVideoProcessor)
        client.setCaptureVideoFrameObservers(captureVideoFrameObservers.toList())
        client.setRenderVideoFrameObservers(renderVideoFrameObservers.toList())
        callClient = client
    }

    /**
     * localCanvas, settings and lastUserId survive, so a later join can reuse them;
     * hasJoinedChannel and the duration timer end only when the client reports Idle or Failed.
     */
    fun leaveChannel() {
        callClient?.stopScreenShare()
        callClient?.let { it.leave("client_leave"); it.destroy() }
        // Runs before callClient is cleared, so clearRemoteVideo can still reach the client to
        // detach each target.
        cleanupRemoteRenderers()
        callClient = null
        currentCallId = null
        currentUserId = null
        peerIdToUserId.clear()
        pendingRenderers.clear()
        mutedRemoteUserIds.clear()
        mutedRemoteAudioUserIds.clear()
        pendingScreenShare = null
        screenSharing = false
    }

    fun switchCamera() {
        callClient?.switchCamera()
    }

    fun destroy() {
        leaveChannel()
        // leaveChannel has already destroyed the client and cleared callClient.
        callClient?.destroy()
        callClient = null
        // Cleared only here, so joinChannel after destroy throws until setupLocalVideo is called
        // again.
        localCanvas = null
    }

    private fun cleanupRemoteRenderers() {
        // The keys are copied first because clearRemoteVideo removes entries from the map being
        // walked.
        val userIds = remoteCanvasByUserId.keys.toList()
        userIds.forEach { clearRemoteVideo(it) }
    }

    private fun resolveSignalingUrl(): String? {
        val proxyAddress = LiveRuntimeConfig.proxyAddress
        if (proxyAddress.isBlank()) {
            Log.e(TAG, "proxyAddress is blank; signaling url cannot be resolved.")
            return null
        }

        val realIp = runCatching {
            ProxyAddressResolver.resolveRealIp(proxyAddress, ProxyAddressResolver.StreamMode.SIGNALING)
        }.getOrNull()

        if (realIp.isNullOrBlank()) {
            Log.e(TAG, "Failed to resolve real IP from proxy")
            return null
        }

        val prefix = rtcConfig.signalingUrlPrefix.trim().ifBlank { "ws://" }
        val suffix = rtcConfig.signalingUrlSuffix.trim().ifBlank { "/ws/signaling" }
        val (host, port) = parseHostPort(realIp)
        val hostPort = formatHostPort(host, port)

        return prefix + hostPort + suffix
    }

    /**
     * Handles three shapes: a full URI, a bracketed IPv6 literal, or host:port with exactly one
     * colon. Anything else, including a bare IPv6 address with several colons, comes back whole
     * with no port.
     */
    private fun parseHostPort(input: String): Pair<String, Int?> {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return trimmed to null

        if (trimmed.contains("://")) {
            return try {
                // If parsing throws or there is no host, the trimmed input is used; a URI port of
                // -1 means none was given.
                val uri = URI(trimmed)
                val host = uri.host ?: trimmed
                val port = if (uri.port >= 0) uri.port else null
                host to port
            } catch (_: Exception) {
                trimmed to null
            }
        }

        // Bracketed IPv6 literal, optionally followed by ":port".
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            // end > 1 rejects an empty pair of brackets. Example: [::1]:8443 gives end 4, host ::1
            // and port 8443, while a non-numeric port after the colon gives null.
            if (end > 1) {
                val host = trimmed.substring(1, end)
                val port = if (end + 1 < trimmed.length && trimmed[end + 1] == ':') {
                    trimmed.substring(end + 2).toIntOrNull()
                } else {
                    null
                }
                return host to port
            }
        }

        val lastColon = trimmed.lastIndexOf(':')
        // lastColon > 0 excludes a leading colon. Example: a:80 gives (a, 80), while a:b is
        // returned whole with no port because b is not a number.
        val hasSingleColon = lastColon > 0 && trimmed.indexOf(':') == lastColon
        if (hasSingleColon) {
            val port = trimmed.substring(lastColon + 1).toIntOrNull()
            if (port != null) {
                val host = trimmed.substring(0, lastColon)
                return host to port
            }
        }

        return trimmed to null
    }

    private fun formatHostPort(host: String, port: Int?): String {
        if (host.isBlank()) return host
        // A host containing a colon is bracketed so the port separator stays clear: (::1, 8443)
        // becomes [::1]:8443, while (a, null) stays a.
        val normalizedHost = if (host.contains(":") && !host.startsWith("[")) {
            "[$host]"
        } else {
            host
        }
        return if (port != null) {
            "$normalizedHost:$port"
        } else {
            normalizedHost
        }
    }

    /**
     * Restarts from zero on each call; the first tick after one second reports onDuration(1), then
     * one more every second. Ticks already run on the main thread, so the handler is called
     * without posting.
     */
    private fun startDurationTimer() {
        stopDurationTimer()
        durationSeconds = 0
        durationRunnable = object : Runnable {
            override fun run() {
                durationSeconds += 1
                eventHandler?.onDuration(durationSeconds)
                if (durationRunnable != null) {
                    mainHandler.postDelayed(this, 1000)
                }
            }
        }
        mainHandler.postDelayed(durationRunnable!!, 1000)
    }

    /**
     * Returns the seconds counted so far and resets the counter; after 42 ticks it returns 42 and
     * leaves 0.
     */
    private fun stopDurationTimer(): Long {
        durationRunnable?.let { mainHandler.removeCallbacks(it) }
        durationRunnable = null
        val total = durationSeconds
        durationSeconds = 0
        return total
    }

    /**
     * Called only from onLocalMediaReady; if the start fails, the request stays queued until a
     * later ready, a stop or a leave.
     */
    private fun maybeStartPendingScreenShare() {
        val request = pendingScreenShare ?: return
        val ok = callClient?.startScreenShare(
            request.resultCode,
            request.data,
            request.width,
            request.height,
            request.fps
        ) ?: false
        if (ok) {
            screenSharing = true
            pendingScreenShare = null
        }
    }

    private fun maybeReportLeave() {
        if (!hasJoinedChannel) return
        hasJoinedChannel = false
        // The total is narrowed to Int for the handler.
        val total = stopDurationTimer()
        mainHandler.post {
            eventHandler?.onLeaveChannel(total.toInt())
        }
    }

    private fun effectiveUserId(): String? = currentUserId ?: lastUserId

    /**
     * Example: with mute-all off, a user in the mute set gets false; with mute-all on, every user
     * gets false.
     */
    private fun remoteAudioAllowed(userId: String): Boolean {
        return receiveAllRemoteAudio && !mutedRemoteAudioUserIds.contains(userId)
    }

    /**
     * uplink feeds local stats and downlink feeds remote stats; the packet loss rate goes into
     * rxPacketsLost as is.
     */
    private fun RtcStatsCollector.DirectionStats.toStreamStats(
        userId: String,
        rtt: Double?
    ): InteractiveStreamStats {
        return InteractiveStreamStats(
            userId = userId,
            width = width,
            height = height,
            frameRate = fps,
            videoCodecType = videoCodec,
            audioCodecType = audioCodec,
            videoBitrate = videoBitrateKbps,
            audioBitrate = audioBitrateKbps,
            rtt = rtt,
            rxPacketsLost = packetLossRate,
            // The collector counts decoded frames, not failed ones, so no failure count is known.
            frameDecodeFailures = null
        )
    }

    companion object {
        private const val TAG = "InteractiveRtcEngine"

        /**
         * The only way to build an engine, since the constructor is private.
         */
        fun create(config: InteractiveRtcEngineConfig): InteractiveRtcEngine {
            return InteractiveRtcEngine(config)
        }

        /** 释放 RTC 引擎实例，避免泄漏 */
        fun destroy(engine: InteractiveRtcEngine?) {
            // A null engine is ignored.
            engine?.destroy()
        }
    }
}
