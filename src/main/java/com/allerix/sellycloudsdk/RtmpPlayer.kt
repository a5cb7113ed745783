package com.allerix.sellycloudsdk

import android.content.Context
import android.os.SystemClock
import android.view.Surface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * RTMP 直播 / 点播播放内核：封装 ijkplayer，供 [SellyLiveVideoPlayer] 与 [SellyVodPlayer] 使用。
 *
 * One IjkMediaPlayer lives as long as this object; [config] is applied to it at construction (an
 * invalid xorKeyHex throws here) and again after every reset. All calls and callbacks are on the
 * main thread. States go to the [SCPlayerStateListener]: Connecting on prepare, Playing on start,
 * Paused, StoppedOrEnded on stop or completion, Failed on an error once retries are used up.
 * While [PlayerConfig.enableReconnect] retries after an error ([PlayerConfig.retryDelayMs] apart)
 * it reports Connecting with a detail containing "reconnect". A session has
 * [PlayerConfig.maxRetryCount] retries; the count starts again only after playback has run
 * [STABLE_PLAYBACK_MS] without error, so a source that always fails soon ends in Failed.
 */
class RtmpPlayer(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val config: PlayerConfig,
) {
    companion object {
        private const val TAG = "RtmpPlayer"
        private const val STABLE_PLAYBACK_MS = 10_000L

        /** Replaces the `host[:port]` of [url] (keeping any user info) with [hostPort]. */
        internal fun replaceHostPort(url: String, hostPort: String): String {
            val schemeEnd = url.indexOf("://")
            if (schemeEnd < 0) return url
            val start = schemeEnd + 3
            val end = url.indexOfAny(charArrayOf('/', '?', '#'), start).let { if (it < 0) url.length else it }
            val hostStart = url.lastIndexOf('@', end - 1).let { if (it < start) start else it + 1 }
            return url.substring(0, hostStart) + hostPort + url.substring(end)
        }
    }

    /** The wrapped player, with the options [PlayerConfig.applyTo] set on it. */
    internal val ijkPlayer: IjkMediaPlayer = IjkMediaPlayer().also { player ->
        try {
            config.applyTo(player)
        } catch (e: Exception) {
            player.release()
            throw e
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var stateListener: SCPlayerStateListener? = null
    private var onFirstFrameRendered: (() -> Unit)? = null
    private var onFirstAudioFrameRendered: (() -> Unit)? = null
    private var onVideoSizeChanged: ((Int, Int, Int, Int) -> Unit)? = null
    private var onPrepared: (() -> Unit)? = null
    private var onSeekComplete: (() -> Unit)? = null
    private var onCompletion: (() -> Unit)? = null
    private var onBufferingUpdate: ((Int) -> Unit)? = null
    private var onError: ((Int, Int) -> Unit)? = null
    private var onLatencyChasingUpdate: ((LatencyChasingUpdate) -> Unit)? = null
    private var onLatencyChasingReloadRequired: ((Long) -> Unit)? = null

    private var surface: Surface? = null
    private var muted = false
    /** The URL of the current session; null when idle, stopped or destroyed. */
    private var sourceUrl: String? = null
    private var forceExactUrl = false
    /** A proxy resolve or a retry delay in flight. */
    private var openJob: Job? = null
    /** True once a data source was given since the last reset. */
    private var opened = false
    private var playRequested = false
    private var playing = false
    private var playingSinceMs = 0L
    private var retryCount = 0
    private var destroyed = false

    var isPrepared: Boolean = false
        private set

    val currentPosition: Long
        get() = if (isPrepared) ijkPlayer.currentPosition.coerceAtLeast(0L) else 0L

    val duration: Long
        get() = if (isPrepared) ijkPlayer.duration.coerceAtLeast(0L) else 0L

    var bufferedPercentage: Int = 0
        private set

    init {
        ijkPlayer.setOnPreparedListener { onPlayerPrepared() }
        ijkPlayer.setOnInfoListener { _, what, extra -> onPlayerInfo(what, extra); true }
        ijkPlayer.setOnVideoSizeChangedListener { _, width, height, sarNum, sarDen ->
            onVideoSizeChanged?.invoke(width, height, sarNum, sarDen)
        }
        ijkPlayer.setOnSeekCompleteListener { onSeekComplete?.invoke() }
        ijkPlayer.setOnBufferingUpdateListener { _, percent ->
            bufferedPercentage = percent
            onBufferingUpdate?.invoke(percent)
        }
        ijkPlayer.setOnCompletionListener { onPlayerCompletion() }
        ijkPlayer.setOnErrorListener { _, what, extra -> onPlayerError(what, extra); true }
    }

    fun setSCPlayerStateListener(listener: SCPlayerStateListener?) { stateListener = listener }
    fun setOnFirstFrameRenderedListener(listener: (() -> Unit)?) { onFirstFrameRendered = listener }
    fun setOnFirstAudioFrameRenderedListener(listener: (() -> Unit)?) { onFirstAudioFrameRendered = listener }
    fun setOnVideoSizeChangedListener(listener: ((width: Int, height: Int, sarNum: Int, sarDen: Int) -> Unit)?) { onVideoSizeChanged = listener }
    fun setOnPreparedListener(listener: (() -> Unit)?) { onPrepared = listener }
    fun setOnSeekCompleteListener(listener: (() -> Unit)?) { onSeekComplete = listener }
    fun setOnCompletionListener(listener: (() -> Unit)?) { onCompletion = listener }
    fun setOnBufferingUpdateListener(listener: ((percent: Int) -> Unit)?) { onBufferingUpdate = listener }
    fun setOnErrorListener(listener: ((what: Int, extra: Int) -> Unit)?) { onError = listener }

    /**
     * The modified ijkplayer measures latency and chases it itself; these listeners are where it
     * reports.
     */
    fun setOnLatencyChasingUpdateListener(listener: ((LatencyChasingUpdate) -> Unit)?) { onLatencyChasingUpdate = listener }
    fun setOnLatencyChasingReloadRequiredListener(listener: ((latencyMs: Long) -> Unit)?) { onLatencyChasingReloadRequired = listener }

    /** Null detaches the surface; the player keeps it for later sessions. */
    fun setSurface(surface: Surface?) {
        this.surface = surface
        if (!destroyed) runCatching { ijkPlayer.setSurface(surface) }
    }

    /**
     * Starts a new session on [url]. Unless [forceExactUrl], the URL's host is replaced by the
     * address resolved from [LiveRuntimeConfig.proxyAddress] when one is set (the original URL is
     * kept when it does not resolve). Playback starts on prepared when
     * [PlayerConfig.startOnPrepared] is on or [start] was called.
     */
    fun prepareAsync(url: String, forceExactUrl: Boolean = false) {
        if (destroyed) return
        SdkLog.d(TAG, "prepareAsync url=${url.substringBefore('?')} forceExactUrl=$forceExactUrl")
        sourceUrl = url
        this.forceExactUrl = forceExactUrl
        retryCount = 0
        playRequested = config.startOnPrepared
        open("connecting")
    }

    fun start() {
        if (destroyed) return
        playRequested = true
        if (isPrepared) startPlayback()
    }

    fun pause() {
        playRequested = false
        if (destroyed || sourceUrl == null) return
        if (isPrepared && playing) runCatching { ijkPlayer.pause() }
        playing = false
        dispatchState(SCPlayerState.SCPlayerStatePaused, "paused")
    }

    fun stop() {
        openJob?.cancel()
        openJob = null
        playRequested = false
        if (destroyed || sourceUrl == null) return
        sourceUrl = null
        // A player still preparing is reset so that its prepare cannot land afterwards.
        if (isPrepared) {
            runCatching { ijkPlayer.stop() }
        } else if (opened) {
            runCatching { ijkPlayer.reset() }
            opened = false
        }
        isPrepared = false
        playing = false
        dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, "stopped")
    }

    /** Releases the player; no callback comes after this and the object cannot be reused. */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        scope.cancel()
        openJob = null
        sourceUrl = null
        isPrepared = false
        playing = false
        stateListener = null
        onFirstFrameRendered = null
        onFirstAudioFrameRendered = null
        onVideoSizeChanged = null
        onPrepared = null
        onSeekComplete = null
        onCompletion = null
        onBufferingUpdate = null
        onError = null
        onLatencyChasingUpdate = null
        onLatencyChasingReloadRequired = null
        runCatching { ijkPlayer.release() }
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        if (!destroyed) applyVolume()
    }

    /** False until prepared; the position is clamped to the duration when it is known. */
    fun seekTo(positionMs: Long): Boolean {
        if (destroyed || !isPrepared) return false
        val total = duration
        val target = if (total > 0L) positionMs.coerceIn(0L, total) else positionMs.coerceAtLeast(0L)
        return runCatching { ijkPlayer.seekTo(target) }.isSuccess
    }

    fun seekBy(deltaMs: Long): Boolean = isPrepared && seekTo(currentPosition + deltaMs)

    private fun open(detail: String) {
        val url = sourceUrl ?: return
        openJob?.cancel()
        openJob = null
        isPrepared = false
        playing = false
        bufferedPercentage = 0
        if (opened) {
            runCatching { ijkPlayer.reset() }
            config.applyTo(ijkPlayer)
            opened = false
        }
        dispatchState(SCPlayerState.SCPlayerStateConnecting, detail)
        val proxy = LiveRuntimeConfig.proxyAddress.trim()
        if (forceExactUrl || proxy.isEmpty()) {
            openSource(url)
            return
        }
        openJob = scope.launch {
            // The resolver blocks on DNS; a stop or a new prepare cancels this job.
            val target = withContext(Dispatchers.IO) { proxiedUrl(url, proxy) }
            openJob = null
            openSource(target)
        }
    }

    private fun proxiedUrl(url: String, proxy: String): String {
        val resolved = runCatching {
            ProxyAddressResolver.resolveRealIp(proxy, ProxyAddressResolver.StreamMode.RTMP)
        }.getOrNull()
        if (resolved.isNullOrBlank()) {
            SdkLog.w(TAG, "Proxy address could not be resolved; playing the URL as given")
            return url
        }
        return replaceHostPort(url, resolved)
    }

    private fun openSource(url: String) {
        opened = true
        try {
            ijkPlayer.setSurface(surface)
            applyVolume()
            ijkPlayer.setDataSource(url)
            ijkPlayer.prepareAsync()
        } catch (e: Exception) {
            SdkLog.w(TAG, "Opening the source failed: ${e.message}")
            onPlayerError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO)
        }
    }

    private fun startPlayback() {
        try {
            ijkPlayer.start()
        } catch (e: IllegalStateException) {
            SdkLog.w(TAG, "start failed: ${e.message}")
            return
        }
        if (!playing) playingSinceMs = SystemClock.elapsedRealtime()
        playing = true
        dispatchState(SCPlayerState.SCPlayerStatePlaying, "playing")
    }

    private fun applyVolume() {
        val volume = if (muted) 0f else 1f
        runCatching { ijkPlayer.setVolume(volume, volume) }
    }

    private fun onPlayerPrepared() {
        if (sourceUrl == null) return
        isPrepared = true
        onPrepared?.invoke()
        // The prepared listener may already have started playback.
        if (playRequested && !playing) startPlayback()
    }

    private fun onPlayerInfo(what: Int, extra: Int) {
        when (what) {
            IjkMediaPlayer.MEDIA_INFO_LATENCY_CHASING ->
                onLatencyChasingUpdate?.invoke(LatencyChasingUpdate(extra.toLong(), ijkPlayer.speed))
            IjkMediaPlayer.MEDIA_INFO_LATENCY_RELOAD_REQUIRED -> onLatencyChasingReloadRequired?.invoke(extra.toLong())
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> onFirstFrameRendered?.invoke()
            IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START -> onFirstAudioFrameRendered?.invoke()
            IMediaPlayer.MEDIA_INFO_BUFFERING_START ->
                if (playing) dispatchState(SCPlayerState.SCPlayerStateConnecting, "buffering")
            IMediaPlayer.MEDIA_INFO_BUFFERING_END ->
                if (playing) dispatchState(SCPlayerState.SCPlayerStatePlaying, "buffering end")
        }
    }

    private fun onPlayerCompletion() {
        if (sourceUrl == null) return
        playing = false
        onCompletion?.invoke()
        dispatchState(SCPlayerState.SCPlayerStateStoppedOrEnded, "completed")
    }

    private fun onPlayerError(what: Int, extra: Int) {
        if (destroyed || sourceUrl == null) return
        if (playing && SystemClock.elapsedRealtime() - playingSinceMs >= STABLE_PLAYBACK_MS) retryCount = 0
        isPrepared = false
        playing = false
        if (config.enableReconnect && retryCount < config.maxRetryCount) {
            retryCount++
            val attempt = "reconnect $retryCount/${config.maxRetryCount}"
            SdkLog.w(TAG, "Player error what=$what extra=$extra; $attempt in ${config.retryDelayMs} ms")
            dispatchState(SCPlayerState.SCPlayerStateConnecting, "$attempt in ${config.retryDelayMs} ms (what=$what, extra=$extra)")
            openJob?.cancel()
            openJob = scope.launch {
                delay(config.retryDelayMs)
                openJob = null
                open(attempt)
            }
            return
        }
        dispatchState(SCPlayerState.SCPlayerStateFailed, "player error what=$what, extra=$extra")
        onError?.invoke(what, extra)
    }

    private fun dispatchState(state: SCPlayerState, detail: String?) {
        stateListener?.onPlayerState(state, detail)
    }
}
