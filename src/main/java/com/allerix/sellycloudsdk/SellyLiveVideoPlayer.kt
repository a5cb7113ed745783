/*
 * Wraps two playback engines behind one player: an RTMP player that draws into a
 * PlayerRenderTarget, and a WHEP client that draws into an RtcRenderTarget. Which engine runs
 * depends on the render view or surface bound last. A caller builds the player through a companion
 * factory and binds a target with attachRenderView, setRenderView or setRenderSurfaceTexture;
 * prepareToPlay then resolves the URL, and play sends it to playRtmp or playWhep. Both engines
 * report through handleStateChange, which tracks reconnect messages in a separate flag and maps
 * engine states onto SellyPlayerState for the delegate. The first-frame flags are reset on each
 * prepare and play. release tears down the engines, the targets, the shared EglBase and the
 * coroutine scope, in that order.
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

import com.allerix.sellycloudsdk.render.AspectRatioHelper
import com.allerix.sellycloudsdk.render.PlayerRenderMode
import com.allerix.sellycloudsdk.render.PlayerRenderTarget
import com.allerix.sellycloudsdk.render.RenderBackend
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.render.SurfaceTexturePlayerTarget
import com.allerix.sellycloudsdk.render.SurfaceTextureRtcTarget
import com.allerix.sellycloudsdk.render.SurfaceViewPlayerTarget
import com.allerix.sellycloudsdk.render.SurfaceViewRtcTarget
import com.allerix.sellycloudsdk.render.TextureViewPlayerTarget
import com.allerix.sellycloudsdk.render.TextureViewRtcTarget
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceView
import com.allerix.sellycloudsdk.widget.AspectRatioSurfaceViewRenderer
import com.allerix.sellycloudsdk.widget.AspectRatioTextureView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Selly Cloud **直播拉流** 播放器。
 *
 * 支持 RTMP（liveMode=RTMP）与 WHEP（liveMode=RTC）两种拉流方式；
 * 也可传完整播放 URL（内部依据 scheme 自动选择协议栈）。
 *
 * ### 两种输入方式
 * - [initWithStreamId]：传 streamId，播放地址按当前模式（RTMP/RTC）与 vhost 自动拼装
 * - [initWithUrl]：传完整播放 URL（RTMP 与 WHEP(HTTP) 均可）
 *
 * ### 推荐用法
 * ```
 * val player = SellyLiveVideoPlayer.initWithStreamId(context, streamId)
 * player.attachRenderView(container)
 * player.prepareToPlay()
 * player.play()
 * ```
 */
