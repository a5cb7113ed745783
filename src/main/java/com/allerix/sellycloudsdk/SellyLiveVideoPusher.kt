/*
 * Wraps a LiveStreamingEngine in a pusher API for setting up the preview, controlling the camera
 * and microphone, and starting and stopping publishing, and turns engine callbacks into delegate
 * calls. A caller builds an instance through initWithLiveMode and then sets or attaches a preview
 * view, which initializes the engine with a protocol taken from liveMode. Next it calls
 * startRunning, which writes the video and audio settings and starts the preview. Last,
 * startLiveWithStreamId or startLiveWithUrl writes the publish target and starts streaming. Every
 * settings change is a read-modify-write of engine.streamConfig through updateStreamConfig, and
 * engine states, statistics bundles and errors are mapped to Selly types before they reach the
 * delegate.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.pedro.library.view.OpenGlView
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.live.api.LiveReconnectPolicy
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngine
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineConfig
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineEventHandler
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.allerix.sellycloudsdk.live.model.LiveStreamingState
import com.allerix.sellycloudsdk.widget.AspectRatioTextureView
import kotlin.math.roundToInt
import org.webrtc.SurfaceViewRenderer

/**
 * The constructor is private, so instances come only from initWithLiveMode. liveMode is mutable
 * because setting an OpenGlView or a SurfaceViewRenderer preview overrides it.
 */
