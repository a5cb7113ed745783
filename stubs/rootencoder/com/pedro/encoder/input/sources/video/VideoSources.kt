// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import com.pedro.encoder.Frame
import com.pedro.encoder.input.video.CameraHelper

/** A video source gives one blank NV21 frame of the prepared size per frame tick. */
abstract class VideoSource {
    var width = 0; internal set
    var height = 0; internal set
    var fps = 0; internal set
    var rotation = 0; internal set
    private var running = false
    private var blank: ByteArray? = null

    fun init(width: Int, height: Int, fps: Int, rotation: Int) {
        if (width != this.width || height != this.height) blank = null
        this.width = width
        this.height = height
        this.fps = fps
        this.rotation = rotation
    }

    open fun start() { running = true }
    open fun stop() { running = false }
    open fun release() { stop(); blank = null }
    fun isRunning() = running

    /** The frame of this tick, or null for a source without video. */
    open fun frame(timestampUs: Long): Frame? {
        val size = width * height
        val buffer = blank ?: ByteArray(size * 3 / 2).also {
            it.fill(16, 0, size) // black: Y 16, interleaved V/U 128
            it.fill(-128, size, it.size)
            blank = it
        }
        return Frame(buffer, rotation, false, ImageFormat.NV21, timestampUs)
    }
}

class NoVideoSource : VideoSource() {
    override fun frame(timestampUs: Long): Frame? = null
}

/**
 * The bitmap is stored but never drawn, so this stub streams the black frame of the base class,
 * whereas RootEncoder's BitmapSource uses the bitmap as the video picture.
 */
class BitmapSource(val bitmap: Bitmap) : VideoSource()

class Camera1Source(context: Context) : VideoSource() {
    private var facing = CameraHelper.Facing.BACK
    fun getCameraFacing() = facing
    /**
     * Only the facing flag flips here and no camera is opened or reopened, whereas switching
     * camera in RootEncoder changes the camera that is capturing.
     */
    fun switchCamera() {
        facing = if (facing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    }
}

class Camera2Source(private val context: Context) : VideoSource() {
    private var facing = CameraHelper.Facing.BACK
    var customRequest: ((CaptureRequest.Builder) -> Unit)? = null; private set
    var captureCompletedCallback: ((CameraCaptureSession, CaptureRequest, TotalCaptureResult) -> Unit)? = null; private set

    fun getCameraFacing() = facing
    fun switchCamera() {
        facing = if (facing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    }
    fun setCustomRequest(request: (CaptureRequest.Builder) -> Unit) { customRequest = request }
    fun setCustomOnCaptureCompletedCallback(callback: ((CameraCaptureSession, CaptureRequest, TotalCaptureResult) -> Unit)?) {
        captureCompletedCallback = callback
    }

    /** The id Android reports for a camera of the current facing (else by position: back 0, front 1). */
    fun getCurrentCameraId(): String {
        val manager = runCatching { context.getSystemService(Context.CAMERA_SERVICE) as CameraManager }.getOrNull()
        val ids = runCatching { manager!!.cameraIdList.toList() }.getOrDefault(emptyList())
        val lens = if (facing == CameraHelper.Facing.FRONT) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        val index = if (facing == CameraHelper.Facing.FRONT) 1 else 0
        return ids.firstOrNull { id ->
            runCatching { manager!!.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == lens }.getOrDefault(false)
        } ?: ids.getOrNull(index) ?: ids.firstOrNull() ?: index.toString()
    }
}
