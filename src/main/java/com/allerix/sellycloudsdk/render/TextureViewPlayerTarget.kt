/*
 * Supplies a player with the Surface it should decode into, backed by a TextureView. In direct
 * mode the TextureView's SurfaceTexture is wrapped in a Surface and handed straight to callbacks.
 * In PROCESSING mode with an observer or processor, a MediaCodecGlBridge takes the TextureView
 * surface as its output, and its own input surface is what callbacks receive. A main-looper check
 * polls the bridge every 500 ms and falls back to direct output if it reports an init failure.
 * Texture destruction notifies callbacks and releases everything, and release detaches from the
 * view for good.
 */
package com.allerix.sellycloudsdk.render

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.allerix.sellycloudsdk.PlaybackFrameObserver
import com.allerix.sellycloudsdk.PlaybackVideoProcessor
import com.allerix.sellycloudsdk.widget.AspectRatioTextureView

class TextureViewPlayerTarget(
    private val textureView: TextureView,
    private val renderMode: PlayerRenderMode = PlayerRenderMode.DIRECT,
    private val playbackFrameObserver: PlaybackFrameObserver? = null,
    private val playbackVideoProcessor: PlaybackVideoProcessor? = null,
    private val onFirstFramePresented: (() -> Unit)? = null,
) : PlayerRenderTarget {

    companion object {
        private const val TAG = "TextureViewPlayerTarget"
    }

    /**
     * A callback added while a surface exists gets onSurfaceReady immediately in addCallback.
     */
    private val callbacks = mutableListOf<PlayerRenderTarget.Callback>()
    private var directSurface: Surface? = null
    private var bridge: MediaCodecGlBridge? = null
    private var bridgeActive = false
    /**
     * Wraps the TextureView's SurfaceTexture while the bridge starts up; it is released once the
     * bridge input is ready, or promoted to directSurface on failure.
     */
    private var pendingTargetSurface: Surface? = null
    private var released = false
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var videoWidth = 0
    private var videoHeight = 0

    override val view: View get() = textureView

    override val surface: Surface?
        get() {
            val b = bridge
            // The bridge input is preferred only while the bridge is neither released nor failed.
            // During PROCESSING startup directSurface is null, so isReady stays false until the
            // bridge is ready or the fallback runs.
            if (b != null && !b.released && !b.initFailed) b.inputSurface?.let { return it }
            return directSurface
        }

    override val isReady: Boolean
        get() = surface != null

    /**
     * True only after the bridge has delivered its input surface; direct output and the fallback
     * clear it.
     */
    override val waitsForPresentedFirstFrame: Boolean
        get() = bridgeActive

    private val listener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
            if (released) return
            surfaceWidth = w
            surfaceHeight = h
            attachSurface(st)
        }

        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
            if (released) return
            // Zero sizes and repeats are ignored, and only the stored size changes; the surface is
            // not rebuilt.
            if (w <= 0 || h <= 0) return
            if (surfaceWidth == w && surfaceHeight == h) return
            surfaceWidth = w
            surfaceHeight = h
        }

        // Callbacks hear about destruction before the surfaces are released, so the player can
        // stop using them first.
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
            if (!released) {
                callbacks.forEach { it.onSurfaceDestroyed(this@TextureViewPlayerTarget) }
            }
            surfaceWidth = 0
            surfaceHeight = 0
            // Clearing the video size keeps the next bridge from being replayed stale dimensions
            // in onInputSurfaceReady.
            videoWidth = 0
            videoHeight = 0
            releaseTargetResources()
            return true
        }

        override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
    }

    init {
        textureView.surfaceTextureListener = listener
        if (textureView.isAvailable) {
            // When the view is already available there is no onSurfaceTextureAvailable call, so
            // the view's own dimensions are used.
            surfaceWidth = textureView.width
            surfaceHeight = textureView.height
            attachSurface(textureView.surfaceTexture!!)
        }
    }

    override fun addCallback(callback: PlayerRenderTarget.Callback) {
        if (released) return
        callbacks.add(callback)
        surface?.let { callback.onSurfaceReady(this, it) }
    }

    override fun removeCallback(callback: PlayerRenderTarget.Callback) {
        callbacks.remove(callback)
    }

    override fun setVideoSize(width: Int, height: Int, sarNum: Int, sarDen: Int) {
        videoWidth = width
        videoHeight = height
        // If the bridge is not up yet, the stored size is applied when it reports its input
        // surface.
        bridge?.setVideoSize(width, height)
        (textureView as? AspectRatioTextureView)?.setVideoSize(width, height, sarNum, sarDen)
    }

    override fun release() {
        if (released) return
        released = true
        // Detaching the listener before releasing means no later texture event can reattach; the
        // pending fallback check also tests released.
        textureView.surfaceTextureListener = null
        releaseTargetResources()
        callbacks.clear()
    }

    private fun attachSurface(st: SurfaceTexture) {
        // Any earlier bridge or surface is released so that a re-attach does not leave the old
        // ones alive.
        releaseTargetResources()
        // PROCESSING with neither an observer nor a processor takes the direct path.
        if (renderMode == PlayerRenderMode.PROCESSING && (playbackFrameObserver != null || playbackVideoProcessor != null)) {
            val target = Surface(st)
            pendingTargetSurface = target
            bridge = MediaCodecGlBridge.create(
                targetSurface = target,
                onInputSurfaceReady = { inputSurface ->
                    if (released) return@create
                    bridgeActive = true
                    pendingTargetSurface?.release()
                    pendingTargetSurface = null
                    if (videoWidth > 0 && videoHeight > 0) bridge?.setVideoSize(videoWidth, videoHeight)
                    callbacks.forEach { it.onSurfaceReady(this, inputSurface) }
                },
                frameObserver = playbackFrameObserver,
                videoProcessor = playbackVideoProcessor,
                onFrameRendered = {
                    if (!released && bridgeActive) {
                        // Runs each time the bridge invokes onFrameRendered, but only while the
                        // bridge is the active output.
                        onFirstFramePresented?.invoke()
                        callbacks.forEach { it.onFirstFramePresented(this) }
                    }
                },
            )
            // If the bridge failed to initialize, fall back to rendering directly into the TextureView.
            val mainHandler = Handler(Looper.getMainLooper())
            // lateinit lets the Runnable refer to itself so it can repost.
            lateinit var fallbackCheck: Runnable
            fallbackCheck = Runnable {
                // Runs 500 ms after the bridge is created, and again every 500 ms while it is
                // neither ready nor failed. If the bridge reports initFailed, the kept target
                // surface becomes the direct output.
                if (!released && bridge?.let { !it.initFailed && it.inputSurface == null } == true) {
                    mainHandler.postDelayed(fallbackCheck, 500L)
                    return@Runnable
                }
                // Once the bridge is ready, neither branch matches and polling stops. On failure,
                // the bridge is dropped and the retained TextureView surface becomes the direct
                // output.
                if (!released && bridge?.initFailed == true) {
                    Log.w(TAG, "PROCESSING bridge failed; falling back to direct TextureView output")
                    bridge?.release()
                    bridge = null
                    bridgeActive = false
                    directSurface = pendingTargetSurface
                    pendingTargetSurface = null
                    directSurface?.let { surface -> callbacks.forEach { it.onSurfaceReady(this, surface) } }
                }
            }
            // The first check runs 500 ms after the bridge is created.
            mainHandler.postDelayed(fallbackCheck, 500L)
        } else {
            // Direct mode never waits for a presented first frame.
            bridgeActive = false
            directSurface = Surface(st)
            directSurface?.let { surface -> callbacks.forEach { it.onSurfaceReady(this, surface) } }
        }
    }

    private fun releaseTargetResources() {
        // All three are released and nulled, so calling this repeatedly, as destroy and release
        // both do, is harmless.
        bridge?.release(); bridge = null
        bridgeActive = false
        directSurface?.release(); directSurface = null
        pendingTargetSurface?.release(); pendingTargetSurface = null
    }
}
