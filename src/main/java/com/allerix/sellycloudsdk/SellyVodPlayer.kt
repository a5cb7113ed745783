/*
 * Wraps a lazily created RtmpPlayer for on-demand playback and binds it to one render target at a
 * time: a SurfaceView, a TextureView or a caller-owned SurfaceTexture. Preparation waits until the
 * target reports a surface. The source is then resolved on the IO dispatcher and handed to the
 * player, and player events are re-posted to the delegate on the main thread. The flags
 * renderReady, pendingPrepare, pendingPlay and awaitPresentedFirstFrame link the target callbacks,
 * the public calls and the player listeners. Callers attach a view or surface, then call
 * prepareAsync or play, and finish with release.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.allerix.sellycloudsdk.render.PlayerRenderMode
import com.allerix.sellycloudsdk.render.PlayerRenderTarget
import com.allerix.sellycloudsdk.render.RenderBackend
import com.allerix.sellycloudsdk.render.SurfaceTexturePlayerTarget
import com.allerix.sellycloudsdk.render.SurfaceViewPlayerTarget
import com.allerix.sellycloudsdk.render.TextureViewPlayerTarget
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView
import com.allerix.sellycloudsdk.widget.AspectRatioTextureView

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from initWithUrl, which stores the
 * application context instead of the caller's context.
 */