class SellyLiveVideoPusher private constructor(
    context: Context,
    private var liveMode: SellyLiveMode
) {

    /**
     * Engine events are dropped while this is null.
     */
    var delegate: SellyLiveVideoPusherDelegate? = null

    private val engine: LiveStreamingEngine
    /**
     * startRunning throws until this has been set by setPreviewView or attachPreview.
     */
    private var previewView: View? = null
    /**
     * startLiveWithStreamId trims this and uses it both as the stream key and in the built publish
     * URL; null is treated as an empty token.
     */
    var token: String? = null

    init {
        // The engine is given the application context, not the context passed in.
        val appContext = context.applicationContext
        engine = LiveStreamingEngine.create(LiveStreamingEngineConfig(context = appContext))
        engine.setEventHandler(object : LiveStreamingEngineEventHandler {
            override fun onStateUpdate(state: LiveStreamingState, message: String?, extras: Bundle?) {
                val status = toSellyStatus(state)
                delegate?.liveStatusDidChanged(status)
                delegate?.onStatusDetailChanged(status, message, extras)
                // Both status callbacks fire on every update, but statistics are reported only
                // when the engine supplies extras.
                val safeExtras = extras ?: return
                delegate?.onStatisticsUpdate(toSellyStats(safeExtras))
            }

            override fun onError(error: LiveStreamingError) {
                delegate?.onError(toSellyError(error))
            }

            override fun onAutoFramingStateChanged(state: SellyLiveAutoFramingState) {
                delegate?.onAutoFramingStateChanged(state)
            }
        })
    }

    companion object {
        fun initWithLiveMode(context: Context, liveMode: SellyLiveMode): SellyLiveVideoPusher {
            return SellyLiveVideoPusher(context, liveMode)
        }
    }

    /**
     * The view type decides the path. OpenGlView forces RTMP and SurfaceViewRenderer forces RTC,
     * and both go through engine.setPreviewView. A TextureView keeps the current liveMode and goes
     * through engine.initialize. Any other view throws.
     */
    fun setPreviewView(view: View) {
        previewView = view
        when (view) {
            is OpenGlView -> {
                liveMode = SellyLiveMode.RTMP
                engine.setPreviewView(view)
            }
            is SurfaceViewRenderer -> {
                liveMode = SellyLiveMode.RTC
                engine.setPreviewView(view)
            }
            is TextureView -> {
                // For example, a TextureView set while liveMode is RTC initializes the engine with
                // WHIP.
                val protocol = when (liveMode) {
                    SellyLiveMode.RTMP -> Protocol.RTMP
                    SellyLiveMode.RTC -> Protocol.WHIP
                }
                engine.initialize(view, protocol)
            }
            else -> throw IllegalArgumentException("Unsupported preview view: ${view::class.java.simpleName}")
        }
    }

    /**
     * The view type is not checked here: the given mode always wins and the engine is always
     * initialized with it.
     */
    fun setPreviewView(view: View, mode: SellyLiveMode) {
        previewView = view
        liveMode = mode
        val protocol = when (mode) {
            SellyLiveMode.RTMP -> Protocol.RTMP
            SellyLiveMode.RTC -> Protocol.WHIP
        }
        engine.initialize(view, protocol)
    }

    fun attachPreview(container: ViewGroup): View {
        return attachPreview(container, false)
    }

    /**
     * Any existing children of the container are removed first, and the new view is added so it
     * fills the container.
     */
    fun attachPreview(container: ViewGroup, useTextureView: Boolean): View {
        // When useTextureView is true, an AspectRatioTextureView is created for either mode.
        // Otherwise the view type follows liveMode.
        val view = createPreviewView(container.context, liveMode, useTextureView)
        container.removeAllViews()
        container.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        previewView = view
        val protocol = when (liveMode) {
            SellyLiveMode.RTMP -> Protocol.RTMP
            SellyLiveMode.RTC -> Protocol.WHIP
        }
        engine.initialize(view, protocol, true)
        return view
    }

    fun getPreviewView(): View? = previewView

    fun startRunning(
        cameraPosition: SellyLiveCameraPosition,
        videoConfig: SellyLiveVideoConfiguration,
        audioConfig: SellyLiveAudioConfiguration? = null
    ) {
        // This is a precondition: no video settings are written until a preview view exists.
        if (previewView == null) {
            throw IllegalStateException("Preview view not set. Call attachPreview(...) or setPreviewView(...) first.")
        }
        applyVideoConfiguration(videoConfig, cameraPosition)
        // Only the audio bitrate is taken from the audio configuration. With a null audioConfig
        // the existing audio bitrate is kept.
        audioConfig?.let { audio -> updateStreamConfig { it.audioBitrate = audio.audioBitRate } }
        // The preview is started only after the video and audio settings have been written to
        // streamConfig.
        engine.startPreview()
    }

    fun setVideoConfiguration(videoConfig: SellyLiveVideoConfiguration) {
        // Any facing value other than "front", including an unset one, is treated as the back
        // camera.
        val cameraPosition = if (engine.streamConfig.facing == "front") SellyLiveCameraPosition.FRONT else SellyLiveCameraPosition.BACK
        applyVideoConfiguration(videoConfig, cameraPosition)
    }

    fun startLiveWithStreamId(streamId: String) {
        val trimmedStreamId = streamId.trim()
        if (trimmedStreamId.isBlank()) {
            throw IllegalArgumentException("streamId is blank")
        }

        val config = AlleRixManager.getConfig()
        val vhost = config.vhost.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("vhost is blank")
        // appId is used when appName is blank, and the call throws only when both are blank.
        val appName = config.appName.takeIf { it.isNotBlank() }
            ?: config.appId.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("appName is blank")

        val protocol = toProtocol(liveMode)
        // A null token becomes an empty string after trimming.
        val currentToken = token?.trim().orEmpty()

        // With a proxy configured, the engine publishes without an explicit URL.
        val useProxy = LiveRuntimeConfig.proxyAddress.isNotBlank()
        val url = if (useProxy) {
            ""
        } else {
            LivePushUrlBuilder.buildPublishUrl(
                protocol = protocol,
                host = vhost,
                app = appName,
                streamName = trimmedStreamId,
                token = currentToken
            )
        }
        // In both branches all publish fields are stored in streamConfig before streaming starts.
        // In the proxy branch the stored publishUrl is the empty string from above.
        updateStreamConfig {
            it.protocol = protocol
            it.host = vhost
            it.appName = appName
            it.streamName = trimmedStreamId
            it.streamKey = currentToken
            it.publishUrl = url
        }
        if (useProxy) {
            engine.startStreaming()
        } else {
            engine.startStreamingWithUrl(url)
        }
    }

    fun startLiveWithUrl(url: String) {
        val trimmed = url.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException("url is blank")
        }
        val protocol = toProtocolFromUrl(trimmed)
        val expectedProtocol = toProtocol(liveMode)
        if (protocol != expectedProtocol) {
            throw IllegalArgumentException("url protocol does not match liveMode=$liveMode")
        }
        updateStreamConfig {
            it.protocol = protocol
            it.publishUrl = trimmed
        }
        engine.startStreamingWithUrl(trimmed)
    }

    /**
     * The completion is called synchronously right after stopPublish returns and always receives
     * null. Engine failures surface through the delegate's onError instead.
     */
    fun stopLive(completion: ((SellyLiveError?) -> Unit)? = null) {
        engine.stopPublish()
        completion?.invoke(null)
    }

    /**
     * switchCamera toggles the camera rather than selecting one, so the call does nothing when
     * streamConfig.facing already matches the requested position.
     */
    fun switchCameraPosition(position: SellyLiveCameraPosition) {
        val target = toFacingString(position)
        if (engine.streamConfig.facing == target) return
        engine.switchCamera()
    }

    fun startCamera() {
        engine.setCameraEnabled(true)
    }

    fun stopCamera() {
        engine.setCameraEnabled(false)
    }

    fun startMicrophone() {
        engine.setMuted(false)
    }

    fun stopMicrophone() {
        engine.setMuted(true)
    }

    fun switchCamera() {
        engine.switchCamera()
    }

    fun setMuted(muted: Boolean) {
        engine.setMuted(muted)
    }

    fun setCameraEnabled(enabled: Boolean) {
        engine.setCameraEnabled(enabled)
    }

    fun setVideoProcessor(processor: VideoProcessor?) {
        engine.setVideoProcessor(processor)
    }

    fun addVideoFrameObserver(observer: VideoFrameObserver): Disposable {
        return engine.addVideoFrameObserver(observer)
    }

    /**
     * The parameter shadows the engine field, so this.engine is needed to reach the streaming
     * engine.
     */
    fun setBeautyEngine(engine: BeautyEngine?) {
        this.engine.setBeautyEngine(engine)
    }

    fun setBeautyEnabled(enabled: Boolean) {
        engine.setBeautyEnabled(enabled)
    }

    fun setBeautyLevel(level: Float) {
        engine.setBeautyLevel(level)
    }

    var reconnectPolicy: LiveReconnectPolicy
        get() = engine.reconnectPolicy
        set(value) {
            engine.reconnectPolicy = value
        }

    fun setAutoFramingEnabled(enabled: Boolean): Boolean {
        return engine.setAutoFramingEnabled(enabled)
    }

    fun isAutoFramingEnabled(): Boolean {
        return engine.isAutoFramingEnabled()
    }

    fun getAutoFramingCapability(): SellyLiveAutoFramingCapability {
        return engine.getAutoFramingCapability()
    }

    fun getAutoFramingState(): SellyLiveAutoFramingState {
        return engine.getAutoFramingState()
    }

    fun setXorKey(hexKey: String) {
        // The key is only stored in streamConfig; nothing else is called on the engine here.
        updateStreamConfig { it.xorKeyHex = hexKey }
    }

    fun setStreamOrientation(orientation: SellyLiveOrientation) {
        val mapped = toStreamOrientation(orientation)
        // The orientation is written to streamConfig and also applied to the engine directly.
        updateStreamConfig { it.orientation = mapped }
        engine.setStreamOrientation(mapped)
    }

    fun changeResolution(width: Int, height: Int) {
        engine.changeResolution(width, height)
    }

    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        return engine.setBitmapAsVideoSource(bitmap)
    }

    fun restoreCameraVideoSource() {
        engine.restoreCameraVideoSource()
    }

    fun onPause() {
        engine.onPause()
    }

    fun onResume() {
        engine.onResume()
    }

    fun release() {
        // engine is a val, so this instance never creates a new engine after the current one is
        // destroyed.
        LiveStreamingEngine.destroy(engine)
    }

    private fun applyVideoConfiguration(videoConfig: SellyLiveVideoConfiguration, cameraPosition: SellyLiveCameraPosition) {
        val size = videoConfig.videoSize
        val videoSizeWidth = size.width
        val videoSizeHeight = size.height
        // For example, a videoBitRate of 1500000 and a videoMinBitRate of 800000 give a target of
        // 1500000 bps, a minimum of 800 kbps and a maximum of 1500 kbps. If videoBitRate is 500000
        // instead, the maximum is raised to 800 kbps so it never falls below the minimum.
        val targetVideoBitrateBps = videoConfig.videoBitRate.coerceAtLeast(0)
        val minVideoBitrateKbps = (videoConfig.videoMinBitRate / 1000.0).roundToInt().coerceAtLeast(0)
        val maxVideoBitrateKbps = (videoConfig.videoBitRate / 1000.0).roundToInt().coerceAtLeast(minVideoBitrateKbps)
        updateStreamConfig { config ->
            config.width = videoSizeWidth
            config.height = videoSizeHeight
            config.fps = videoConfig.videoFrameRate
            config.iFrameInterval = videoConfig.videoMaxKeyframeInterval
            config.videoBitrate = targetVideoBitrateBps
            config.minVideoBitrateKbps = minVideoBitrateKbps
            config.maxVideoBitrateKbps = maxVideoBitrateKbps
            config.orientation = toStreamOrientation(videoConfig.outputImageOrientation)
            config.facing = toFacingString(cameraPosition)
            // The protocol always follows the current liveMode, which setPreviewView may have
            // changed.
            config.protocol = toProtocol(liveMode)
        }
    }

    /**
     * Assigning the config back means the change reaches the engine through its setter, whether or
     * not the getter returns a shared object.
     */
    private fun updateStreamConfig(update: (StreamConfig) -> Unit) {
        val config = engine.streamConfig
        update(config)
        engine.streamConfig = config
    }

    private fun toSellyStatus(state: LiveStreamingState): SellyLiveStatus {
        return when (state) {
            LiveStreamingState.Idle -> SellyLiveStatus.Idle
            LiveStreamingState.Connecting -> SellyLiveStatus.Connecting
            LiveStreamingState.Publishing -> SellyLiveStatus.Publishing
            LiveStreamingState.Reconnecting -> SellyLiveStatus.Reconnecting
            LiveStreamingState.Stopped -> SellyLiveStatus.Stopped
            LiveStreamingState.Failed -> SellyLiveStatus.Failed
        }
    }

    /**
     * A missing key or a non-numeric value yields null for that field. Any Number subtype is
     * accepted and then converted.
     */
    private fun toSellyStats(bundle: Bundle): SellyLivePusherStats {
        val fps = getNumber(bundle, "fps")?.toInt()
        val bitrate = getNumber(bundle, "bitrate")?.toLong()
        val audioBitrateKbps = getNumber(bundle, "audio_bitrate_kbps")?.toInt()
        val videoBitrateKbps = getNumber(bundle, "video_bitrate_kbps")?.toInt()
        val rttMs = getNumber(bundle, "rtt_ms")?.toInt()
        val width = getNumber(bundle, "width")?.toInt()
        val height = getNumber(bundle, "height")?.toInt()
        val netSpeedKbps = getNumber(bundle, "netSpeed")?.toInt()
        val cpuUsage = getNumber(bundle, "cpu")?.toDouble()
        // Fall back to the total bitrate when no video kbps value is reported.
        val resolvedVideoBitrateKbps = videoBitrateKbps ?: bitrate?.div(1000)?.toInt()

        // For example, a bundle with bitrate 2500000 and no video_bitrate_kbps reports bitrateKbps
        // as 2500.
        return SellyLivePusherStats(
            fps = fps,
            bitrateKbps = resolvedVideoBitrateKbps,
            audioBitrateKbps = audioBitrateKbps,
            rttMs = rttMs,
            width = width,
            height = height,
            netSpeedKbps = netSpeedKbps,
            cpuUsage = cpuUsage
        )
    }

    private fun getNumber(bundle: Bundle, key: String): Number? {
        return bundle[key] as? Number
    }

    private fun toSellyError(error: LiveStreamingError): SellyLiveError {
        return SellyLiveError(
            code = error.code,
            message = error.message,
            cause = error.cause
        )
    }

    /**
     * Both landscape directions map to LANDSCAPE, so the difference between left and right is not
     * passed on.
     */
    private fun toStreamOrientation(orientation: SellyLiveOrientation): StreamOrientation {
        return when (orientation) {
            SellyLiveOrientation.PORTRAIT -> StreamOrientation.PORTRAIT
            SellyLiveOrientation.LANDSCAPE_LEFT -> StreamOrientation.LANDSCAPE
            SellyLiveOrientation.LANDSCAPE_RIGHT -> StreamOrientation.LANDSCAPE
        }
    }

    private fun toFacingString(cameraPosition: SellyLiveCameraPosition): String {
        return when (cameraPosition) {
            SellyLiveCameraPosition.FRONT -> "front"
            SellyLiveCameraPosition.BACK -> "back"
        }
    }

    private fun toProtocol(mode: SellyLiveMode): Protocol {
        return when (mode) {
            SellyLiveMode.RTMP -> Protocol.RTMP
            SellyLiveMode.RTC -> Protocol.WHIP
        }
    }

    private fun toProtocolFromUrl(url: String): Protocol {
        val normalized = url.trim().lowercase()
        return if (normalized.startsWith("rtmp://") || normalized.startsWith("rtmps://")) Protocol.RTMP else Protocol.WHIP
    }

    /**
     * attachPreview supplies useTextureView explicitly on every call, so the default of false is
     * never used from this class.
     */
    private fun createPreviewView(context: Context, mode: SellyLiveMode, useTextureView: Boolean = false): View {
        if (useTextureView) {
            return AspectRatioTextureView(context)
        }
        return when (mode) {
            SellyLiveMode.RTMP -> OpenGlView(context)
            SellyLiveMode.RTC -> SurfaceViewRenderer(context)
        }
    }
}
