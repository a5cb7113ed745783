/*
 * Plays a remote WebRTC stream over WHEP (WebRTC-HTTP Egress Protocol). play builds an endpoint
 * URL, creates a receive-only PeerConnection on an IO coroutine and hands offer creation to an SDP
 * observer; sendSdpWithRetry later posts that offer over HTTP and returns the answer text. Every
 * play and every cleanup changes currentSessionId, and callbacks check isSessionValid to drop
 * results from a dead connection. A first-audio poller, a no-data monitor and the network listener
 * feed scheduleReconnect, which re-enters doPlay with isReconnect until the idle deadline passes.
 * State is shared across the Main, IO and Default dispatchers, and stop or cleanup undo everything
 * that play set up.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.allerix.sellycloudsdk.render.ProxyVideoSink
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.render.SurfaceViewRtcTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SellyXorFrameCrypto
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * coroutineScope runs every launch except the factory release in cleanup. When sharedEglContext is
 * null, a local EglBase is created on first use and released by cleanup.
 */
class WhepClient(
    private val context: Context,
    internal val coroutineScope: CoroutineScope,
    internal val renderTarget: RtcRenderTarget,
    private val sharedEglContext: EglBase.Context? = null
) {

    /**
     * Wraps the renderer in a SurfaceViewRtcTarget and delegates to the primary constructor.
     */
    constructor(
        context: Context,
        coroutineScope: CoroutineScope,
        surfaceViewRenderer: SurfaceViewRenderer,
        sharedEglContext: EglBase.Context? = null
    ) : this(context, coroutineScope, SurfaceViewRtcTarget(surfaceViewRenderer), sharedEglContext)
    
    companion object {
        private const val TAG = "WhepClient"
        // Only checks that the string is made of hex digits; even length and the optional 0x
        // prefix are handled in applyXorFrameDecryptor.
        private val HEX_KEY_REGEX = "^[0-9a-fA-F]+$".toRegex()
        // At one poll every STATS_POLL_INTERVAL_MS, 4 flat polls means about 8 s without inbound
        // bytes before the first reconnect. After a reconnect is scheduled, the threshold drops to
        // MIN_NO_FRAME_THRESHOLD (2 polls, about 4 s) until the bytes grow again.
        private const val DEFAULT_NO_FRAME_THRESHOLD = 4
        private const val MIN_NO_FRAME_THRESHOLD = 2
        private const val STATS_POLL_INTERVAL_MS = 2000L
        // Shared by every instance in the process; set to true after
        // WebRtcInitializer.ensureInitialized returns in doPlay.
        @Volatile
        private var isWebRtcInitialized = false
        @Volatile
        private var isInitializing = false
    }
    
    private var scPlayerStateListener: SCPlayerStateListener? = null
    private var onFirstFrameRenderedListener: (() -> Unit)? = null
    /**
     * Reset to false by each doPlay, so the first-frame listener fires at most once per session.
     */
    private var hasFirstFrameRendered = false
    private var onFirstAudioFrameRenderedListener: (() -> Unit)? = null
    private var hasFirstAudioFrameRendered = false
    /**
     * The running first-audio poll job, or null; cleared on completion only if it still refers to
     * that same job.
     */
    private var firstAudioFrameJob: Job? = null
    private var statsListener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)? = null
    /**
     * Holds the normalized hex key once applyXorFrameDecryptor accepts it. The two crypto objects
     * next to it are disposed and nulled both there and in cleanup.
     */
    internal var xorHexKey: String? = null
    internal var xorVideoCrypto: SellyXorFrameCrypto? = null
    internal var xorAudioCrypto: SellyXorFrameCrypto? = null

    private var localEglBase: EglBase? = null
    /**
     * Prefers the shared context. Otherwise it creates an EglBase on first access and reuses it
     * until cleanup nulls localEglBase and releases it, so the encoder and decoder factories of
     * one PeerConnectionFactory see the same context.
     */
    private val eglContext: EglBase.Context
        get() = sharedEglContext ?: (localEglBase ?: EglBase.create().also { localEglBase = it }).eglBaseContext
    /**
     * Outlives a single session: cleanupPreviousSession keeps it, and only cleanup disposes it.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    /**
     * Stored only after factory creation succeeds, so it is always released together with the
     * factory it belongs to.
     */
    private var audioDeviceModule: AudioDeviceModule? = null
    private var statsCollector: RtcStatsCollector? = null

    private var proxyVideoSink: ProxyVideoSink? = null

    internal var remoteVideoTrack: VideoTrack? = null
    internal var remoteAudioTrack: AudioTrack? = null
    internal var isVideoTrackAttached: Boolean = false

    /**
     * Volatile because the monitor coroutines on Dispatchers.Default read these while
     * setVideoEnabled and setAudioEnabled change them from the caller's thread.
     */
    @Volatile internal var remoteVideoEnabled: Boolean = true
    @Volatile internal var remoteAudioEnabled: Boolean = true

    /**
     * Config of the running session, used by setVideoEnabled to re-attach video; cleanup sets it
     * back to null.
     */
    private var lastConfig: WhepConfig? = null

    /**
     * Kept across reconnects and cleared only by stopInternal. While either value is null,
     * scheduleReconnect and the network listener do nothing.
     */
    private var lastPlayUrl: String? = null
    private var lastPlayConfig: WhepConfig? = null
    private var reconnectJob: Job? = null
    /**
     * The next reconnect uses reconnectAttempt + 1 for its backoff delay. A fresh play and a
     * network-driven restart reset it to 0.
     */
    private var reconnectAttempt: Int = 0
    /**
     * 0 means no deadline yet. The first scheduleReconnect sets it to now + idleTimeoutMs, and
     * reconnect plays keep it, so the timeout counts from the first failure.
     */
    private var reconnectDeadlineMs: Long = 0L
    /**
     * Set by stopInternal and cleared by doPlay. Running reconnect and monitor coroutines check it
     * so that a stop wins over work already scheduled.
     */
    @Volatile private var userInitiatedStop: Boolean = false
    /**
     * Total time reconnects may keep trying. A value of 0 or less never sets a deadline, so
     * retries continue without a time limit.
     */
    private var idleTimeoutMs: Long = 60_000L
    private val firstAudioFramePollIntervalMs: Long = 200L

    /**
     * True while a reconnect play is under way; cleanupPreviousSession and resetReconnectState
     * clear it.
     */
    internal var reconnectPending: Boolean = false

    // Incremented for every play and every cleanup so callbacks of an ended session can be told
    // apart.
    @Volatile private var currentSessionId: Long = 0L
    /**
     * Keeps the listener from being added twice. play registers it, cleanup removes it in its
     * finally block, and reconnect plays leave it as it is.
     */
    @Volatile private var networkListenerRegistered: Boolean = false
    /**
     * Set when the reconnect deadline passes. It blocks scheduleReconnect, the network restart and
     * the no-data monitor until the next user play clears it.
     */
    @Volatile private var terminalFailed: Boolean = false

    /**
     * State of the no-data monitor: flat-poll count, current threshold, previous byte total and an
     * on/off switch. resetNoDataMonitorState resets all of these together.
     */
    private var noDataMonitorJob: Job? = null
    private var noDataCount = 0
    private var noFrameThreshold = DEFAULT_NO_FRAME_THRESHOLD
    private var lastTotalBytesReceived = 0L
    private var noDataMonitorEnabled = true

    /**
     * Restarts right away only when a reconnect is already in progress; during a healthy session,
     * regaining the network does nothing.
     */
    private val networkListener = object : NetworkStateManager.NetworkStateListener {
        override fun onNetworkAvailable() {
            // A reconnect counts as in progress if a job is waiting on its backoff, or if a
            // reconnect play has set reconnectPending.
            val reconnecting = reconnectJob != null || reconnectPending
            if (!reconnecting || userInitiatedStop || terminalFailed) return
            val url = lastPlayUrl ?: return
            val cfg = lastPlayConfig ?: return
            SdkLog.d(TAG, "Network available while reconnecting, restart immediately")
            cancelReconnectJob()
            // Attempt goes back to 0, so any later backoff starts again from attempt 1; the
            // deadline is left in place.
            reconnectAttempt = 0
            doPlay(url, cfg, isReconnect = true)
        }

        override fun onNetworkLost() {
            // Only reports the state; losing the network schedules no reconnect by itself.
            if (!userInitiatedStop) {
                dispatchState(SCPlayerState.SCPlayerStateConnecting, "network lost")
            }
        }
    }

    /**
     * The frame listener currently on the render target, kept so removeFirstFrameListener can take
     * it off.
     */
    private var currentFirstFrameListener: EglRenderer.FrameListener? = null
    
    /**
     * Sent through a Main coroutine, so it reaches a listener only if one is set by the time that
     * coroutine runs.
     */
    init {
        dispatchState(SCPlayerState.SCPlayerStateIdle, "WhepClient initialized")
    }
    
    fun setSCPlayerStateListener(l: SCPlayerStateListener?) { this.scPlayerStateListener = l }

    fun setOnFirstFrameRenderedListener(listener: (() -> Unit)?) { this.onFirstFrameRenderedListener = listener }

    fun setOnFirstAudioFrameRenderedListener(listener: (() -> Unit)?) { this.onFirstAudioFrameRenderedListener = listener }

    fun setStatsListener(listener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)?) {
        this.statsListener = listener
    }

    /**
     * null restores the 60 s default.
     */
    fun setIdleTimeoutMs(timeoutMs: Long?) {
        idleTimeoutMs = timeoutMs ?: 60_000L
    }

    fun currentPlayUrl(): String? = lastPlayUrl

    private fun registerNetworkListenerIfNeeded() {
        if (networkListenerRegistered) return
        NetworkStateManager.getInstance().addNetworkStateListener(networkListener)
        networkListenerRegistered = true
    }

    private fun unregisterNetworkListenerIfNeeded() {
        if (!networkListenerRegistered) return
        NetworkStateManager.getInstance().removeNetworkStateListener(networkListener)
        networkListenerRegistered = false
    }

    /**
     * Called with the current noDataMonitorEnabled value when media is re-enabled, so the counts
     * restart without switching the monitor back on after a terminal failure.
     */
    private fun resetNoDataMonitorState(enable: Boolean = true) {
        noDataMonitorEnabled = enable
        noDataCount = 0
        noFrameThreshold = DEFAULT_NO_FRAME_THRESHOLD
        lastTotalBytesReceived = 0L
    }

    /**
     * Always posts to Main, whatever thread the caller is on, and logs listener exceptions instead
     * of passing them on to the caller.
     */
    internal fun dispatchState(state: SCPlayerState, detail: String? = null) {
        coroutineScope.launch(Dispatchers.Main) {
            try {
                scPlayerStateListener?.onPlayerState(state, detail)
            } catch (e: Exception) {
                Log.w(TAG, "dispatch player state error: ${e.message}")
            }
        }
    }

    /**
     * Idempotent per session: hasFirstFrameRendered lets the listener run only once, even if
     * several frames arrive.
     */
    internal fun notifyFirstFrameRendered() {
        if (hasFirstFrameRendered) return
        hasFirstFrameRendered = true
        try {
            onFirstFrameRenderedListener?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "dispatch first frame error: ${e.message}")
        }
    }

    /**
     * Reached from two paths: the audio device module's track-start callback and the stats poller.
     * The flag lets only the first call invoke the listener. If the listener throws, the monitor
     * is not stopped here, but the poller breaks out by itself after calling.
     */
    private fun notifyFirstAudioFrameRendered() {
        if (hasFirstAudioFrameRendered) return
        hasFirstAudioFrameRendered = true
        try {
            onFirstAudioFrameRenderedListener?.invoke()
            stopFirstAudioFrameMonitor()
        } catch (e: Exception) {
            Log.w(TAG, "dispatch first audio frame error: ${e.message}")
        }
    }
    
    /**
     * Uses a default WhepConfig.
     */
    fun play(url: String) {
        play(url, WhepConfig())
    }
    
    /**
     * Registers the network listener, which cleanup removes, then starts a fresh (non-reconnect)
     * session.
     */
    fun play(url: String, config: WhepConfig) {
        registerNetworkListenerIfNeeded()
        doPlay(url, config, isReconnect = false)
    }

    /**
     * Runs synchronously on the caller's thread up to the launch: it resets per-session state and
     * tears down the previous connection. After that, factory creation and PeerConnection setup
     * run on IO.
     */
    private fun doPlay(url: String, config: WhepConfig, isReconnect: Boolean) {
        userInitiatedStop = false
        // A fresh play clears a terminal failure and turns the no-data monitor back on. A
        // reconnect keeps its counters, including the lowered threshold, so repeated stalls retry
        // sooner.
        if (!isReconnect) {
            terminalFailed = false
            resetNoDataMonitorState(enable = true)
        }
        lastPlayUrl = url
        lastPlayConfig = config
        // Cancels any waiting reconnect so it cannot start a second doPlay on top of this one.
        cancelReconnectJob()
        // A reconnect keeps the attempt count and the deadline, so backoff keeps growing and the
        // idle timeout keeps counting.
        if (!isReconnect) {
            reconnectAttempt = 0
            reconnectDeadlineMs = 0L
        }
        hasFirstFrameRendered = false
        hasFirstAudioFrameRendered = false
        stopFirstAudioFrameMonitor()
        stopNoDataMonitor()
        // cleanupPreviousSession clears reconnectPending, which is why the next line sets it again
        // for reconnects.
        cleanupPreviousSession()
        if (isReconnect) reconnectPending = true
        // Bumped after the old connection is disposed, so that connection's observers still hold
        // the old id and fail isSessionValid.
        currentSessionId += 1
        val sessionId = currentSessionId
        // IO because buildFinalWhepUrl may call the proxy resolver, and factory creation is heavy.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val playUrl = buildFinalWhepUrl(url, config)
                SdkLog.d(TAG, "Starting WHEP play from: $playUrl (orig=${url}) [session=$sessionId]")

                lastConfig = config
                WebRtcInitializer.ensureInitialized(context)
                isWebRtcInitialized = true
                // Can throw IllegalArgumentException for a malformed key; the outer catch then
                // cleans up and reports Failed with the exception's message.
                applyXorFrameDecryptor(config)

                // The factory is built only when none exists, so reconnects reuse the factory, the
                // audio device module and the EGL context.
                if (peerConnectionFactory == null) {
                    val adm = createAudioDeviceModule()
                    val builder = PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
                        .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
                    if (adm != null) {
                        builder.setAudioDeviceModule(adm)
                    }
                    try {
                        peerConnectionFactory = builder.createPeerConnectionFactory()
                        audioDeviceModule = adm
                    } catch (e: Exception) {
                        // The audio device module was not stored yet, so it is released here or it
                        // would leak.
                        adm?.release()
                        Log.w(TAG, "createPeerConnectionFactory failed: ${e.message}")
                        peerConnectionFactory = null
                    }
                }
                if (peerConnectionFactory == null) {
                    Log.e(TAG, "Failed to create PeerConnectionFactory")
                    dispatchState(SCPlayerState.SCPlayerStateFailed, "创建WebRTC工厂失败")
                    // cleanup also bumps the session id and removes the network listener, so this
                    // failure ends reconnecting until play is called again.
                    cleanup()
                    return@launch
                }

                // The ICE server list is empty, so only locally gathered candidates are offered.
                // Gathering continues after the first round, and TCP candidates are allowed.
                val rtcConfig = PeerConnection.RTCConfiguration(emptyList<PeerConnection.IceServer>()).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    enableCpuOveruseDetection = false
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                    tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
                }
                
                peerConnection = peerConnectionFactory?.createPeerConnection(
                    rtcConfig,
                    PlayPeerConnectionObserver(this@WhepClient, sessionId, config)
                )
                
                if (peerConnection == null) {
                    Log.e(TAG, "Failed to create peer connection")
                    dispatchState(SCPlayerState.SCPlayerStateFailed, "创建WebRTC连接失败")
                    cleanup()
                    return@launch
                }

                // A transceiver failure is only logged. The offer is still created, and the
                // constraints below also ask to receive audio and video.
                try {
                    peerConnection!!.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
                    peerConnection!!.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
                } catch (e: Exception) {
                    Log.w(TAG, "addTransceiver failed or not supported: ${e.message}")
                }

                val mediaConstraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                }
                val localPc = peerConnection!!
                // createOffer is asynchronous: the exchange continues in OfferSdpObserver's
                // callbacks. It receives the session id, this exact PeerConnection and the final
                // URL, so it can tell whether its session is still current.
                localPc.createOffer(OfferSdpObserver(sessionId, config, localPc, this@WhepClient, playUrl), mediaConstraints)
            } catch (e: Exception) {
                Log.e(TAG, "Error in WHEP play", e)
                cleanup()
                dispatchState(SCPlayerState.SCPlayerStateFailed, e.message)
            }
        }
    }

    /**
     * Example: doPlay assigns id 5 and cleanup then makes it 6, so an observer created with 5 gets
     * false and should drop its result.
     */
    internal fun isSessionValid(sessionId: Long): Boolean {
        return currentSessionId == sessionId
    }

    /**
     * Does nothing if a collector already runs. The lambda reads peerConnection on each call, so
     * the collector sees whatever connection is current, or null after cleanup.
     */
    internal fun startStatsCollection() {
        if (statsCollector != null) return
        val collector = RtcStatsCollector(coroutineScope)
        collector.start(
            { peerConnection },
            object : RtcStatsCollector.Listener {
                override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
                    statsListener?.invoke(report)
                }
            }
        )
        statsCollector = collector
    }

    private fun stopStatsCollection() {
        statsCollector?.stop()
        statsCollector = null
    }

    /**
     * Replaces any earlier listener and does nothing if the first frame already arrived. The
     * listener removes itself on its first frame and then notifies on Main; scale 1.0f asks for
     * full-size bitmaps.
     */
    internal fun addOneShotFirstFrameListener() {
        removeFirstFrameListener()
        
        if (hasFirstFrameRendered) return
        
        try {
            val listener = object : EglRenderer.FrameListener {
                override fun onFrame(bitmap: Bitmap) {
                    try {
                        renderTarget.removeFrameListener(this)
                    } catch (e: Exception) {
                        Log.w(TAG, "Error removing frame listener: ${e.message}")
                    }
                    currentFirstFrameListener = null
                    
                    coroutineScope.launch(Dispatchers.Main) { notifyFirstFrameRendered() }
                }
            }
            currentFirstFrameListener = listener
            
            renderTarget.addFrameListener(listener, 1.0f)
        } catch (e: Exception) {
            Log.w(TAG, "addOneShotFirstFrameListener failed: ${e.message}")
        }
    }
    
    /**
     * Removal errors are logged; the field is cleared in every case so a stale listener is never
     * removed twice.
     */
    private fun removeFirstFrameListener() {
        currentFirstFrameListener?.let { listener ->
            try {
                renderTarget.removeFrameListener(listener)
            } catch (e: Exception) {
                Log.w(TAG, "Error removing first frame listener: ${e.message}")
            }
            currentFirstFrameListener = null
        }
    }

    /**
     * Uses the application context so the module does not hold on to the caller's context. Returns
     * null on failure, and the factory is then built without an explicit audio device module.
     */
    private fun createAudioDeviceModule(): AudioDeviceModule? {
        return try {
            JavaAudioDeviceModule.builder(context.applicationContext)
                .setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
                    override fun onWebRtcAudioTrackStart() {
                        notifyFirstAudioFrameRendered()
                    }

                    override fun onWebRtcAudioTrackStop() { }
                })
                .createAudioDeviceModule()
        } catch (e: Exception) {
            Log.w(TAG, "createAudioDeviceModule failed: ${e.message}")
            null
        }
    }

    /**
     * Fallback for the first-audio signal: polls stats every 200 ms and fires once the inbound
     * audio bytes are above 0. It does nothing if audio already fired or a poll job is running,
     * and it skips polls while audio is disabled.
     */
    internal fun startFirstAudioFrameMonitor() {
        if (hasFirstAudioFrameRendered || firstAudioFrameJob != null) return
        val job = coroutineScope.launch(Dispatchers.Default) {
            while (isActive) {
                // A null connection, for example after cleanup, ends the poll.
                val pc = peerConnection ?: break
                if (!remoteAudioEnabled) {
                    delay(firstAudioFramePollIntervalMs)
                    continue
                }
                // A failed stats query counts the same as no data yet, and polling continues.
                val bytes = runCatching { queryInboundAudioBytes(pc) }.getOrNull()
                if (bytes != null && bytes > 0) {
                    notifyFirstAudioFrameRendered()
                    break
                }
                delay(firstAudioFramePollIntervalMs)
            }
        }
        // Compares by identity, so a job that finishes late cannot clear the field of a newer job
        // that has replaced it.
        job.invokeOnCompletion {
            if (firstAudioFrameJob === job) {
                firstAudioFrameJob = null
            }
        }
        firstAudioFrameJob = job
    }

    private fun stopFirstAudioFrameMonitor() {
        firstAudioFrameJob?.cancel()
        firstAudioFrameJob = null
    }

    /**
     * Returns bytesReceived of the first inbound-rtp entry whose kind, or whose mediaType when
     * kind is absent, is "audio". Returns null when no such entry exists.
     */
    private suspend fun queryInboundAudioBytes(pc: PeerConnection): Long? {
        val report = getStats(pc)
        return report.statsMap.values.firstNotNullOfOrNull { stat ->
            if (stat.type != "inbound-rtp") return@firstNotNullOfOrNull null
            val kind = (stat.members["kind"] as? String)
                ?: (stat.members["mediaType"] as? String)
            if (kind != "audio") return@firstNotNullOfOrNull null
            (stat.members["bytesReceived"] as? Number)?.toLong()
        }
    }

    // Polls inbound byte counters and schedules a reconnect when they stop growing.
    internal fun startNoDataMonitor() {
        // Both guards make repeated calls harmless: a disabled monitor or an already running job
        // means no new job starts.
        if (!noDataMonitorEnabled) return
        if (noDataMonitorJob != null) return
        val job = coroutineScope.launch(Dispatchers.Default) {
            while (isActive) {
                delay(STATS_POLL_INTERVAL_MS)
                // While disabled, stopped, terminally failed or fully muted, the loop keeps
                // running but neither counts polls nor updates lastTotalBytesReceived.
                if (!noDataMonitorEnabled || userInitiatedStop || terminalFailed) continue
                if (!remoteVideoEnabled && !remoteAudioEnabled) continue
                val pc = peerConnection ?: continue
                // A failed stats query skips this poll without counting it.
                val totalBytes = runCatching { queryEnabledInboundBytes(pc) }.getOrNull() ?: continue
                // Example: totals of 5000, 5000, 5000, 5000 and 5000 give four flat polls in a
                // row, so the fourth one (about 8 s in) schedules a reconnect and lowers the
                // threshold to 2. Any growth resets the threshold to 4.
                if (totalBytes <= lastTotalBytesReceived) {
                    noDataCount++
                    if (noDataCount >= noFrameThreshold) {
                        noDataCount = 0
                        noFrameThreshold = MIN_NO_FRAME_THRESHOLD
                        scheduleReconnect("no_data_detected")
                    }
                } else if (totalBytes > 0) {
                    noFrameThreshold = DEFAULT_NO_FRAME_THRESHOLD
                    noDataCount = 0
                }
                // Updated even when the total drops. Counters that restart on a new connection
                // count as one flat poll, and later polls compare against the new, lower value.
                lastTotalBytesReceived = totalBytes
            }
        }
        job.invokeOnCompletion {
            if (noDataMonitorJob === job) {
                noDataMonitorJob = null
            }
        }
        noDataMonitorJob = job
    }

    internal fun stopNoDataMonitor() {
        noDataMonitorJob?.cancel()
        noDataMonitorJob = null
    }

    /**
     * Sums bytesReceived over the inbound-rtp entries of enabled kinds; entries whose kind is
     * unknown are always included. The continue statements inside the when skip to the next stat.
     */
    private suspend fun queryEnabledInboundBytes(pc: PeerConnection): Long {
        val report = getStats(pc)
        var total = 0L
        for (stat in report.statsMap.values) {
            if (stat.type != "inbound-rtp") continue
            val kind = (stat.members["kind"] as? String) ?: (stat.members["mediaType"] as? String)
            when (kind) {
                "video" -> if (!remoteVideoEnabled) continue
                "audio" -> if (!remoteAudioEnabled) continue
                else -> Unit
            }
            total += (stat.members["bytesReceived"] as? Number)?.toLong() ?: 0L
        }
        return total
    }

    /**
     * Turns the callback-based getStats into a suspend call. It resumes only while the
     * continuation is still active, so a report that arrives after cancellation is dropped.
     */
    private suspend fun getStats(pc: PeerConnection): org.webrtc.RTCStatsReport =
        suspendCancellableCoroutine { cont ->
            try {
                pc.getStats(object : org.webrtc.RTCStatsCollectorCallback {
                    override fun onStatsDelivered(report: org.webrtc.RTCStatsReport) {
                        if (cont.isActive) {
                            cont.resume(report, null)
                        }
                    }
                })
            } catch (t: Throwable) {
                if (cont.isActive) {
                    cont.resumeWithException(t)
                }
            }
        }

    /**
     * retryCount counts extra attempts. Example: retryCount = 2 allows up to 3 posts with
     * retryDelayMs between them; if all return "", the result is "". A negative retryCount posts
     * nothing.
     */
    internal suspend fun sendSdpWithRetry(url: String, offer: SessionDescription?, config: WhepConfig): String {
        var attempt = 0
        while (attempt <= config.retryCount) {
            val answer = sendSdp(url, offer, config)
            if (answer.isNotEmpty()) return answer
            attempt++
            if (attempt <= config.retryCount) {
                Log.w(TAG, "WHEP sendSdp empty/failed, retry ${attempt}/${config.retryCount} after ${config.retryDelayMs}ms")
                delay(config.retryDelayMs)
            }
        }
        return ""
    }
    
    /**
     * Makes sure the body ends with CRLF, the line ending SDP uses.
     */
    private fun ensureCrlf(sdp: String): String = if (sdp.endsWith("\r\n")) sdp else sdp + "\r\n"
    
    /**
     * Blocking HTTP POST of the offer. It returns the answer body, or "" for every failure
     * (non-2xx status, empty answer or exception), so callers only need to check for an empty
     * string.
     */
    private fun sendSdp(url: String, offer: SessionDescription?, config: WhepConfig): String {
        var connection: HttpURLConnection? = null
        return try {
            SdkLog.d(TAG, "Sending SDP to WHEP server: $url")
            val urlObj = URL(url)
            connection = urlObj.openConnection() as HttpURLConnection

            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/sdp")
            connection.setRequestProperty("Accept", "application/sdp")
            connection.setRequestProperty("User-Agent", "Android-WHEP-Client/1.0")
            // Connection: close keeps each retry on a fresh connection instead of a reused one.
            connection.setRequestProperty("Connection", "close")
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            connection.connectTimeout = config.connectTimeoutMs
            connection.readTimeout = config.readTimeoutMs

            // A null offer sends only a CRLF body.
            val originalSdp = offer?.description ?: ""
            val body = ensureCrlf(originalSdp)
            if (config.verboseSdpLog) {
                SdkLog.d(TAG, "SDP Offer being sent (trimmed): ${body.take(256)}...")
            }
            val bodyBytes = body.toByteArray(Charsets.UTF_8)
            
            SdkLog.d(TAG, "Request Content-Type: application/json, Content-Length: ${bodyBytes.size}")
            
            connection.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }
            
            // Reading responseCode is the call that completes the request and waits for the
            // server's reply.
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            SdkLog.d(TAG, "WHEP server response: $responseCode $responseMessage")
            
            when (responseCode) {
                // Only 200 and 201 count as success, and a body of only whitespace is still
                // treated as a failure.
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    if (config.verboseSdpLog) {
                        SdkLog.d(TAG, "WHEP SDP answer (trimmed): ${response.take(256)}...")
                    } else {
                        SdkLog.d(TAG, "WHEP SDP response received, length: ${response.length}")
                    }
                    
                    if (response.trim().isEmpty()) {
                        Log.e(TAG, "Received empty SDP answer from server")
                        ""
                    } else {
                        response
                    }
                }
                HttpURLConnection.HTTP_NOT_FOUND -> {
                    Log.e(TAG, "WHEP endpoint not found (404). Check the URL: $url")
                    ""
                }
                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    Log.e(TAG, "Server internal error (500). Server may not support WHEP or have issues")
                    ""
                }
                else -> {
                    // errorStream can be null when the server sent no error body, so a placeholder
                    // is logged instead.
                    val errorResponse = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "No error details available"
                    Log.e(TAG, "WHEP HTTP error: $responseCode $responseMessage")
                    Log.e(TAG, "Error response: $errorResponse")
                    ""
                }
            }
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Network timeout connecting to WHEP server: $url", e)
            ""
        } catch (e: ConnectException) {
            Log.e(TAG, "Cannot connect to WHEP server: $url", e)
            ""
        } catch (e: UnknownHostException) {
            Log.e(TAG, "Unknown host: $url", e)
            ""
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error sending SDP to WHEP server: $url", e)
            ""
        } finally {
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "Error disconnecting: ${e.message}")
            }
        }
    }
    
    /**
     * Reports StoppedOrEnded and then tears everything down.
     */
    fun stop() {
        stopInternal(emitState = true, detail = "end play")
    }

    /**
     * Order matters: userInitiatedStop is set first so reconnect and monitor coroutines bail out.
     * The URL and config are cleared so scheduleReconnect returns, and cleanup then releases the
     * resources.
     */
    private fun stopInternal(emitState: Boolean, detail: String? = null) {
        SdkLog.d(TAG, "Stopping WHEP client")
        userInitiatedStop = true
        resetReconnectState()
        stopNoDataMonitor()
        lastPlayUrl = null
        lastPlayConfig = null
        if (emitState) {
            dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, detail)
        }
        cleanup()
    }

    /**
     * Lighter teardown used between sessions. It disposes the connection and detaches its tracks
     * but keeps the factory, audio device module, EGL context, XOR state and network listener, and
     * it leaves the session id for doPlay to bump.
     */
    private fun cleanupPreviousSession() {
        try {
            cancelReconnectJob()
            stopStatsCollection()
            stopNoDataMonitor()

            val trackToDetach = remoteVideoTrack
            val sinkToDetach = proxyVideoSink
            val wasAttached = isVideoTrackAttached
            // Fields are cleared at once on the calling thread; only the sink removal is posted to
            // Main, using the captured track and sink.
            isVideoTrackAttached = false
            remoteVideoTrack = null
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            proxyVideoSink = null

            peerConnection?.let { prev ->
                SdkLog.d(TAG, "Closing previous PeerConnection before new play")
                try { prev.dispose() } catch (e: Exception) { Log.w(TAG, "Error closing previous PeerConnection: ${e.message}") }
            }
            peerConnection = null

            // The new session starts with both media kinds enabled, whatever the user set before.
            remoteVideoEnabled = true
            remoteAudioEnabled = true
            reconnectPending = false

            if (wasAttached && trackToDetach != null) {
                coroutineScope.launch(Dispatchers.Main) {
                    detachSinkOnMain(sinkToDetach, trackToDetach)
                }
            }
        } catch (e: CancellationException) {
            SdkLog.d(TAG, "cleanupPreviousSession cancelled (scope released)")
        } catch (e: Exception) {
            Log.e(TAG, "Error in cleanupPreviousSession", e)
        }
    }

    /**
     * With a proxy sink, it removes the proxy and unlinks its target; otherwise it removes the
     * render target's own sink from the track.
     */
    private fun detachSinkOnMain(sink: ProxyVideoSink?, track: VideoTrack) {
        try {
            if (sink != null) {
                track.removeSink(sink)
                sink.target = null
            } else {
                track.removeSink(renderTarget.videoSink)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error detaching video sink: ${e.message}")
        }
    }

    /**
     * Each release has its own try, so one failure does not skip the others; the order is factory,
     * then audio device module, then EGL.
     */
    private fun releaseFactoryResources(factory: PeerConnectionFactory?, adm: AudioDeviceModule?, egl: EglBase?) {
        try {
            factory?.dispose()
        } catch (e: Exception) {
            Log.w(TAG, "Error disposing PeerConnectionFactory: ${e.message}")
        }
        try {
            adm?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing AudioDeviceModule: ${e.message}")
        }
        try {
            egl?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing EglBase: ${e.message}")
        }
    }
    
    /**
     * Full teardown. It cancels reconnects and monitors, disposes the connection and XOR crypto,
     * bumps the session id and hands the factory resources to a background release. It also
     * unregisters the network listener, so no automatic restart follows.
     */
    internal fun cleanup() {
        // Runs outside the try, so a pending reconnect job is cancelled even if the later steps
        // throw.
        resetReconnectState()
        try {
            SdkLog.d(TAG, "Starting WhepClient cleanup")

            stopStatsCollection()
            stopFirstAudioFrameMonitor()
            stopNoDataMonitor()
            removeFirstFrameListener()

            val trackToDetach = remoteVideoTrack
            val sinkToDetach = proxyVideoSink
            val wasAttached = isVideoTrackAttached
            isVideoTrackAttached = false
            remoteVideoTrack = null
            remoteAudioTrack?.setEnabled(false)
            remoteAudioTrack = null
            proxyVideoSink = null
            remoteVideoEnabled = true
            remoteAudioEnabled = true
            lastConfig = null
            xorVideoCrypto?.dispose()
            xorVideoCrypto = null
            xorAudioCrypto?.dispose()
            xorAudioCrypto = null
            xorHexKey = null

            // The session ends first, so its callbacks drop the connection instead of using it
            // after dispose.
            currentSessionId += 1
            peerConnection?.dispose()
            peerConnection = null

            if (wasAttached && trackToDetach != null) {
                coroutineScope.launch(Dispatchers.Main) {
                    detachSinkOnMain(sinkToDetach, trackToDetach)
                }
            }

            // Captured, then nulled, so the next play builds a new factory while the old one is
            // released in the background.
            val oldFactory = peerConnectionFactory
            val oldAdm = audioDeviceModule
            val oldEgl = localEglBase
            peerConnectionFactory = null
            audioDeviceModule = null
            localEglBase = null

            // Runs on a scope of its own rather than coroutineScope, so the release still happens
            // after the caller's scope is cancelled.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                releaseFactoryResources(oldFactory, oldAdm, oldEgl)
            }

            SdkLog.d(TAG, "WhepClient cleanup initiated")
        } catch (e: Exception) {
            Log.e(TAG, "Error during WHEP cleanup", e)
        } finally {
            unregisterNetworkListenerIfNeeded()
        }
    }
    
    /**
     * A null track does nothing and leaves isVideoTrackAttached as it was. With
     * enableProxyVideoSink, one ProxyVideoSink is reused and pointed at the render target's sink.
     */
    internal fun attachVideoTrackToRenderer(videoTrack: VideoTrack?, config: WhepConfig) {
        try {
            videoTrack?.let {
                if (config.enableProxyVideoSink) {
                    val sink = proxyVideoSink ?: ProxyVideoSink().also { proxyVideoSink = it }
                    sink.target = renderTarget.videoSink
                    it.addSink(sink)
                } else {
                    it.addSink(renderTarget.videoSink)
                }
                isVideoTrackAttached = true
                SdkLog.d(TAG, "Remote video track added to render target successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error attaching video track to renderer", e)
        }
    }
    
    /**
     * Removes whichever sink was attached: the proxy if one exists, otherwise the render target's
     * sink.
     */
    internal fun detachVideoTrackFromRenderer() {
        try {
            proxyVideoSink?.let { sink ->
                remoteVideoTrack?.removeSink(sink)
                sink.target = null
                proxyVideoSink = null
            } ?: run {
                remoteVideoTrack?.removeSink(renderTarget.videoSink)
            }
            isVideoTrackAttached = false
            SdkLog.d(TAG, "Remote video track detached from SurfaceViewRenderer")
        } catch (e: Exception) {
            Log.e(TAG, "Error detaching video track from renderer", e)
        }
    }
    
    /**
     * Disabling detaches video from the renderer. Enabling resets the no-data counters so the
     * paused time is not counted, then re-attaches with lastConfig, or a default config if none is
     * set.
     */
    fun setVideoEnabled(enable: Boolean) {
        remoteVideoEnabled = enable
        remoteVideoTrack?.setEnabled(enable)
        if (!enable) {
            detachVideoTrackFromRenderer()
            return
        }
        
        resetNoDataMonitorState(noDataMonitorEnabled)
        val track = remoteVideoTrack ?: return
        
        if (!isVideoTrackAttached) {
            attachVideoTrackToRenderer(track, lastConfig ?: WhepConfig())
        }
    }
    
    /**
     * Enabling audio resets the no-data counters and, if the first audio has not been seen yet,
     * restarts the first-audio poller.
     */
    fun setAudioEnabled(enable: Boolean) {
        remoteAudioEnabled = enable
        remoteAudioTrack?.setEnabled(enable)
        if (enable) {
            resetNoDataMonitorState(noDataMonitorEnabled)
        }
        if (enable && remoteAudioTrack != null && !hasFirstAudioFrameRendered) {
            startFirstAudioFrameMonitor()
        }
    }
    
    private fun cancelReconnectJob() {
        reconnectJob?.cancel()
        reconnectJob = null
    }
    
    /**
     * Also clears the deadline, so the next failure starts a new idle timeout.
     */
    internal fun resetReconnectState() {
        cancelReconnectJob()
        reconnectAttempt = 0
        reconnectDeadlineMs = 0L
        reconnectPending = false
    }

    /**
     * Allows at most one reconnect job at a time. Example: with idleTimeoutMs = 60000 and the
     * first call at time T, the deadline is T + 60000, and any attempt whose delay ends after that
     * fails for good. immediate skips the backoff delay.
     */
    internal fun scheduleReconnect(reason: String, immediate: Boolean = false) {
        if (userInitiatedStop || terminalFailed) return
        val url = lastPlayUrl ?: return
        val cfg = lastPlayConfig ?: return
        if (reconnectJob != null) return
        if (reconnectDeadlineMs == 0L && idleTimeoutMs > 0) {
            reconnectDeadlineMs = System.currentTimeMillis() + idleTimeoutMs
        }

        val attempt = reconnectAttempt + 1
        val delayMs = if (immediate) 0L else ReconnectBackoff.delayMs(attempt)
        val job = coroutineScope.launch(Dispatchers.IO) {
            // Set inside the job, so the network listener sees the reconnect as pending while the
            // backoff delay runs.
            reconnectPending = true
            dispatchState(SCPlayerState.SCPlayerStateConnecting, "ice restarting")
            if (delayMs > 0) delay(delayMs)
            // A stop during the delay ends the job without reporting anything.
            if (userInitiatedStop) return@launch
            val nowMs = System.currentTimeMillis()
            // Checked after the delay: it stops further reconnects, dispatches Failed and calls
            // stopInternal without a second state event.
            if (reconnectDeadlineMs > 0 && nowMs > reconnectDeadlineMs) {
                terminalFailed = true
                noDataMonitorEnabled = false
                stopNoDataMonitor()
                dispatchState(SCPlayerState.SCPlayerStateFailed, "reconnect timeout")
                stopInternal(emitState = false, detail = "reconnect timeout")
                return@launch
            }
            // The attempt number is stored only when the reconnect actually goes ahead.
            reconnectAttempt = attempt
            Log.w(TAG, "WHEP reconnect attempt $reconnectAttempt (reason=$reason)")
            // doPlay's cancelReconnectJob cancels this running job and clears reconnectJob. doPlay
            // has no suspension points, so it still runs to the end and launches its session on
            // coroutineScope, outside this job.
            doPlay(url, cfg, isReconnect = true)
        }
        job.invokeOnCompletion {
            if (reconnectJob === job) {
                reconnectJob = null
            }
        }
        reconnectJob = job
    }

    /**
     * Always disposes earlier crypto objects first. A blank key turns XOR off. Otherwise a 0x
     * prefix is stripped and the rest must be non-empty, even-length hex: "0xA1b2" becomes "A1b2",
     * while "abc" and "0x" throw.
     */
    private fun applyXorFrameDecryptor(config: WhepConfig) {
        xorVideoCrypto?.dispose()
        xorVideoCrypto = null
        xorAudioCrypto?.dispose()
        xorAudioCrypto = null
        xorHexKey = null

        val rawHex = config.xorKeyHex.trim()
        if (rawHex.isEmpty()) return

        val normalized = if (rawHex.startsWith("0x", ignoreCase = true)) rawHex.substring(2) else rawHex
        require(normalized.isNotEmpty() && (normalized.length and 1) == 0 && normalized.matches(HEX_KEY_REGEX)) {
            "xorKeyHex 格式非法: 必须为偶数长度的 hex 字符串（可带 0x 前缀），当前值=\"$rawHex\""
        }
        xorHexKey = normalized
        SdkLog.d(TAG, "XOR frame decryption enabled for WebRTC receivers")
    }

    private fun buildFinalWhepUrl(input: String, cfg: WhepConfig): String {
        if (cfg.forceExactUrl) return input
        val extraQuery = extractExtraQuery(input)
        val address = LiveRuntimeConfig.proxyAddress
        if (address.isNotBlank()) {
            try {
                val resolvedIp = ProxyAddressResolver.resolveRealIp(
                    address,
                    ProxyAddressResolver.StreamMode.RTC
                )
                if (!resolvedIp.isNullOrEmpty()) {
                    // The first two path segments are read from any input scheme, not only rtmp.
                    // The config names fill in missing segments.
                    val app = extractAppFromRtmp(input) ?: cfg.appName
                    val stream = extractStreamFromRtmp(input) ?: cfg.streamName
                    val baseUrl = "http://${resolvedIp}/index/api/whep?app=${app}&stream=${stream}"
                    return appendExtraQuery(baseUrl, extraQuery)
                }
            } catch (e: Exception) {
                Log.w(TAG, "代理解析失败，回退: ${e.message}")
            }
        }

        return try {
            val lower = input.lowercase()
            when {
                lower.startsWith("http://") || lower.startsWith("https://") -> {
                    if (lower.contains("/whep")) {
                        input
                    } else {
                        input.replace("/live/", "/whep/")
                    }
                }

                lower.startsWith("rtmp://") -> {
                    val uri = URI(input)
                    // URI.port is -1 when the input has no port, and then no ":port" is added.
                    val buildHost = (uri.host ?: "") + if (uri.port != -1) ":${uri.port}" else ""
                    val pathParts = uri.path?.trim('/')?.split('/') ?: emptyList()
                    val app = pathParts.getOrNull(0) ?: cfg.appName
                    val stream = pathParts.getOrNull(1) ?: cfg.streamName
                    val baseUrl = "http://${buildHost}/index/api/whep?app=${app}&stream=${stream}"
                    appendExtraQuery(baseUrl, extraQuery)
                }

                else -> input
            }
        } catch (e: Exception) {
            Log.w(TAG, "WHEP URL 本地转换失败，使用原始输入: ${e.message}")
            input
        }
    }

    /**
     * Returns the first path segment, or null if the input does not parse as a URI.
     */
    private fun extractAppFromRtmp(url: String): String? {
        return try {
            URI(url).path?.trim('/')?.split('/')?.getOrNull(0)
        } catch (_: Exception) { null }
    }

    private fun extractStreamFromRtmp(url: String): String? {
        return try {
            URI(url).path?.trim('/')?.split('/')?.getOrNull(1)
        } catch (_: Exception) { null }
    }

    /**
     * Rebuilds the URL with the host from parseHostPort, keeping the original port when the given
     * value has none. Returns null for a blank host or any URI error.
     */
    private fun replaceHostKeepingPath(url: String, ip: String): String? {
        return try {
            val u = URI(url)
            val scheme = u.scheme ?: "http"
            val parsed = parseHostPort(ip)
            val targetHost = parsed.first
            val targetPort = parsed.second ?: u.port
            if (targetHost.isBlank()) return null
            URI(scheme, u.userInfo, targetHost, targetPort, u.path, u.query, u.fragment).toString()
        } catch (e: Exception) {
            Log.w(TAG, "replaceHostKeepingPath failed: ${e.message}")
            null
        }
    }

    /**
     * Keeps the query pairs other than app and stream. Parts with no "=" get an empty key and are
     * dropped too: "a=1&app=x&flag" gives "a=1". A URI that does not parse gives "".
     */
    private fun extractExtraQuery(input: String): String {
        val rawQuery = runCatching { URI(input).rawQuery }.getOrNull().orEmpty()
        if (rawQuery.isBlank()) return ""
        return rawQuery.split("&")
            .filter { part ->
                val key = part.substringBefore("=", "")
                key.isNotBlank() && key != "app" && key != "stream"
            }
            .joinToString("&")
    }

    /**
     * Uses "&" when the base already has a query and "?" otherwise.
     */
    private fun appendExtraQuery(baseUrl: String, extraQuery: String): String {
        if (extraQuery.isBlank()) return baseUrl
        val connector = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl$connector$extraQuery"
    }

    /**
     * Splits a host value into host and optional port. Examples: "[::1]:8080" gives ("::1", 8080);
     * "h:80" gives ("h", 80); "fe80::1" has more than one colon and stays whole; "h:x" has no
     * numeric port and stays whole with a null port.
     */
    private fun parseHostPort(value: String): Pair<String, Int?> {
        val text = value.trim()
        if (text.isBlank()) return "" to null
        if (text.contains("://")) {
            return try {
                val uri = URI(text)
                val host = uri.host ?: text
                val port = if (uri.port >= 0) uri.port else null
                host to port
            } catch (_: Exception) {
                text to null
            }
        }
        if (text.startsWith("[")) {
            val end = text.indexOf(']')
            if (end > 1) {
                val host = text.substring(1, end)
                val port = if (end + 1 < text.length && text[end + 1] == ':') {
                    text.substring(end + 2).toIntOrNull()
                } else null
                return host to port
            }
        }
        val lastColon = text.lastIndexOf(':')
        val hasSingleColon = lastColon > 0 && text.indexOf(':') == lastColon
        if (hasSingleColon) {
            val port = text.substring(lastColon + 1).toIntOrNull()
            if (port != null) {
                return text.substring(0, lastColon) to port
            }
        }
        return text to null
    }

}