class SellyVodPlayer private constructor(
    internal val appContext: Context,
    internal val url: String
) {

    companion object {
        private const val TAG = "SellyVodPlayer"

        fun initWithUrl(context: Context, url: String): SellyVodPlayer {
            val appContext = context.applicationContext
            return SellyVodPlayer(appContext, url)
        }

    }

    var delegate: SellyVodPlayerDelegate? = null
    var autoPlay: Boolean = true

    /**
     * Main.immediate makes every re-posted delegate callback run on the main thread. SupervisorJob
     * keeps one failing child from cancelling the others. release cancels this scope, which drops
     * any callbacks still queued.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var player: RtmpPlayer? = null
    private var renderTarget: PlayerRenderTarget? = null
    /**
     * renderReady is true only between a target's onSurfaceReady and its onSurfaceDestroyed, or
     * until the target is replaced or cleared.
     */
    private var renderReady = false
    private var awaitPresentedFirstFrame = false
    /**
     * pendingPrepare is set when prepareAsync runs before a surface exists, and onSurfaceReady
     * consumes it.
     */
    private var pendingPrepare = false
    /**
     * pendingPlay is set by play before preparation finishes, and the prepared listener consumes
     * it.
     */
    private var pendingPlay = false
    /**
     * A player created later picks this value up in ensurePlayer, so muting before playback still
     * takes effect.
     */
    var isMuted: Boolean = false
        set(value) {
            field = value
            player?.setMuted(value)
        }
    private var playbackFrameObserver: PlaybackFrameObserver? = null
    private var playbackVideoProcessor: PlaybackVideoProcessor? = null
    /**
     * renderMode is read only when a texture-backed target is built, so a change reaches the
     * screen only after the target is rebound.
     */
    private var renderMode: PlayerRenderMode = PlayerRenderMode.DIRECT
    /**
     * videoSize holds the last positive size the player reported, and setTarget reapplies it to
     * each new target.
     */
    private var videoSize: VideoSize? = null
    private data class VideoSize(
        val width: Int,
        val height: Int,
        val sarNum: Int,
        val sarDen: Int
    )

    private var currentState: SellyPlayerState = SellyPlayerState.Idle
    internal val instanceId: String = UUID.randomUUID().toString().take(8)
    /**
     * released is volatile because the prepare coroutine checks it after returning from the IO
     * dispatcher.
     */
    @Volatile private var released = false
    private var contentCacheFile: File? = null

    private val targetCallback = object : PlayerRenderTarget.Callback {
        // The player is created here if needed, and any prepare that was deferred for lack of a
        // surface runs now.
        override fun onSurfaceReady(target: PlayerRenderTarget, surface: Surface) {
            renderReady = true
            awaitPresentedFirstFrame = target.waitsForPresentedFirstFrame
            ensurePlayer().setSurface(surface)
            if (pendingPrepare) {
                pendingPrepare = false
                prepareInternal()
            }
        }

        // Only the surface is detached here. A prepare that has already started keeps going, and
        // pendingPrepare is not set again.
        override fun onSurfaceDestroyed(target: PlayerRenderTarget) {
            renderReady = false
            awaitPresentedFirstFrame = false
            player?.setSurface(null)
        }

        // When the target waits for a presented frame, the player's first-frame listener stays
        // quiet and the event comes from here instead.
        override fun onFirstFramePresented(target: PlayerRenderTarget) {
            if (target.waitsForPresentedFirstFrame) {
                scope.launch {
                    delegate?.onFirstVideoFrameRendered()
                }
            }
        }
    }

    /**
     * JvmOverloads lets Java callers omit the backend. All existing children of the container are
     * removed first, and the new view fills it, centred when the container is a FrameLayout.
     */
    @JvmOverloads
    fun attachRenderView(container: ViewGroup, backend: RenderBackend = RenderBackend.SURFACE_VIEW): View {
        val view = when (backend) {
            RenderBackend.SURFACE_VIEW -> AspectRatioSurfaceView(container.context)
            RenderBackend.TEXTURE_VIEW -> AspectRatioTextureView(container.context)
        }
        container.removeAllViews()
        val params = if (container is FrameLayout) {
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER }
        } else {
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        container.addView(view, params)
        // Dispatches to the matching setRenderView overload so the new view becomes the render
        // target.
        when (view) {
            is SurfaceView -> setRenderView(view)
            is TextureView -> setRenderView(view)
        }
        return view
    }

    /**
     * A SurfaceView target ignores renderMode, so processing and observers never apply to it; this
     * case only logs a warning.
     */
    fun setRenderView(view: SurfaceView) {
        if (renderMode == PlayerRenderMode.PROCESSING) {
            SdkLog.w(TAG, "Playback processing is reserved for texture-backed VOD targets; SurfaceView stays direct")
        }
        setTarget(SurfaceViewPlayerTarget(view))
    }

    /**
     * The target captures the current renderMode, observer and processor. Changing any of them
     * later needs another call to rebind.
     */
    fun setRenderView(view: TextureView) {
        setTarget(
            TextureViewPlayerTarget(
                textureView = view,
                renderMode = renderMode,
                playbackFrameObserver = playbackFrameObserver,
                playbackVideoProcessor = playbackVideoProcessor
            )
        )
    }

    fun setRenderSurfaceTexture(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        setTarget(
            SurfaceTexturePlayerTarget(
                callerSurfaceTexture = surfaceTexture,
                width = width,
                height = height,
                renderMode = renderMode,
                playbackFrameObserver = playbackFrameObserver,
                playbackVideoProcessor = playbackVideoProcessor
            )
        )
    }

    /**
     * The surface is detached before the target is released. The callback is removed first so the
     * old target can no longer reach targetCallback.
     */
    fun clearRenderTarget() {
        player?.setSurface(null)
        renderTarget?.removeCallback(targetCallback)
        renderTarget?.release()
        renderTarget = null
        renderReady = false
        awaitPresentedFirstFrame = false
    }

    /**
     * The player is created up front so its listeners are in place. Without a ready surface, the
     * prepare is deferred to onSurfaceReady.
     */
    fun prepareAsync() {
        ensurePlayer()
        if (!renderReady) {
            pendingPrepare = true
            return
        }
        prepareInternal()
    }

    /**
     * If the player is not yet prepared, playback starts from the prepared listener through
     * pendingPlay. With autoPlay true it would start there anyway.
     */
    fun play() {
        val p = ensurePlayer()
        if (p.isPrepared) {
            p.start()
        } else {
            pendingPlay = true
            prepareAsync()
        }
    }

    fun pause() {
        player?.pause()
    }

    /**
     * Clearing pendingPlay means a later onPrepared starts playback only if autoPlay is true.
     */
    fun stop() {
        pendingPlay = false
        player?.stop()
    }

    /**
     * Seeks return false while no player exists.
     */
    fun seekTo(positionMs: Long): Boolean = player?.seekTo(positionMs) ?: false

    fun seekBy(deltaMs: Long): Boolean = player?.seekBy(deltaMs) ?: false

    /**
     * Returns 0 until a player exists.
     */
    fun getCurrentPositionMs(): Long = player?.currentPosition ?: 0L

    fun getDurationMs(): Long = player?.duration ?: 0L

    fun getBufferedPercentage(): Int = player?.bufferedPercentage ?: 0

    /**
     * The new observer can switch renderMode, which only takes effect once the target is rebound.
     */
    fun setPlaybackFrameObserver(observer: PlaybackFrameObserver?) {
        playbackFrameObserver = observer
        updateRenderMode()
    }

    fun setPlaybackVideoProcessor(processor: PlaybackVideoProcessor?) {
        playbackVideoProcessor = processor
        updateRenderMode()
    }

    /**
     * currentState changes only in the player's state listener, or becomes Failed when source
     * resolution fails.
     */
    fun isPlaying(): Boolean = currentState == SellyPlayerState.Playing

    /**
     * When the mode changes while a target exists, the code only warns and does not rebuild the
     * target.
     */
    private fun updateRenderMode() {
        val nextMode = if (supportsTexturePlaybackProcessing()) {
            PlayerRenderMode.PROCESSING
        } else {
            PlayerRenderMode.DIRECT
        }
        if (renderMode != nextMode && renderTarget != null) {
            SdkLog.w(TAG, "VOD playback render mode changed to $nextMode; rebind the texture render target to apply it")
        }
        renderMode = nextMode
    }

    /**
     * Each hook counts only if its stage is RENDER_PRE_DISPLAY and its format is TEXTURE_2D, and a
     * null hook counts as unsupported. For example, an observer with another stage plus a valid
     * processor still gives PROCESSING.
     */
    private fun supportsTexturePlaybackProcessing(): Boolean {
        val observerSupported = playbackFrameObserver?.let { observer ->
            if (observer.config.stage != VideoStage.RENDER_PRE_DISPLAY) {
                SdkLog.w(TAG, "PlaybackFrameObserver only supports RENDER_PRE_DISPLAY; ignoring stage=${observer.config.stage}")
                false
            } else if (observer.config.preferredFormat != VideoProcessFormat.TEXTURE_2D) {
                SdkLog.w(TAG, "PlaybackFrameObserver currently only supports TEXTURE_2D; ignoring format=${observer.config.preferredFormat}")
                false
            } else {
                true
            }
        } ?: false
        val processorSupported = playbackVideoProcessor?.let { processor ->
            if (processor.config.stage != VideoStage.RENDER_PRE_DISPLAY) {
                SdkLog.w(TAG, "PlaybackVideoProcessor only supports RENDER_PRE_DISPLAY; ignoring stage=${processor.config.stage}")
                false
            } else if (processor.config.preferredFormat != VideoProcessFormat.TEXTURE_2D) {
                SdkLog.w(TAG, "PlaybackVideoProcessor currently only supports TEXTURE_2D; ignoring format=${processor.config.preferredFormat}")
                false
            } else {
                true
            }
        } ?: false
        return observerSupported || processorSupported
    }

    /**
     * released is set first so an in-flight prepare coroutine throws away its result. Cancelling
     * the scope then drops queued delegate calls, and the cached content file is deleted.
     */
    fun release() {
        released = true
        clearRenderTarget()
        pendingPrepare = false
        pendingPlay = false
        player?.destroy()
        player = null
        scope.cancel()
        contentCacheFile?.let { file -> runCatching { file.delete() } }
        contentCacheFile = null
    }

    /**
     * Calls after release are ignored. renderReady stays false until the new target reports its
     * surface, while a known video size is applied at once.
     */
    private fun setTarget(target: PlayerRenderTarget) {
        if (released) return
        renderTarget?.removeCallback(targetCallback)
        renderTarget?.release()
        renderTarget = target
        renderReady = false
        target.addCallback(targetCallback)
        applyVideoSize()
    }

    private fun applyVideoSize() {
        val size = videoSize ?: return
        renderTarget?.setVideoSize(size.width, size.height, size.sarNum, size.sarDen)
    }

    /**
     * The cache file is captured through a lambda, so this coroutine can delete it if it is
     * cancelled, if resolution fails, or if the player is released during resolution.
     */
    private fun prepareInternal() {
        scope.launch {
            var cacheFile: File? = null
            try {
                val sourceType = VodSourceResolver.detectType(url)
                val isLocal = VodSourceResolver.isLocalSource(sourceType)
                contentCacheFile = null
                val resolvedUrl = withContext(Dispatchers.IO) {
                    resolveSource(cacheFile = { cacheFile = it })
                }
                // Resolution runs off the main thread, so release may have happened in the
                // meantime. In that case the fresh cache file is deleted and the player is not
                // touched.
                if (released) {
                    cacheFile?.let { runCatching { it.delete() } }
                    return@launch
                }
                contentCacheFile = cacheFile
                player?.prepareAsync(resolvedUrl, isLocal)
            } catch (_: CancellationException) {
                cacheFile?.let { runCatching { it.delete() } }
            } catch (e: Exception) {
                cacheFile?.let { runCatching { it.delete() } }
                if (released) return@launch  // already released, do not call back
                Log.e(TAG, "Source resolve failed: ${e.message}", e)
                // This runs on the main dispatcher, so the delegate first sees the Failed state
                // and then gets the error.
                currentState = SellyPlayerState.Failed
                delegate?.playbackStateChanged(SellyPlayerState.Failed)
                delegate?.onError(
                    SellyLiveError(
                        code = "SOURCE_RESOLVE_FAILED",
                        message = e.message ?: "无法解析播放地址"
                    )
                )
            }
        }
    }

    private fun ensurePlayer(): RtmpPlayer {
        player?.let { return it }
        // Reconnect is off, and startOnPrepared is false so that the prepared listener alone
        // decides whether to start, based on autoPlay or pendingPlay.
        val config = PlayerConfig.forVod().copy(enableReconnect = false, startOnPrepared = false)
        val p = RtmpPlayer(appContext, config)
        p.setMuted(isMuted)
        // Only real changes are forwarded. A repeated state leaves currentState unchanged and
        // makes no delegate call.
        p.setSCPlayerStateListener { state, _ ->
            val mapped = mapState(state)
            if (currentState != mapped) {
                currentState = mapped
                scope.launch { delegate?.playbackStateChanged(mapped) }
            }
        }
        p.setOnPreparedListener {
            // The duration is read once when preparation completes and passed to onPrepared.
            val duration = p.duration
            scope.launch { delegate?.onPrepared(duration) }
            if (autoPlay || pendingPlay) {
                pendingPlay = false
                p.start()
            }
        }
        // Targets that wait for a presented frame report it through targetCallback instead.
        p.setOnFirstFrameRenderedListener {
            if (!awaitPresentedFirstFrame) {
                scope.launch { delegate?.onFirstVideoFrameRendered() }
            }
        }
        p.setOnFirstAudioFrameRenderedListener {
            scope.launch { delegate?.onFirstAudioFrameRendered() }
        }
        p.setOnSeekCompleteListener {
            scope.launch { delegate?.onSeekComplete() }
        }
        p.setOnCompletionListener {
            scope.launch { delegate?.onCompletion() }
        }
        p.setOnBufferingUpdateListener { percent ->
            scope.launch { delegate?.onBufferingUpdate(percent) }
        }
        p.setOnErrorListener { what, extra ->
            scope.launch {
                delegate?.onError(SellyLiveError("PLAYER_ERROR", "what=$what, extra=$extra"))
            }
        }
        // Sizes are always forwarded, but only positive ones are stored. For example, a 0x0 report
        // reaches the target and the delegate, yet a later target still gets the last positive
        // size.
        p.setOnVideoSizeChangedListener { width, height, sarNum, sarDen ->
            if (width > 0 && height > 0) {
                videoSize = VideoSize(width, height, sarNum, sarDen)
            }
            renderTarget?.setVideoSize(width, height, sarNum, sarDen)
            scope.launch { delegate?.onVideoSizeChanged(width, height) }
        }
        player = p
        return p
    }

    /**
     * Each player state maps to exactly one public state.
     */
    private fun mapState(state: SCPlayerState): SellyPlayerState = when (state) {
        SCPlayerState.SCPlayerStateIdle -> SellyPlayerState.Idle
        SCPlayerState.SCPlayerStateConnecting -> SellyPlayerState.Connecting
        SCPlayerState.SCPlayerStatePlaying -> SellyPlayerState.Playing
        SCPlayerState.SCPlayerStatePaused -> SellyPlayerState.Paused
        SCPlayerState.SCPlayerStateStoppedOrEnded -> SellyPlayerState.StoppedOrEnded
        SCPlayerState.SCPlayerStateFailed -> SellyPlayerState.Failed
    }

}
