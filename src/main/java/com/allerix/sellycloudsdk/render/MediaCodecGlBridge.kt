/*
 * Owns a dedicated GL thread with its own EGL context that draws into the target surface. create
 * starts that thread, which builds EGL state and an OES-backed SurfaceTexture, then hands its
 * Surface to onInputSurfaceReady on the main thread. Each frame the decoder posts wakes drawFrame
 * on the GL thread, which feeds the processor or observer and swaps to the target. setVideoSize
 * and the teardown in release are posted to the same thread, so EGL and GL state is touched there
 * only. The flags and inputSurface are volatile for readers on other threads.
 */
package com.allerix.sellycloudsdk.render

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.allerix.sellycloudsdk.PlaybackFrameObserver
import com.allerix.sellycloudsdk.PlaybackVideoProcessor
import com.allerix.sellycloudsdk.VideoTextureFrame
import org.webrtc.GlRectDrawer

/**
 * Sits between the decoder and a player target in PROCESSING mode: the decoder draws into
 * [inputSurface] (an OES texture), the bridge runs the processor and the observer on each frame
 * on its own GL thread and draws the result to the target surface.
 */
internal class MediaCodecGlBridge private constructor(
    private val targetSurface: Surface,
    private val onInputSurfaceReady: (Surface) -> Unit,
    private val frameObserver: PlaybackFrameObserver?,
    private val videoProcessor: PlaybackVideoProcessor?,
    private val onFrameRendered: () -> Unit,
) {
    companion object {
        private const val TAG = "MediaCodecGlBridge"

        fun create(
            targetSurface: Surface,
            onInputSurfaceReady: (Surface) -> Unit,
            frameObserver: PlaybackFrameObserver?,
            videoProcessor: PlaybackVideoProcessor?,
            onFrameRendered: () -> Unit,
        ): MediaCodecGlBridge =
            MediaCodecGlBridge(targetSurface, onInputSurfaceReady, frameObserver, videoProcessor, onFrameRendered)
                .also { it.start() }
    }

    /**
     * Set at once on the calling thread, so main-thread callbacks already posted and any later
     * frames are dropped even before the posted teardown runs.
     */
    @Volatile
    var released = false
        private set

    /**
     * Set when initGl threw; no input surface is then offered, and release skips GL cleanup.
     */
    @Volatile
    var initFailed = false
        private set

    @Volatile
    var inputSurface: Surface? = null
        private set

    private val thread = HandlerThread(TAG).apply { start() }
    private val handler = Handler(thread.looper)
    private var display: EGLDisplay? = null
    private var context: EGLContext? = null
    private var windowSurface: EGLSurface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private val drawer = GlRectDrawer()
    /**
     * Index 0 is the external OES texture the decoder fills; index 1 is the RGBA texture the
     * processor writes into.
     */
    private val textures = IntArray(2)
    /**
     * Reused for each frame's SurfaceTexture transform; frames handed out get a copy, so later
     * updates do not change them.
     */
    private val matrix = FloatArray(16)
    private var videoWidth = 0
    private var videoHeight = 0
    private var outputWidth = 0
    private var outputHeight = 0
    /**
     * Makes onFrameRendered post only for the first frame drawn.
     */
    private var frameRendered = false

    private fun start() = handler.post {
        try {
            initGl()
        } catch (e: Exception) {
            Log.w(TAG, "GL init failed: ${e.message}")
            initFailed = true
            // return@post leaves only this posted block; the thread keeps running until release
            // quits it.
            return@post
        }
        val surface = Surface(surfaceTexture)
        inputSurface = surface
        // Posted to main and checked against released, so a bridge released in between never hands
        // out its surface.
        Handler(Looper.getMainLooper()).post { if (!released) onInputSurfaceReady(surface) }
    }

    private fun initGl() {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // A failed check throws IllegalStateException, which start catches and records as
        // initFailed.
        check(display != null && display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1)) { "no EGL display" }
        this.display = display
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE
        )
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "no EGL config" }
        context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        windowSurface = EGL14.eglCreateWindowSurface(display, configs[0], targetSurface, intArrayOf(EGL14.EGL_NONE), 0)
        check(context.let { it != null && it != EGL14.EGL_NO_CONTEXT } &&
            windowSurface.let { it != null && it != EGL14.EGL_NO_SURFACE }) { "no EGL surface" }
        // The context is made current once on this thread, so every later posted block can issue
        // GL calls without rebinding.
        EGL14.eglMakeCurrent(display, windowSurface, windowSurface, context)
        GLES20.glGenTextures(2, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        surfaceTexture = SurfaceTexture(textures[0]).apply {
            // Passing handler delivers frame-available callbacks on the GL thread, where the
            // context is current.
            setOnFrameAvailableListener({ drawFrame() }, handler)
        }
        videoProcessor?.onGlContextCreated()
        frameObserver?.onGlContextCreated()
    }

    fun setVideoSize(width: Int, height: Int) {
        handler.post {
            videoWidth = width
            videoHeight = height
            // Until this posted block runs, drawFrame uses a 1x1 frame size.
            surfaceTexture?.setDefaultBufferSize(width, height)
        }
    }

    private fun ensureOutputTexture(width: Int, height: Int) {
        // Reallocates the RGBA target only when the size changes; the initial 0x0 means the first
        // call always allocates, since drawFrame passes at least 1x1.
        if (width == outputWidth && height == outputHeight) return
        outputWidth = width
        outputHeight = height
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
        )
    }

    private fun drawFrame() {
        if (released) return
        val st = surfaceTexture ?: return
        // updateTexImage latches the newest decoded frame into the OES texture and must run on the
        // thread whose context owns that texture.
        st.updateTexImage()
        st.getTransformMatrix(matrix)
        val width = videoWidth.coerceAtLeast(1)
        val height = videoHeight.coerceAtLeast(1)
        val input = VideoTextureFrame(textures[0], width, height, 0, st.timestamp, matrix.copyOf())
        val size = IntArray(2)
        // The drawable's size is queried every frame and used as the viewport, so a 1280x720 video
        // drawn into a 1080x1920 window is stretched to fill it.
        EGL14.eglQuerySurface(display, windowSurface, EGL14.EGL_WIDTH, size, 0)
        EGL14.eglQuerySurface(display, windowSurface, EGL14.EGL_HEIGHT, size, 1)
        val processor = videoProcessor
        if (processor != null) {
            ensureOutputTexture(width, height)
            // The processor reads the OES frame with its transform matrix and writes into
            // textures[1]; the observer and the draw below then use that texture with an identity
            // matrix.
            processor.processTexture(input, textures[1])
            frameObserver?.onTextureFrame(VideoTextureFrame(textures[1], width, height, 0, st.timestamp))
            drawer.drawRgb(textures[1], FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) },
                width, height, 0, 0, size[0], size[1])
        } else {
            // Without a processor, the observer gets the raw OES frame with its transform matrix.
            frameObserver?.onTextureFrame(input)
            drawer.drawOes(textures[0], matrix, width, height, 0, 0, size[0], size[1])
        }
        EGL14.eglSwapBuffers(display, windowSurface)
        if (!frameRendered) {
            frameRendered = true
            Handler(Looper.getMainLooper()).post { if (!released) onFrameRendered() }
        }
    }

    fun release() {
        if (released) return
        released = true
        handler.post {
            // GL objects and the destroy callbacks exist only after a successful init; the
            // surfaces, EGL objects and thread are torn down in either case.
            if (!initFailed && surfaceTexture != null) {
                videoProcessor?.onGlContextDestroyed()
                frameObserver?.onGlContextDestroyed()
                drawer.release()
                GLES20.glDeleteTextures(2, textures, 0)
            }
            inputSurface?.release()
            surfaceTexture?.release()
            display?.let { d ->
                EGL14.eglMakeCurrent(d, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                windowSurface?.let { EGL14.eglDestroySurface(d, it) }
                context?.let { EGL14.eglDestroyContext(d, it) }
            }
            // quitSafely lets messages already posted finish; any frame among them returns early
            // on the released flag.
            thread.quitSafely()
        }
    }
}