class SellyLiveVideoPlayer private constructor(
  private val appContext: Context,
  private val scope: CoroutineScope,
  private var liveMode: SellyLiveMode,
  private var source: Source,
  xorKeyHex: String = "",
) {
  /**
   * The two factories differ only in how they pick liveMode and which Source they store.
   */
  companion object {
    private const val TAG = "SellyLiveVideoPlayer"

    /**
     * 使用完整播放 URL 创建播放器（RTMP 与 WHEP(HTTP) 均可）。
     * 协议类型会根据 URL scheme 自动识别（rtmp:// → RTMP，其余 → RTC(WHEP)）。
     *
     * @param xorKeyHex RTMP XOR 解密密钥（hex 字符串，如 "1234567890"），通常从开播接口返回值获取；传空则不破解。
     */
    fun initWithUrl(context: Context, url: String, xorKeyHex: String = ""): SellyLiveVideoPlayer {
      val normalizedUrl = url.trim().lowercase()
      val inferredMode = if (normalizedUrl.startsWith("rtmp://")) SellyLiveMode.RTMP else SellyLiveMode.RTC
      // Each player gets its own Main.immediate scope with a SupervisorJob, so one failing child
      // coroutine does not cancel the others; release() cancels the scope.
      return SellyLiveVideoPlayer(
        appContext = context.applicationContext,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        liveMode = inferredMode,
        source = Source.Url(url),
        xorKeyHex = xorKeyHex
      )
    }

    /**
     * 使用流名创建播放器。
     *
     * - @param vhost 域名（可空，留空使用 [AlleRixConfig.vhost]）
     * - @param appName 直播空间名（可空，留空使用 appName/appId）
     * - @param xorKeyHex RTMP XOR 解密密钥（hex 字符串），通常从开播接口返回值获取；传空则不破解。
     */
    fun initWithStreamId(
      context: Context,
      streamId: String,
      liveMode: SellyLiveMode? = null,
      vhost: String? = null,
      appName: String? = null,
      xorKeyHex: String = "",
    ): SellyLiveVideoPlayer {
      // An explicit liveMode wins. Otherwise the global default is read once here, at
      // construction.
      val mode = liveMode ?: AlleRixManager.getConfig().defaultLiveMode
      return SellyLiveVideoPlayer(
        appContext = context.applicationContext,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        liveMode = mode,
        source = Source.StreamId(streamId = streamId, vhost = vhost, appName = appName),
        xorKeyHex = xorKeyHex
      )
    }
  }

  /**
   * Read when buildPreparedUrl runs (prepareToPlay, or the first play), so it must be set before
   * that. A blank token is left out of the URL, and Source.Url ignores it.
   */
  var token: String? = null
  /**
   * Read at each callback, so it can be swapped at any time.
   */
  var delegate: SellyLiveVideoPlayerDelegate? = null

  /**
   * Cached across play() calls and rebuilt only by prepareToPlay, so a new token needs another
   * prepareToPlay.
   */
  private var preparedUrl: String? = null
  private var preparedForceExactUrl = false
  /**
   * Last state sent to the delegate. play() checks it for Paused to try a resume before a fresh
   * start.
   */
  private var currentState: SellyPlayerState = SellyPlayerState.Idle
  private var firstFrameNotified = false
  /**
   * Kept apart from currentState so that onReconnectStateChanged fires only when the flag actually
   * flips.
   */
  private var isReconnecting = false
  private var firstAudioFrameNotified = false
  /**
   * Null until a target is bound. This field, not liveMode, decides which engine play, pause,
   * seekBy, clearRenderTarget and getRenderView act on.
   */
  private var protocol: PlaybackProtocol? = null
  private var isMuted: Boolean = false
  private var playbackFrameObserver: PlaybackFrameObserver? = null
  private var playbackVideoProcessor: PlaybackVideoProcessor? = null
  /**
   * Copied into texture-backed RTMP targets when they are built, so a change takes effect only on
   * the next bind.
   */
  private var rtmpRenderMode: PlayerRenderMode = PlayerRenderMode.DIRECT

  // RTMP（RtmpPlayer）
  private var playerConfig: PlayerConfig = PlayerConfig.forRtmpLive().let { cfg ->
    if (xorKeyHex.isNotBlank()) cfg.copy(xorKeyHex = xorKeyHex) else cfg
  }
  /**
   * The WHEP config takes the key as passed. Verbose SDP logging follows
   * LiveRuntimeConfig.logEnabled as it is at construction.
   */
  private var whepConfig: WhepConfig = WhepConfig(verboseSdpLog = LiveRuntimeConfig.logEnabled, xorKeyHex = xorKeyHex)
  private var rtmpPlayer: RtmpPlayer? = null
  private var rtmpRenderTarget: PlayerRenderTarget? = null
  /**
   * True only between onSurfaceReady and onSurfaceDestroyed. While it is false, playRtmp stores
   * its request in pendingRtmpUrl instead of starting.
   */
  private var rtmpRenderReady = false
  /**
   * Copied from the target when its surface appears. While true, the player's own first-frame
   * callback is ignored and onFirstFramePresented reports it instead.
   */
  private var rtmpAwaitPresentedFirstFrame = false
  /**
   * Holds at most one deferred request. A newer play overwrites it, and stopInternal or a switch
   * to WHEP clears it.
   */
  private var pendingRtmpUrl: String? = null
  private var pendingRtmpForceExactUrl = false
  /**
   * Kept across target switches so that a newly bound target gets the last known size at once.
   */
  private var rtmpVideoSize: VideoSize? = null
  /**
   * A single shared instance, so detachAndReleaseRtmpTarget removes exactly the callback that
   * switchToRtmpTarget added.
   */
  private val rtmpTargetCallback = object : PlayerRenderTarget.Callback {
    // Creates the player if needed and hands it the new surface. A play() that came before the
    // surface existed is started here: play stores pendingRtmpUrl, the surface becomes ready, and
    // prepareAsync runs with the stored force flag.
    override fun onSurfaceReady(target: PlayerRenderTarget, surface: Surface) {
      rtmpRenderReady = true
      rtmpAwaitPresentedFirstFrame = target.waitsForPresentedFirstFrame
      ensureRtmpPlayer()
      rtmpPlayer?.setSurface(surface)
      val url = pendingRtmpUrl
      if (url != null) {
        // Cleared before prepareAsync so that a later surface does not start the same request
        // again.
        pendingRtmpUrl = null
        val force = pendingRtmpForceExactUrl
        pendingRtmpForceExactUrl = false
        rtmpPlayer?.prepareAsync(url, forceExactUrl = force)
      }
    }

    // The player loses its surface but is kept, so the next onSurfaceReady can reuse it.
    override fun onSurfaceDestroyed(target: PlayerRenderTarget) {
      rtmpRenderReady = false
      rtmpAwaitPresentedFirstFrame = false
      rtmpPlayer?.setSurface(null)
    }

    override fun onFirstFramePresented(target: PlayerRenderTarget) {
      // Targets that wait for the presented first frame report it here instead of the player callback.
      if (target.waitsForPresentedFirstFrame) {
        notifyFirstFrameRendered()
      }
    }
  }

  // WHEP（WhepClient / WebRTC）
  private var eglBase: EglBase? = null
  private var whepRenderTarget: RtcRenderTarget? = null
  /**
   * Set once init has been attempted, even if it failed. A WHEP target is released only when this
   * is true.
   */
  private var whepTargetInitialized = false
  private var whepClient: WhepClient? = null
  /**
   * Kept so that each WhepClient created by playWhep gets the listener, whether it was set before
   * or after play.
   */
  private var statsListener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)? = null

  /**
   * 将渲染视图添加到容器并绑定。
   *
   * 视图类型由 liveMode 自动决定，无需用户预先创建：
   * - RTMP → AspectRatioSurfaceView
   * - RTC  → AspectRatioSurfaceViewRenderer
   *
   * 返回已自动创建的 View，用户也可保留引用做后续手势/布局操作。
   * 默认使用 [RenderBackend.SURFACE_VIEW]。
   */
  fun attachRenderView(container: ViewGroup): View {
    // RTMP gets AspectRatioSurfaceView and RTC gets AspectRatioSurfaceViewRenderer.
    return attachRenderView(container, RenderBackend.SURFACE_VIEW)
  }

  /**
   * 将渲染视图添加到容器并绑定，按 [backend] 选择 SurfaceView 或 TextureView 类视图。
   * SURFACE_VIEW 时 RTC 使用 [AspectRatioSurfaceViewRenderer]，TEXTURE_VIEW 时使用 [AspectRatioTextureView]。
   */
  fun attachRenderView(container: ViewGroup, backend: RenderBackend): View {
    val context = container.context
    // The view type follows the current liveMode, which an earlier setRenderView may have changed.
    val view = createRenderView(context, liveMode, backend)
    // Removes every existing child of the container, including views the caller added.
    container.removeAllViews()

    // The SDK's aspect-ratio views fill a FrameLayout and are centred, a SurfaceViewRenderer wraps
    // its content and is centred, and any other container gets plain MATCH_PARENT params.
    container.addView(view, when {
      view is AspectRatioSurfaceView && container is FrameLayout ->
        FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { gravity = Gravity.CENTER }
      view is AspectRatioTextureView && container is FrameLayout ->
        FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { gravity = Gravity.CENTER }
      view is SurfaceViewRenderer && container is FrameLayout ->
        FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER }
      else -> ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    })

    // 标记为 SDK 创建的视图
    setRenderView(view, sdkOwned = true)
    return view
  }

  /**
   * 绑定渲染视图。
   *
   * 支持 SurfaceViewRenderer（RTC）、TextureView（RTMP/RTC）与 SurfaceView（RTMP）。
   */
  fun setRenderView(view: View) {
    // Caller views are marked as not SDK-owned, which RTC targets receive as ownedBySdk = false.
    setRenderView(view, sdkOwned = false)
  }

  private fun setRenderView(view: View, sdkOwned: Boolean) {
    SdkLog.d(TAG, "setRenderView view=${view.javaClass.simpleName} sdkOwned=$sdkOwned")
    // SurfaceViewRenderer extends SurfaceView in WebRTC, so it is matched first; otherwise RTC
    // renderers would fall into the RTMP branch.
    when (view) {
      is SurfaceViewRenderer -> {
        // Binding a SurfaceViewRenderer forces RTC mode, however the player was created.
        liveMode = SellyLiveMode.RTC
        switchToWhepTarget(SurfaceViewRtcTarget(view, ownedBySdk = sdkOwned))
      }
      is TextureView -> {
        // A TextureView leaves liveMode as it is and gets the target type for that mode.
        when (liveMode) {
          SellyLiveMode.RTMP -> {
            // The scale policy is applied here because caller-supplied views never went through
            // createRenderView.
            applyRtmpScalePolicy(view)
            switchToRtmpTarget(
              TextureViewPlayerTarget(
                textureView = view,
                renderMode = rtmpRenderMode,
                playbackFrameObserver = playbackFrameObserver,
                playbackVideoProcessor = playbackVideoProcessor,
              )
            )
          }
          SellyLiveMode.RTC -> {
            switchToWhepTarget(TextureViewRtcTarget(
              textureView = view,
              ownedBySdk = sdkOwned
            ))
          }
        }
      }
      is SurfaceView -> {
        liveMode = SellyLiveMode.RTMP
        // A SurfaceView target has no processing path, so PROCESSING only logs a warning and the
        // target gets no observer or processor.
        if (rtmpRenderMode == PlayerRenderMode.PROCESSING) {
          SdkLog.w(TAG, "Playback processing is reserved for texture-backed RTMP targets; SurfaceView stays direct")
        }
        applyRtmpScalePolicy(view)
        switchToRtmpTarget(SurfaceViewPlayerTarget(view))
      }
      else -> throw IllegalArgumentException("Unsupported render view: ${view.javaClass.simpleName}")
    }
  }
  /**
   * Binds a caller-owned SurfaceTexture of the given size. Unlike setRenderView it never changes
   * liveMode, so the target type follows the mode in effect now.
   */
  fun setRenderSurfaceTexture(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    when (liveMode) {
      SellyLiveMode.RTMP -> switchToRtmpTarget(
        SurfaceTexturePlayerTarget(
        callerSurfaceTexture = surfaceTexture,
        width = width,
        height = height,
        renderMode = rtmpRenderMode,
        playbackFrameObserver = playbackFrameObserver,
        playbackVideoProcessor = playbackVideoProcessor,
      )
      )
      SellyLiveMode.RTC -> switchToWhepTarget(SurfaceTextureRtcTarget(surfaceTexture))
    }
  }

  /**
   * 清理当前渲染目标。
   *
   * 行为：
   * - RTMP：切断 Surface 绑定，并释放渲染 target
   * - RTC：关闭视频输出
   */
  fun clearRenderTarget() {
    // For WHEP the target stays bound and only video is turned off. For RTMP the target is
    // released, so a later play() throws until a new target is bound.
    when (protocol) {
      null -> Unit
      PlaybackProtocol.RTMP -> detachAndReleaseRtmpTarget()
      PlaybackProtocol.WHEP -> whepClient?.setVideoEnabled(false)
    }
  }

  /**
   * The player lets go of the surface before the target that owns it is released. Removing the
   * callback first keeps later target events from reaching this player.
   */
  private fun detachAndReleaseRtmpTarget() {
    runCatching { rtmpPlayer?.setSurface(null) }
    rtmpRenderTarget?.removeCallback(rtmpTargetCallback)
    rtmpRenderTarget?.release()
    rtmpRenderTarget = null
    rtmpRenderReady = false
    rtmpAwaitPresentedFirstFrame = false
  }

  /**
   * Follows protocol, so it returns the view of the engine bound now, or null before any bind.
   */
  fun getRenderView(): View? = when (protocol) {
    null -> null
    PlaybackProtocol.RTMP -> rtmpRenderTarget?.view
    PlaybackProtocol.WHEP -> whepRenderTarget?.view
  }

  /**
   * 设置 RTC 统计监听
   *
   * 仅支持 RTC（WHEP）
   */
  fun setStatsListener(listener: ((RtcStatsCollector.RtcStatsSnapshot) -> Unit)?) {
    statsListener = listener
    // Only WHEP uses it; it is stored for future clients and passed to the live one, if any.
    whepClient?.setStatsListener(listener)
  }

  /**
   * Stored so that engines created later start with the same mute. WHEP receives the inverse as
   * audio enabled.
   */
  fun setMuted(muted: Boolean) {
    isMuted = muted
    rtmpPlayer?.setMuted(muted)
    whepClient?.setAudioEnabled(!muted)
  }

  /**
   * Only recomputes rtmpRenderMode. An RTMP target that is already bound keeps the observer it was
   * built with.
   */
  fun setPlaybackFrameObserver(observer: PlaybackFrameObserver?) {
    playbackFrameObserver = observer
    updateRtmpRenderMode()
  }

  fun setPlaybackVideoProcessor(processor: PlaybackVideoProcessor?) {
    playbackVideoProcessor = processor
    updateRtmpRenderMode()
  }

  /**
   * 预拉流：仅解析地址并记录，不开始拉流。
   *
   * 调用后可调用 [play] 开始拉流。
   */
  fun prepareToPlay() {
    // Can throw from buildPreparedUrl when the vhost, app or stream name resolves blank.
    resetFirstFrameNotification()
    val prepared = buildPreparedUrl()
    preparedUrl = prepared.url
    preparedForceExactUrl = prepared.forceExactUrl
  }

  /**
   * From Paused it first tries resumeIfPaused. If that returns false (the RTMP player is not
   * prepared, or there is no WHEP client), it falls through to a full start: prepare if needed,
   * reset the frame flags, then dispatch by protocol.
   */
  fun play() {
    if (currentState == SellyPlayerState.Paused && resumeIfPaused()) {
      return
    }
    if (preparedUrl == null) {
      prepareToPlay()
    }
    val url = preparedUrl ?: return
    resetFirstFrameNotification()
    playInternal(url, forceExactUrl = preparedForceExactUrl)
  }

  /**
   * With no protocol bound, only the state is marked Paused. The RTMP branch leaves state
   * reporting to the player's listener. The WHEP branch turns off both tracks without stopping the
   * client and reports Paused itself.
   */
  fun pause() {
    when (protocol) {
      null -> updateState(SellyPlayerState.Paused, "paused")
      PlaybackProtocol.RTMP -> {
        rtmpPlayer?.pause()
      }
      PlaybackProtocol.WHEP -> {
        whepClient?.setVideoEnabled(false)
        whepClient?.setAudioEnabled(false)
        updateState(SellyPlayerState.Paused, "paused")
      }
    }
  }

  fun stop() {
    // Emits StoppedOrEnded unless that is already the current state.
    stopInternal(emitState = true)
  }

  /**
   * 直播 seek：相对当前位置调整（仅 RTMP）。
   *
   * @return true 表示已发起 seek；false 表示当前不可用/未就绪。
   */
  fun seekBy(deltaMs: Long): Boolean {
    // Only RTMP supports seeking. It returns false when the player has not been created yet.
    return when (protocol) {
      null -> false
      PlaybackProtocol.WHEP -> false
      PlaybackProtocol.RTMP -> {
        rtmpPlayer?.seekBy(deltaMs) ?: false
      }
    }
  }

  /**
   * 判断播放器是否处于播放状态。
   *
   * @return 当前播放状态为 Playing 时返回 true，否则 false
   */
  fun isPlaying(): Boolean = currentState == SellyPlayerState.Playing

  /**
   * Stops without a state event, then releases the RTMP target and player, and the WHEP target
   * only if it was initialised. The shared EglBase goes after every user of its context.
   * Cancelling the scope last stops coroutines launched from then on.
   */
  fun release() {
    stopInternal(emitState = false)
    detachAndReleaseRtmpTarget()
    runCatching { rtmpPlayer?.destroy() }
    rtmpPlayer = null
    if (whepTargetInitialized) {
      runCatching { whepRenderTarget?.release() }
    }
    whepTargetInitialized = false
    whepRenderTarget = null
    runCatching { eglBase?.release() }
    eglBase = null

    scope.cancel()
  }

  private fun switchToRtmpTarget(target: PlayerRenderTarget) {
    // Rebinding the same target instance does nothing.
    if (protocol == PlaybackProtocol.RTMP && rtmpRenderTarget === target) return
    SdkLog.d(TAG, "switchToRtmpTarget")
    // Any running playback stops without a state event, and the WHEP side is dropped.
    stopInternal(emitState = false)
    // An initialised WHEP target is released here, as release() would, since it is dropped.
    if (whepTargetInitialized) runCatching { whepRenderTarget?.release() }
    whepTargetInitialized = false
    whepRenderTarget = null

    protocol = PlaybackProtocol.RTMP

    detachAndReleaseRtmpTarget()
    rtmpRenderTarget = target
    // Reset after detach so that play() waits for this target's onSurfaceReady.
    rtmpRenderReady = false
    target.addCallback(rtmpTargetCallback)
    // Reapplies the last known size, for example 1280x720 with SAR 1:1, so the new view is sized
    // before the next size event.
    applyRtmpVideoSize()
  }

  private fun applyRtmpVideoSize() {
    val size = rtmpVideoSize ?: return
    rtmpRenderTarget?.setVideoSize(size.width, size.height, size.sarNum, size.sarDen)
  }

  private fun playRtmp(url: String, forceExactUrl: Boolean) {
    // Only the part before '?' is logged, leaving out the token and vhost query.
    SdkLog.d(TAG, "playRtmp url=${url.substringBefore('?')} forceExactUrl=$forceExactUrl")
    ensureRtmpPlayer()
    val target = rtmpRenderTarget
      ?: throw IllegalStateException("RTMP requires a render target. Call setRenderView(...) first.")
    // Without a surface yet, the request is kept for onSurfaceReady.
    if (!rtmpRenderReady) {
      pendingRtmpUrl = url
      pendingRtmpForceExactUrl = forceExactUrl
      return
    }

    // The surface is set again because stopInternal detaches it on every stop.
    rtmpPlayer?.setSurface(target.surface)
    rtmpPlayer?.prepareAsync(url, forceExactUrl = forceExactUrl)
  }

  /**
   * Creates the player once and wires all its listeners. It is reused across stops and target
   * switches until release destroys it.
   */
  private fun ensureRtmpPlayer() {
    if (rtmpPlayer != null) return
    val player = RtmpPlayer(
      context = appContext,
      config = playerConfig,
    )
    player.setMuted(isMuted)
    player.setSCPlayerStateListener { state, message ->
      handleStateChange(state, message)
    }
    // Skipped when the target reports presented frames itself, so the delegate hears about the
    // first frame from one source only.
    player.setOnFirstFrameRenderedListener {
      if (!rtmpAwaitPresentedFirstFrame) {
        notifyFirstFrameRendered()
      }
    }
    player.setOnFirstAudioFrameRenderedListener { notifyFirstAudioFrameRendered() }
    // Latency events are posted to Main through the scope, so they stop once release cancels it.
    player.setOnLatencyChasingUpdateListener { update ->
      scope.launch(Dispatchers.Main) {
        delegate?.onLatencyChasingUpdate(update)
      }
    }
    player.setOnLatencyChasingReloadRequiredListener { latencyMs ->
      scope.launch(Dispatchers.Main) {
        delegate?.onLatencyChasingReloadRequired(latencyMs)
      }
    }
    player.setOnVideoSizeChangedListener { width, height, sarNum, sarDen ->
      onRtmpVideoSizeChanged(width, height, sarNum, sarDen)
    }
    rtmpPlayer = player
  }

  private fun onRtmpVideoSizeChanged(width: Int, height: Int, sarNum: Int, sarDen: Int) {
    // Non-positive sizes are dropped so that they never overwrite the last valid size.
    if (width <= 0 || height <= 0) return
    rtmpVideoSize = VideoSize(width = width, height = height, sarNum = sarNum, sarDen = sarDen)
    applyRtmpVideoSize()
  }

  private fun switchToWhepTarget(target: RtcRenderTarget) {
    // Rebinding the same target instance does nothing. Otherwise RTMP playback, its target and any
    // pending request are cleared before WHEP takes over.
    if (protocol == PlaybackProtocol.WHEP && whepRenderTarget === target) return
    SdkLog.d(TAG, "switchToWhepTarget")
    stopInternal(emitState = false)
    detachAndReleaseRtmpTarget()
    pendingRtmpUrl = null
    pendingRtmpForceExactUrl = false

    protocol = PlaybackProtocol.WHEP
    // The previous target is released if it was initialised, as release() would, before it is
    // replaced.
    if (whepTargetInitialized) runCatching { whepRenderTarget?.release() }
    whepRenderTarget = target
    // Reset so that ensureWhepTargetInitialized runs init for the new target.
    whepTargetInitialized = false
    ensureWhepTargetInitialized()
  }

  /**
   * Creates the one EglBase that targets and clients share, then initialises the target with its
   * context. A failed init is only logged, and the target still counts as initialised, so init is
   * not tried again.
   */
  private fun ensureWhepTargetInitialized() {
    if (whepTargetInitialized) return
    val target = whepRenderTarget ?: return
    if (eglBase == null) eglBase = EglBase.create()
    runCatching { target.init(eglBase!!.eglBaseContext) }
      .onFailure { error ->
        Log.w(TAG, "RtcRenderTarget init failed: ${error.message}")
      }
    target.setEnableHardwareScaler(true)
    target.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
    whepTargetInitialized = true
  }

  /**
   * Each call replaces the WhepClient: the old one is stopped, and a new one is built on this
   * scope with the target and the shared EGL context. Listeners, stats and mute are wired again
   * every time.
   */
  private fun playWhep(url: String, forceExactUrl: Boolean) {
    SdkLog.d(TAG, "playWhep url=${url.substringBefore('?')} forceExactUrl=$forceExactUrl")
    val target = whepRenderTarget
      ?: throw IllegalStateException("WHEP requires render target. Call setRenderView(...) first.")
    ensureWhepTargetInitialized()
    if (eglBase == null) eglBase = EglBase.create()
    runCatching { whepClient?.stop() }
    whepClient = WhepClient(
      context = appContext,
      coroutineScope = scope,
      renderTarget = target,
      sharedEglContext = eglBase!!.eglBaseContext,
    ).apply {
      setSCPlayerStateListener { state, message ->
        handleStateChange(state, message)
      }
      setStatsListener(statsListener)
      setAudioEnabled(!isMuted)
      setOnFirstFrameRenderedListener { this@SellyLiveVideoPlayer.notifyFirstFrameRendered() }
      setOnFirstAudioFrameRenderedListener { notifyFirstAudioFrameRendered() }
    }
    // The force flag goes only into a copy; the stored whepConfig is not changed.
    val config = if (forceExactUrl) whepConfig.copy(forceExactUrl = true) else whepConfig
    whepClient?.play(url, config)
  }

  /**
   * RTMP resumes only if the player reports isPrepared. WHEP turns video back on, turns audio on
   * unless muted, and reports Playing itself.
   */
  private fun resumeIfPaused(): Boolean {
    when (protocol) {
      null -> return false
      PlaybackProtocol.RTMP -> {
        val player = rtmpPlayer
        return if (player != null && player.isPrepared) {
          player.start()
          true
        } else {
          false
        }
      }
      PlaybackProtocol.WHEP -> {
        val client = whepClient ?: return false
        client.setVideoEnabled(true)
        client.setAudioEnabled(!isMuted)
        updateState(SellyPlayerState.Playing, "resume")
        return true
      }
    }
  }

  private fun playInternal(url: String, forceExactUrl: Boolean = false) {
    SdkLog.d(TAG, "playInternal protocol=$protocol url=${url.substringBefore('?')} forceExactUrl=$forceExactUrl")
    when (protocol) {
      // No protocol means no target was ever bound.
      null -> throw IllegalStateException("Call setRenderView(...) before play")
      PlaybackProtocol.RTMP -> playRtmp(url, forceExactUrl)
      PlaybackProtocol.WHEP -> playWhep(url, forceExactUrl)
    }
  }

  /**
   * Stops both engines whatever the protocol. The WHEP client is dropped, but the RTMP player is
   * kept for reuse. Reconnect mode ends with reconnectDetail as its message.
   */
  private fun stopInternal(emitState: Boolean, reconnectDetail: String? = "stopped") {
    pendingRtmpUrl = null
    pendingRtmpForceExactUrl = false
    runCatching { rtmpPlayer?.setSurface(null) }
    runCatching { rtmpPlayer?.stop() }
    runCatching { whepClient?.stop() }
    whepClient = null

    // 停止后退出重连状态
    updateReconnectState(false, reconnectDetail)

    if (emitState && currentState != SellyPlayerState.StoppedOrEnded) {
      updateState(SellyPlayerState.StoppedOrEnded, null)
    }
  }


  /**
   * A Connecting event whose message contains "reconnect" or "ice restart" enters reconnect mode
   * and reports Reconnecting once. While in it, plain Idle and Connecting events are swallowed.
   * Playing, Failed or StoppedOrEnded end reconnect mode and are then mapped. For example:
   * Connecting("reconnect 1") gives Reconnecting, Connecting("dial") is ignored, and Playing turns
   * reconnect off and reports Playing.
   */
  private fun handleStateChange(state: SCPlayerState, message: String?) {
    if (state == SCPlayerState.SCPlayerStateConnecting && isReconnectDetail(message)) {
      updateReconnectState(true, message)
      if (currentState != SellyPlayerState.Reconnecting) {
        updateState(SellyPlayerState.Reconnecting, message)
      }
      return
    }
    if (isReconnecting) {
      when (state) {
        SCPlayerState.SCPlayerStateIdle,
        SCPlayerState.SCPlayerStateConnecting -> return
        SCPlayerState.SCPlayerStatePlaying,
        SCPlayerState.SCPlayerStateFailed,
        SCPlayerState.SCPlayerStateStoppedOrEnded -> updateReconnectState(false, message)
        // Paused leaves reconnect mode as it is and is still mapped and reported below.
        SCPlayerState.SCPlayerStatePaused -> Unit
      }
    }
    val mapped = when (state) {
      SCPlayerState.SCPlayerStateIdle -> SellyPlayerState.Idle
      SCPlayerState.SCPlayerStateConnecting -> SellyPlayerState.Connecting
      SCPlayerState.SCPlayerStatePlaying -> SellyPlayerState.Playing
      SCPlayerState.SCPlayerStateFailed -> SellyPlayerState.Failed
      SCPlayerState.SCPlayerStateStoppedOrEnded -> SellyPlayerState.StoppedOrEnded
      SCPlayerState.SCPlayerStatePaused -> SellyPlayerState.Paused
    }
    updateState(mapped, message)
  }

  /**
   * Notifies on the caller's thread, unlike the first-frame callbacks, which are posted to Main.
   * Failed also raises onError with the code player_failed.
   */
  private fun updateState(state: SellyPlayerState, message: String?) {
    currentState = state
    delegate?.playbackStateChanged(state)
    if (state == SellyPlayerState.Failed) {
      delegate?.onError(SellyLiveError("player_failed", message ?: "playback failed"))
    }
  }

  private fun updateReconnectState(active: Boolean, message: String?) {
    // Only changes are reported, so repeated reconnect events give one callback.
    if (isReconnecting == active) return
    isReconnecting = active
    delegate?.onReconnectStateChanged(active, message)
  }

  /**
   * A case-insensitive substring match, so "ICE Restart started" counts.
   */
  private fun isReconnectDetail(message: String?): Boolean {
    if (message == null) return false
    return message.contains("reconnect", ignoreCase = true) ||
      message.contains("ice restart", ignoreCase = true)
  }

  /**
   * Called by prepareToPlay and play so that each start can report its first frames again.
   */
  private fun resetFirstFrameNotification() {
    firstFrameNotified = false
    firstAudioFrameNotified = false
  }

  /**
   * The flag is set before posting, so a second call made before the post runs is still dropped.
   */
  private fun notifyFirstFrameRendered() {
    if (firstFrameNotified) return
    firstFrameNotified = true
    scope.launch(Dispatchers.Main) {
      delegate?.onFirstVideoFrameRendered()
    }
  }

  private fun notifyFirstAudioFrameRendered() {
    if (firstAudioFrameNotified) return
    firstAudioFrameNotified = true
    scope.launch(Dispatchers.Main) {
      delegate?.onFirstAudioFrameRendered()
    }
  }

  /**
   * TEXTURE_VIEW gives AspectRatioTextureView in both modes, and setRenderView then routes it by
   * liveMode.
   */
  private fun createRenderView(context: Context, liveMode: SellyLiveMode, backend: RenderBackend = RenderBackend.SURFACE_VIEW): View {
    val view = when (liveMode) {
      SellyLiveMode.RTMP -> when (backend) {
        RenderBackend.SURFACE_VIEW -> AspectRatioSurfaceView(context)
        RenderBackend.TEXTURE_VIEW -> AspectRatioTextureView(context)
      }
      SellyLiveMode.RTC -> when (backend) {
        RenderBackend.SURFACE_VIEW -> AspectRatioSurfaceViewRenderer(context)
        RenderBackend.TEXTURE_VIEW -> AspectRatioTextureView(context)
      }
    }
    if (liveMode == SellyLiveMode.RTMP) {
      applyRtmpScalePolicy(view)
    } else {
      applyRtcScalePolicy(view)
    }
    return view
  }

  /**
   * FIT, FILL, FIT are passed by position to LivePlaybackDefault. Views of other types are left
   * unchanged.
   */
  private fun applyRtmpScalePolicy(view: View) {
    val policy = AspectRatioHelper.ScalePolicy.LivePlaybackDefault(
      AspectRatioHelper.ScaleMode.FIT,
      AspectRatioHelper.ScaleMode.FILL,
      AspectRatioHelper.ScaleMode.FIT
    )
    when (view) {
      is AspectRatioSurfaceView -> view.setScalePolicy(policy)
      is AspectRatioTextureView -> view.setScalePolicy(policy)
    }
  }

  /**
   * Uses the same policy values as RTMP, matched against the RTC view types.
   */
  private fun applyRtcScalePolicy(view: View) {
    val policy = AspectRatioHelper.ScalePolicy.LivePlaybackDefault(
      AspectRatioHelper.ScaleMode.FIT,
      AspectRatioHelper.ScaleMode.FILL,
      AspectRatioHelper.ScaleMode.FIT
    )
    when (view) {
      is AspectRatioTextureView -> view.setScalePolicy(policy)
      is AspectRatioSurfaceViewRenderer -> view.setScalePolicy(policy)
    }
  }

  /**
   * PROCESSING is chosen when either hook has a supported config. For example, an observer at
   * RENDER_PRE_DISPLAY with TEXTURE_2D and a null processor gives PROCESSING. A bound target is
   * not rebuilt; a warning is logged instead.
   */
  private fun updateRtmpRenderMode() {
    val nextMode = if (supportsTexturePlaybackProcessing()) {
      PlayerRenderMode.PROCESSING
    } else {
      PlayerRenderMode.DIRECT
    }
    if (rtmpRenderMode != nextMode && rtmpRenderTarget != null) {
      SdkLog.w(TAG, "RTMP playback render mode changed to $nextMode; rebind the texture render target to apply it")
    }
    rtmpRenderMode = nextMode
  }

  private fun supportsTexturePlaybackProcessing(): Boolean {
    // A hook counts only with stage RENDER_PRE_DISPLAY and format TEXTURE_2D. An unsupported hook
    // logs a warning on every check and is ignored, but stays stored.
    val observerSupported = playbackFrameObserver?.takeIf { observer ->
      when {
        observer.config.stage != VideoStage.RENDER_PRE_DISPLAY -> {
          SdkLog.w(TAG, "PlaybackFrameObserver only supports RENDER_PRE_DISPLAY; ignoring stage=${observer.config.stage}")
          false
        }
        observer.config.preferredFormat != VideoProcessFormat.TEXTURE_2D -> {
          SdkLog.w(TAG, "PlaybackFrameObserver currently only supports TEXTURE_2D; ignoring format=${observer.config.preferredFormat}")
          false
        }
        else -> true
      }
    } != null
    val processorSupported = playbackVideoProcessor?.takeIf { processor ->
      when {
        processor.config.stage != VideoStage.RENDER_PRE_DISPLAY -> {
          SdkLog.w(TAG, "PlaybackVideoProcessor only supports RENDER_PRE_DISPLAY; ignoring stage=${processor.config.stage}")
          false
        }
        processor.config.preferredFormat != VideoProcessFormat.TEXTURE_2D -> {
          SdkLog.w(TAG, "PlaybackVideoProcessor currently only supports TEXTURE_2D; ignoring format=${processor.config.preferredFormat}")
          false
        }
        else -> true
      }
    } != null
    return observerSupported || processorSupported
  }

  /**
   * Source.Url is used as given, with forceExactUrl true. Source.StreamId falls back to the config
   * for vhost and for app (appName, then appId), and throws on blanks.
   */
  private fun buildPreparedUrl(): PreparedUrl {
    return when (val src = source) {
      is Source.Url -> PreparedUrl(url = src.url, forceExactUrl = true)
      is Source.StreamId -> {
        val cfg = AlleRixManager.getConfig()
        val mainDomain = (src.vhost?.trim().orEmpty()).ifBlank { cfg.vhost }
        if (mainDomain.isBlank()) {
          throw IllegalStateException("vhost is blank")
        }
        val app = (src.appName?.trim().orEmpty()).ifBlank { cfg.appName.ifBlank { cfg.appId } }
        if (app.isBlank()) {
          throw IllegalStateException("appName is blank")
        }
        val stream = src.streamId.trim()
        if (stream.isBlank()) {
          throw IllegalArgumentException("streamId is blank")
        }
        // The scheme follows liveMode at prepare time, so a bind that switched the mode before
        // prepareToPlay changes it. WHEP uses http.
        val scheme = if (liveMode == SellyLiveMode.RTMP) "rtmp" else "http"
        val baseUrl = "$scheme://$mainDomain/$app/$stream"
        val tokenValue = token?.takeIf { it.isNotBlank() }
        val params = buildMap {
          if (tokenValue != null) put("token", tokenValue)
          if (mainDomain.isNotBlank()) put("vhost", mainDomain)
        }
        val url = UrlParamAppender.appendParams(baseUrl, params)
        PreparedUrl(url = url, forceExactUrl = false)
      }
    }
  }

  private data class PreparedUrl(
    val url: String,
    val forceExactUrl: Boolean
  )

  /**
   * sarNum and sarDen carry the sample aspect ratio reported by the player along with the size.
   */
  private data class VideoSize(
    val width: Int,
    val height: Int,
    val sarNum: Int,
    val sarDen: Int
  )

  /**
   * The engine behind the bound target, as opposed to SellyLiveMode, which the caller selects.
   */
  private enum class PlaybackProtocol {
    RTMP,
    WHEP
  }

  /**
   * What the player was built from; buildPreparedUrl turns it into a URL.
   */
  private sealed class Source {
    data class Url(val url: String) : Source()
    data class StreamId(
      val streamId: String,
      val vhost: String? = null,
      val appName: String? = null,
    ) : Source()
  }
}
