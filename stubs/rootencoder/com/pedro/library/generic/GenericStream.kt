// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.library.generic

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.SurfaceView
import android.view.TextureView
import com.pedro.common.AudioCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.util.FpsListener
import com.pedro.library.util.streamclient.GenericStreamClient
import com.pedro.library.view.GlStreamInterface
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Preview and stream without codecs. While previewing or streaming, a frame thread ticks at the
 * prepared fps: it renders the GL chain, and while streaming queues for sending the first
 * min(frame size, video bitrate / 8 / fps) bytes of the video source's raw NV21 frame and
 * audio bitrate / 8 / fps bytes of silent PCM, i.e. what encoders at those bitrates would emit.
 */
class GenericStream(private val context: Context, private val connectChecker: ConnectChecker) {
    private val glInterface = GlStreamInterface(context)
    private val streamClient = GenericStreamClient(connectChecker)
    private val fpsListener = FpsListener()
    private val frameThread = Executors.newSingleThreadScheduledExecutor { Thread(it, "stream-frames").apply { isDaemon = true } }
    private var ticker: ScheduledFuture<*>? = null
    @Volatile private var videoSource: VideoSource = Camera2Source(context)
    private var audioSource: AudioSource = MicrophoneSource()
    @Volatile private var onPreview = false
    @Volatile private var streaming = false

    var width = 640; private set
    var height = 480; private set
    @Volatile var videoBitrate = 1_200_000; private set
    var fps = 30; private set
    var iFrameInterval = 2; private set
    var rotation = 0; private set
    var profile = -1; private set
    var level = -1; private set
    var sampleRate = 32_000; private set
    var isStereo = true; private set
    var audioBitrate = 64_000; private set
    var echoCanceler = false; private set
    var noiseSuppressor = false; private set
    var videoPrepared = false; private set
    var audioPrepared = false; private set
    var videoCodec = VideoCodec.H264; private set
    var audioCodec = AudioCodec.AAC; private set
    var orientation = 0; private set

    fun prepareVideo(
        width: Int, height: Int, bitrate: Int, fps: Int = 30, iFrameInterval: Int = 2,
        rotation: Int = 0, profile: Int = -1, level: Int = -1,
    ): Boolean {
        check(!onPreview && !streaming) { "Stream, record and preview must be stopped before prepareVideo" }
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) return false
        this.width = width; this.height = height; videoBitrate = bitrate; this.fps = fps
        this.iFrameInterval = iFrameInterval; this.rotation = rotation; this.profile = profile; this.level = level
        videoSource.init(width, height, fps, rotation)
        videoPrepared = true
        return true
    }

    /**
     * No microphone is opened or checked here, and the values only size the silent audio payload,
     * whereas RootEncoder sets up audio capture and an encoder from them.
     */
    fun prepareAudio(
        sampleRate: Int, isStereo: Boolean, bitrate: Int,
        echoCanceler: Boolean = false, noiseSuppressor: Boolean = false,
    ): Boolean {
        check(!streaming) { "Stream and record must be stopped before prepareAudio" }
        if (sampleRate <= 0 || bitrate <= 0) return false
        this.sampleRate = sampleRate; this.isStereo = isStereo; audioBitrate = bitrate
        this.echoCanceler = echoCanceler; this.noiseSuppressor = noiseSuppressor
        audioPrepared = true
        return true
    }

    /**
     * The chosen codecs are only stored, and payloads stay raw NV21 and silent PCM, whereas
     * RootEncoder configures its encoders from these values.
     */
    fun setVideoCodec(codec: VideoCodec) { videoCodec = codec }
    fun setAudioCodec(codec: AudioCodec) { audioCodec = codec }
    fun setFpsListener(callback: FpsListener.Callback?) = fpsListener.setCallback(callback)
    fun setOrientation(orientation: Int) { this.orientation = orientation }
    /**
     * This changes only how many frame bytes each tick queues, for example 1_200_000 / 8 / 30 =
     * 5000 bytes, not an encoder's bitrate as in RootEncoder.
     */
    fun setVideoBitrateOnFly(bitrate: Int) { videoBitrate = bitrate }

    fun isStreaming() = streaming
    fun isOnPreview() = onPreview
    fun getVideoSource() = videoSource
    fun getAudioSource() = audioSource
    fun getGlInterface() = glInterface
    fun getStreamClient() = streamClient

    fun changeVideoSource(source: VideoSource) {
        val wasRunning = videoSource.isRunning()
        source.init(width, height, fps, rotation)
        videoSource.release()
        videoSource = source
        if (wasRunning) source.start()
    }

    /**
     * The view argument is ignored and nothing is drawn onto it, whereas RootEncoder's
     * GenericStream renders its preview there.
     */
    fun startPreview(surfaceView: SurfaceView, autoHandle: Boolean = false) = startPreview(autoHandle)
    fun startPreview(textureView: TextureView, autoHandle: Boolean = false) = startPreview(autoHandle)
    /**
     * The texture, width and height are ignored here too, and automatic orientation handling stays
     * off.
     */
    fun startPreview(surfaceTexture: SurfaceTexture, width: Int, height: Int) = startPreview(false)

    private fun startPreview(autoHandle: Boolean) {
        if (onPreview) return
        glInterface.setAutoHandleOrientation(autoHandle)
        onPreview = true
        startFrames()
    }

    fun stopPreview() {
        if (!onPreview) return
        onPreview = false
        if (!streaming) stopFrames()
    }

    fun startStream(url: String) {
        check(!streaming) { "Stream already started, stopStream before startStream again" }
        streaming = true
        startFrames()
        streamClient.connect(url)
    }

    /** Closes the connection; true if a stream was running. onDisconnect follows unless [silent]. */
    fun stopStream(silent: Boolean = false): Boolean {
        if (!streaming) return false
        streaming = false
        streamClient.disconnect()
        if (!onPreview) stopFrames()
        if (!silent) connectChecker.onDisconnect()
        return true
    }

    fun release() {
        stopStream()
        stopPreview()
        videoSource.release()
        streamClient.release()
        frameThread.shutdownNow()
    }

    @Synchronized
    private fun startFrames() {
        if (ticker != null) return
        videoSource.init(width, height, fps, rotation)
        if (!videoSource.isRunning()) videoSource.start()
        glInterface.start(width, height)
        ticker = frameThread.scheduleAtFixedRate(::tick, 0, 1_000_000L / fps, TimeUnit.MICROSECONDS)
    }

    @Synchronized
    private fun stopFrames() {
        ticker?.cancel(false)
        ticker = null
        videoSource.stop()
        glInterface.stop()
    }

    private fun tick() {
        try {
            fpsListener.calculateFps()
            glInterface.render()
            if (!streaming) return
            val frame = videoSource.frame(System.nanoTime() / 1000)
            if (frame != null && videoPrepared && !streamClient.onlyAudio) {
                val size = minOf(frame.buffer.size, videoBitrate / 8 / fps)
                streamClient.send(GenericStreamClient.VIDEO, frame.buffer.copyOf(size))
            }
            if (audioPrepared) streamClient.send(GenericStreamClient.AUDIO, ByteArray(audioBitrate / 8 / fps))
        } catch (t: Throwable) {
            System.err.println("GenericStream frame tick failed: $t")
        }
    }
}
