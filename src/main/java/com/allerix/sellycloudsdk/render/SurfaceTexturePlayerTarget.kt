/*
 * Wraps a caller-owned SurfaceTexture as a player render target. Players get either a plain
 * Surface over the texture, or, in PROCESSING mode with an observer or processor, the input
 * surface of a MediaCodecGlBridge whose output Surface wraps the texture. The constructor sizes
 * the texture and calls attachSurface, which first tears down any earlier resources. Callbacks
 * learn of readiness through addCallback or the bridge's ready hook, and of loss through
 * markDestroyed or release. A main-looper check, repeated every 500 ms, swaps a failed bridge for
 * direct output on the same Surface.
 */
package com.allerix.sellycloudsdk.render

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.allerix.sellycloudsdk.PlaybackFrameObserver
import com.allerix.sellycloudsdk.PlaybackVideoProcessor

/**
 * 最小渲染目标：
 * - 输入已存在的 [SurfaceTexture]
 * - 输出始终是 playback 自己管理的生命周期句柄
 * - 不拥有 [SurfaceTexture] 本身
 */
class SurfaceTexturePlayerTarget internal constructor(
    private val callerSurfaceTexture: SurfaceTexture,
    private val width: Int,
    private val height: Int,
    private val renderMode: PlayerRenderMode = PlayerRenderMode.DIRECT,
    private val playbackFrameObserver: PlaybackFrameObserver? = null,
    private val playbackVideoProcessor: PlaybackVideoProcessor? = null,
    private val onFirstFramePresented: (() -> Unit)? = null
) : PlayerRenderTarget {

    /**
     * Listeners told of surface readiness, destruction and presented frames; only release clears
     * them.
     */
    private val callbacks = mutableListOf<PlayerRenderTarget.Callback>()

    /** PROCESSING 模式下的 GL 桥接，非 null 表示正在使用 GL 处理管线 */
    private var bridge: MediaCodecGlBridge? = null

    /** DIRECT 模式或桥接失败降级后的直接 Surface */
    private var directSurface: Surface? = null

    /**
     * Surface over the caller's texture, held while the bridge starts. It is released once the
     * bridge reports its input surface, or promoted to directSurface if the bridge fails.
     */
    private var pendingTargetSurface: Surface? = null

    /**
     * Set only after the bridge delivers its input surface; it gates first-frame callbacks and
     * backs waitsForPresentedFirstFrame.
     */
    private var bridgeActive = false

    /**
     * Once true, no callback is added and late bridge events are ignored; markDestroyed leaves it
     * false.
     */
    private var released = false

    /**
     * Starts at the constructor size. It is replayed into the bridge when its input surface
     * becomes ready, so a size set while the bridge was starting is kept.
     */
    private var videoWidth = width
    private var videoHeight = height

    init {
        // A zero or negative size leaves the texture's default buffer size untouched.
        if (width > 0 && height > 0) {
            callerSurfaceTexture.setDefaultBufferSize(width, height)
        }
        attachSurface()
    }

    /**
     * Prefers a live bridge's input surface. While the bridge is still starting, its input is null
     * and directSurface is also null, so the target reads as not ready.
     */
    override val surface: Surface?
        get() {
            val b = bridge
            if (b != null && !b.released && !b.initFailed) {
                b.inputSurface?.let { return it }
            }
            return directSurface
        }

    override val isReady: Boolean get() = surface != null

    override val waitsForPresentedFirstFrame: Boolean
        get() = bridgeActive

    override fun addCallback(callback: PlayerRenderTarget.Callback) {
        if (released) return
        callbacks += callback
        // A callback added after a surface exists is told at once, so a late registrant still sees
        // readiness.
        surface?.let { callback.onSurfaceReady(this, it) }
    }

    override fun removeCallback(callback: PlayerRenderTarget.Callback) {
        callbacks -= callback
    }

    override fun setVideoSize(width: Int, height: Int, sarNum: Int, sarDen: Int) {
        videoWidth = width
        videoHeight = height
        bridge?.setVideoSize(width, height)
    }

    /**
     * Notifies callbacks and frees the bridge and surfaces, but keeps released false and keeps
     * callbacks registered. attachSurface runs only from init, so no surface is created again
     * here.
     */
    fun markDestroyed() {
        if (released) {
            return
        }
        callbacks.forEach { it.onSurfaceDestroyed(this) }
        releaseTargetResources()
    }

    override fun release() {
        if (released) {
            return
        }
        // Set before callbacks run, so the bridge's ready hook and the fallback check do nothing
        // afterwards.
        released = true
        callbacks.forEach { it.onSurfaceDestroyed(this) }
        releaseTargetResources()
        callbacks.clear()
    }

    private fun attachSurface() {
        releaseTargetResources()

        // The bridge is used only in PROCESSING mode with an observer or processor present; for
        // example, PROCESSING with neither renders directly.
        val needBridge = renderMode == PlayerRenderMode.PROCESSING &&
            (playbackFrameObserver != null || playbackVideoProcessor != null)

        if (!needBridge) {
            bridgeActive = false
            directSurface = Surface(callerSurfaceTexture)
            return
        }

        // 通过 factory 创建桥接；桥接就绪后才回调 onReady，
        // 失败时由下方的延迟检查通过 initFailed 降级。
        val outputSurface = Surface(callerSurfaceTexture)
        pendingTargetSurface = outputSurface
        bridge = MediaCodecGlBridge.create(
            targetSurface = outputSurface,
            onInputSurfaceReady = { inputSurface ->
                if (released) {
                    // A bridge that becomes ready after release reports nothing.
                    return@create
                }
                bridgeActive = true
                pendingTargetSurface?.release()
                pendingTargetSurface = null
                if (videoWidth > 0 && videoHeight > 0) {
                    bridge?.setVideoSize(videoWidth, videoHeight)
                }
                callbacks.forEach { it.onSurfaceReady(this@SurfaceTexturePlayerTarget, inputSurface) }
            },
            frameObserver = playbackFrameObserver,
            videoProcessor = playbackVideoProcessor,
            onFrameRendered = {
                if (!released && bridgeActive) {
                    // Runs whenever the bridge reports a rendered frame while active; nothing here
                    // limits it to the first frame.
                    onFirstFramePresented?.invoke()
                    callbacks.forEach { it.onFirstFramePresented(this@SurfaceTexturePlayerTarget) }
                }
            }
        )

        // 如果桥接初始化失败，降级为直接渲染
        val mainHandler = Handler(Looper.getMainLooper())
        lateinit var fallbackCheck: Runnable
        fallbackCheck = Runnable {
            // Runs 500 ms after setup, and again every 500 ms while the bridge is neither ready nor
            // failed, so a failure flagged later still falls back.
            if (!released && bridge?.let { !it.initFailed && it.inputSurface == null } == true) {
                mainHandler.postDelayed(fallbackCheck, 500L)
                return@Runnable
            }
            // Reached once the bridge is ready, failed or gone, which ends the retry loop; only
            // the failed case changes anything.
            if (!released && bridge?.initFailed == true) {
                Log.w(
                    TAG,
                    "PROCESSING bridge failed; falling back to direct SurfaceTexture output"
                )
                bridge?.release()
                bridge = null
                bridgeActive = false
                // The Surface made for the bridge output becomes the direct surface, so the player
                // writes straight into the caller's texture.
                directSurface = pendingTargetSurface
                pendingTargetSurface = null
                directSurface?.let { s ->
                    callbacks.forEach { it.onSurfaceReady(this@SurfaceTexturePlayerTarget, s) }
                }
            }
        }
        mainHandler.postDelayed(fallbackCheck, 500L)
    }

    /**
     * Frees only the bridge and the Surface wrappers made here; the caller's SurfaceTexture is
     * never released.
     */
    private fun releaseTargetResources() {
        bridge?.release()
        bridge = null
        bridgeActive = false
        directSurface?.release()
        directSurface = null
        pendingTargetSurface?.release()
        pendingTargetSurface = null
    }

    companion object {
        private const val TAG = "SurfaceTexturePlayerTarget"
    }
}
