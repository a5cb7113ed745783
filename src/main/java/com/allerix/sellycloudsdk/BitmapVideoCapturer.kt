/*
 * Feeds a still picture to a WebRTC capture pipeline as a steady stream of I420 frames. One lock
 * guards all mutable state, and observer callbacks run outside it; changes to the picture, mode or
 * size clear the cached planes, which deliver redraws on the next frame. initialize must come
 * before startCapture, which starts a daemon ticker thread that posts each delivery to the
 * helper's handler; stopCapture clears the ticker, interrupts and joins it, then reports the stop.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

/**
 * A video source that sends one still bitmap as I420 frames at the capture size and rate, on the
 * SurfaceTextureHelper's thread. The bitmap is scaled to fit the frame with its aspect ratio kept;
 * the rest of the frame is black. updateBitmap swaps the picture while capture runs.
 */
class BitmapVideoCapturer(bitmap: Bitmap) : VideoCapturer {
    companion object {
        enum class ScaleMode { FIT }
    }

    private val lock = Any()
    private var bitmap: Bitmap = bitmap
    private var scaleMode = ScaleMode.FIT
    private var handler: Handler? = null
    private var observer: CapturerObserver? = null
    /**
     * Non-null only while capturing; its identity also tells a thread, and any delivery it posted,
     * whether it still belongs to the current capture.
     */
    private var ticker: Thread? = null
    private var width = 0
    private var height = 0
    private var fps = 0
    // The bitmap drawn at the capture size as I420 planes; null until drawn for the current state.
    private var planes: Array<ByteArray>? = null

    fun setScaleMode(mode: ScaleMode) {
        synchronized(lock) {
            scaleMode = mode
            planes = null
        }
    }

    fun updateBitmap(newBitmap: Bitmap) {
        synchronized(lock) {
            bitmap = newBitmap
            planes = null
        }
    }

    override fun initialize(helper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?) {
        synchronized(lock) {
            // Without a helper, handler stays null and the ticker delivers frames on its own
            // thread.
            handler = helper?.handler
            observer = capturerObserver ?: throw IllegalArgumentException("capturerObserver not set")
        }
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        val started: CapturerObserver
        synchronized(lock) {
            started = observer ?: throw IllegalStateException("initialize() must be called before startCapture()")
            // A repeated start while running is ignored and keeps the old size and rate.
            if (ticker != null) return
            setFormat(width, height, framerate)
            ticker = Thread({ tick() }, "BitmapVideoCapturer").apply { isDaemon = true }
        }
        started.onCapturerStarted(true)
        // Reads ticker again, so a stop that cleared it in the meantime leaves the thread
        // unstarted.
        ticker?.start()
    }

    override fun stopCapture() {
        val stopped: Thread
        synchronized(lock) {
            stopped = ticker ?: return
            ticker = null
        }
        stopped.interrupt()
        // Joining from the ticker itself would wait forever, so a stop made from that thread only
        // interrupts it.
        if (stopped !== Thread.currentThread()) stopped.join()
        observer?.onCapturerStopped()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        synchronized(lock) { setFormat(width, height, framerate) }
    }

    override fun dispose() {
        stopCapture()
    }

    override fun isScreencast(): Boolean = false

    private fun setFormat(width: Int, height: Int, framerate: Int) {
        // Sizes below 2 become 2 and a rate of 0 or less becomes 30, so the chroma planes and the
        // tick period are never zero.
        this.width = width.coerceAtLeast(2)
        this.height = height.coerceAtLeast(2)
        fps = if (framerate > 0) framerate else 30
        planes = null
    }

    private fun tick() {
        val self = Thread.currentThread()
        while (synchronized(lock) { ticker === self }) {
            val target = synchronized(lock) { handler }
            // Handler.post returns false when its looper is quitting; the frame is then delivered
            // on the ticker thread.
            if (target == null || !target.post { deliver(self) }) deliver(self)
            try {
                // The period is an integer: 30 fps sleeps 33 ms per frame. An interrupt during the
                // sleep ends the thread.
                Thread.sleep(1000L / synchronized(lock) { fps })
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private fun deliver(from: Thread) {
        val buffer: JavaI420Buffer
        val target: CapturerObserver
        synchronized(lock) {
            // Drops work posted by a ticker that has since been stopped or replaced.
            if (ticker !== from) return
            target = observer ?: return
            val drawn = planes ?: drawPlanes().also { planes = it }
            // Sized under the same lock under which setFormat clears planes, so the buffer always
            // matches the cached planes.
            buffer = JavaI420Buffer.allocate(width, height)
            buffer.dataY.put(drawn[0])
            buffer.dataU.put(drawn[1])
            buffer.dataV.put(drawn[2])
        }
        val frame = VideoFrame(buffer, 0, System.nanoTime())
        target.onFrameCaptured(frame)
        frame.release()
    }

    /** FIT: the whole bitmap, scaled by the smaller ratio and centred; nearest-pixel sampling. */
    private fun drawPlanes(): Array<ByteArray> {
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val y = ByteArray(width * height) { 16 }
        val u = ByteArray(chromaWidth * chromaHeight) { 128.toByte() }
        val v = ByteArray(chromaWidth * chromaHeight) { 128.toByte() }
        val source = bitmap
        if (source.isRecycled || source.width <= 0 || source.height <= 0) return arrayOf(y, u, v)
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        // Example: a 640x640 bitmap in a 1280x720 frame gives scale 1.125, a 720x720 picture, left
        // 280 and top 0.
        val scale = minOf(width.toFloat() / source.width, height.toFloat() / source.height)
        val drawWidth = (source.width * scale).toInt().coerceIn(1, width)
        val drawHeight = (source.height * scale).toInt().coerceIn(1, height)
        val left = (width - drawWidth) / 2
        val top = (height - drawHeight) / 2
        for (row in 0 until drawHeight) {
            val sourceRow = (row * source.height / drawHeight).coerceAtMost(source.height - 1)
            for (col in 0 until drawWidth) {
                val sourceCol = (col * source.width / drawWidth).coerceAtMost(source.width - 1)
                val argb = pixels[sourceRow * source.width + sourceCol]
                val r = (argb shr 16) and 0xff
                val g = (argb shr 8) and 0xff
                val b = argb and 0xff
                // BT.601 limited range.
                val x = left + col
                val line = top + row
                // For white (255, 255, 255) this gives (56100 + 128) >> 8 = 219, and adding 16
                // gives 235.
                y[line * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // Each chroma sample takes the pixel at the even row and column of its 2x2 block,
                // without averaging.
                if (x % 2 == 0 && line % 2 == 0) {
                    val chroma = (line / 2) * chromaWidth + x / 2
                    u[chroma] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    v[chroma] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
        return arrayOf(y, u, v)
    }
}
