/*
 * Draws WebRTC video frames through the EglRenderer base onto a TextureView's SurfaceTexture, and
 * reports the first frame and any change in frame size or rotation. An EGL surface is created only
 * once both EGL is initialized and a SurfaceTexture is available, so it can come from
 * attachTextureView, init or the texture listener, whichever happens last. When the texture is
 * destroyed, the EGL surface is released first, blocking briefly. release resets the
 * frame-tracking state so the instance can be initialized again.
 */
package com.allerix.sellycloudsdk.render

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon

/**
 * 以 TextureView 作为输出的 EglRenderer。
 *
 * 由 EglRenderer 直接拥有 EGL surface，并渲染到宿主提供的 TextureView 上。
 *
 * 生命周期：
 *  - 外部持有该 renderer，并在创建 EGL context 后自行调用 [init]。
 *  - 需要显示时调用 [attachTextureView]，移除时调用 [detachSurface]。
 *  - SurfaceTexture 被销毁时，此类会释放 EGL surface，
 *    避免继续提交帧到已经 abandoned 的 surface。
 *  - 重建 TextureView / EGL 后调用 [attachTextureView] 重新安装 surface。
 */
class TextureRtcRenderer(name: String = "TextureRtcRenderer") : EglRenderer(name) {

    /**
     * 当前绑定的 [TextureView]。设置后，在 EGL 已初始化的情况下会于 `onSurfaceTextureAvailable` 时自动连接。
     */
    private var textureView: TextureView? = null

    /** 是否已创建 EGL surface。 */
    private var surfaceAttached = false
    /**
     * Set by init and cleared by release; every surface-creation path checks it so that
     * createEglSurface never runs before super.init.
     */
    private var eglInitialized = false
    private var frameEvents: FrameEvents? = null
    private var firstFrameNotified = false
    private var lastFrameWidth = 0
    private var lastFrameHeight = 0
    /**
     * Int.MIN_VALUE never equals a real frame rotation, so the very first frame always triggers
     * onFrameResolutionChanged, even if its size matches the initial 0x0.
     */
    private var lastFrameRotation = Int.MIN_VALUE

    /**
     * Both methods are called from onFrame on whatever thread delivers frames; the empty defaults
     * let callers override only one.
     */
    interface FrameEvents {
        fun onFirstFrameRendered() {}

        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {}
    }

    /** 绑定 [TextureView]。 */
    fun attachTextureView(view: TextureView) {
        textureView = view
        view.surfaceTextureListener = surfaceTextureListener
        // If EGL is not ready yet, init attaches the view later; if the view is not available yet,
        // onSurfaceTextureAvailable does.
        if (view.isAvailable && eglInitialized) {
            createEglSurface(view.surfaceTexture!!)
            surfaceAttached = true
        }
    }

    /** 直接将已有的 [SurfaceTexture] 附加到 EGL 渲染流程。 */
    fun attachSurfaceTexture(surfaceTexture: SurfaceTexture) {
        // Before init this call is dropped, and unlike attachTextureView nothing retries it later.
        if (!eglInitialized) return
        createEglSurface(surfaceTexture)
        surfaceAttached = true
    }

    /** 监听 SurfaceTexture 生命周期。 */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
            if (!eglInitialized) return
            createEglSurface(st)
            surfaceAttached = true
        }

        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
            // EglRenderer 通过 viewport 自适应尺寸变化，无需额外干预。
        }

        // The EGL surface is released before returning true, which lets the TextureView free the
        // SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
            detachSurfaceInternal()
            return true
        }

        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
            // 不需要处理。
        }
    }

    fun setFrameEvents(frameEvents: FrameEvents?) {
        this.frameEvents = frameEvents
    }

    /** 初始化 EGL 渲染管线。已初始化时直接返回。 */
    fun init(
        eglContext: EglBase.Context,
        rendererEvents: RendererCommon.RendererEvents? = null,
    ) {
        // A repeated call is ignored, so the eglContext passed on later calls has no effect.
        if (eglInitialized) return
        super.init(eglContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        eglInitialized = true
        // Covers attachTextureView having been called before EGL existed.
        textureView?.let {
            if (it.isAvailable) {
                createEglSurface(it.surfaceTexture!!)
                surfaceAttached = true
            }
        }
    }

    override fun onFrame(frame: org.webrtc.VideoFrame) {
        // Only the first frame after construction or release triggers this; nothing else resets
        // the flag.
        if (!firstFrameNotified) {
            firstFrameNotified = true
            frameEvents?.onFirstFrameRendered()
        }
        val width = frame.buffer.width
        val height = frame.buffer.height
        val rotation = frame.rotation
        // For example, 640x480 at rotation 0 followed by 640x480 at rotation 90 fires the callback
        // once, with (640, 480, 90).
        if (
            width != lastFrameWidth ||
            height != lastFrameHeight ||
            rotation != lastFrameRotation
        ) {
            lastFrameWidth = width
            lastFrameHeight = height
            lastFrameRotation = rotation
            frameEvents?.onFrameResolutionChanged(width, height, rotation)
        }
        super.onFrame(frame)
    }

    /**
     * 销毁 EGL surface 并解除 TextureView 监听，避免向 abandoned texture 继续画。
     */
    fun detachSurface() {
        detachSurfaceInternal()
        textureView?.surfaceTextureListener = null
        textureView = null
    }

    private fun detachSurfaceInternal() {
        // Reached from both detachSurface and onSurfaceTextureDestroyed, so the flag keeps a
        // second release from running.
        if (!surfaceAttached) return
        surfaceAttached = false
        // releaseEglSurface runs on the render thread; the latch holds the caller until that
        // finishes or 500 ms pass, and after a timeout it continues anyway.
        val latch = java.util.concurrent.CountDownLatch(1)
        releaseEglSurface { latch.countDown() }
        latch.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    override fun release() {
        // The surface is detached while EGL is still alive, before super.release tears it down.
        detachSurface()
        frameEvents = null
        firstFrameNotified = false
        lastFrameWidth = 0
        lastFrameHeight = 0
        lastFrameRotation = Int.MIN_VALUE
        eglInitialized = false
        super.release()
    }
}
