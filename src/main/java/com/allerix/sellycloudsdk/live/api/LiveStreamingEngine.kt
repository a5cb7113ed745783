/*
 * Wraps one LiveStreamingClient in a public engine that apps obtain through the companion create
 * function, since the constructor is private. Apart from create, every member ends in a call on
 * that one client: the reconnectPolicy and streamConfig properties read and write through it, and
 * the remaining functions pass their arguments along and return its results unchanged. A few
 * functions are aliases: setPreviewView goes through initialize, stopPublish through
 * stopStreaming, and destroy through release. The engine keeps no state of its own, so every value
 * it reports comes from the client at the moment of the call.
 */
package com.allerix.sellycloudsdk.live.api

import android.graphics.Bitmap
import android.view.View
import com.allerix.sellycloudsdk.Disposable
import com.allerix.sellycloudsdk.Protocol
import com.allerix.sellycloudsdk.SellyLiveAutoFramingCapability
import com.allerix.sellycloudsdk.SellyLiveAutoFramingState
import com.allerix.sellycloudsdk.StreamConfig
import com.allerix.sellycloudsdk.StreamOrientation
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.live.domain.LiveStreamingClient

/**
 * Primary entry point for LiveStreaming / WHIP / WHEP capabilities.
 */
class LiveStreamingEngine private constructor(
    engineConfig: LiveStreamingEngineConfig
) {

    /**
     * The one client for this engine, built from the whole config and used by every member below;
     * no other field exists, so all state lives in the client.
     */
    private val client = LiveStreamingClient(engineConfig)

    /**
     * A null handler is passed along as is; the engine stores no handler of its own.
     */
    fun setEventHandler(handler: LiveStreamingEngineEventHandler?) {
        client.setEventHandler(handler)
    }

    /**
     * Update the live reconnect policy used for automatic recovery.
     */
    var reconnectPolicy: LiveReconnectPolicy
        get() = client.getReconnectPolicy()
        set(value) {
            // The getter reads back from the client rather than a local copy, so it reports
            // whatever policy the client currently holds.
            client.setReconnectPolicy(value)
        }

    /**
     * Update the stream configuration used by subsequent
     * [startStreaming] calls.
     */
    var streamConfig: StreamConfig
        get() = client.getStreamConfigSnapshot()
        set(value) {
            // Assignment hands the whole StreamConfig to the client, while updateStreamConfig
            // below passes only individual fields, so use that function for small changes.
            client.setStreamConfig(value)
        }

    /**
     * Attach the rendering view.
     */
    fun setPreviewView(previewView: View) {
        // Alias for the single-argument initialize, so no protocol is passed on this path.
        initialize(previewView)
    }

    /** 构建输入设备 */
    fun initialize(previewView: View) {
        client.initialize(previewView)
    }

    /**
     * 构建输入设备，并在初始化时指定初始协议。
     */
    fun initialize(previewView: View, protocol: Protocol) {
        client.initialize(previewView, protocol)
    }

    /**
     * 内部重载：额外传入 sdkOwned 标记。
     */
    internal fun initialize(previewView: View, protocol: Protocol, sdkOwned: Boolean) {
        // Visible only inside the module; it adds the sdkOwned flag to the two-argument form.
        client.initialize(previewView, protocol, sdkOwned)
    }

    /** 开始推流 */
    fun startStreaming() {
        client.startStreaming()
    }

    /** 使用完整推流地址开始推流 */
    fun startStreamingWithUrl(url: String) {
        client.startStreamingWithUrl(url)
    }

    /**
     * 停止 WHIP 本地预览流。
     */
    fun stopWhipPreview() {
        client.stopWhipPreview()
    }

    /** 停止推流（等同 stopStreaming） */
    fun stopPublish() {
        // Goes through stopStreaming rather than the client directly, so both names share one code
        // path.
        stopStreaming()
    }

    /** 停止推流 */
    fun stopStreaming() {
        client.stopStreaming()
    }

    /** 切换摄像头 */
    fun switchCamera() {
        client.switchCamera()
    }

    /** 切换竖屏/横屏 */
    fun switchOrientation() {
        client.switchOrientation()
    }

    /** 启动预览 */
    fun startPreview() {
        client.startPreview()
    }

    /** 停止预览 */
    fun stopPreview() {
        client.stopPreview()
    }

    /** 暂停预览 */
    fun pausePreview() {
        client.pausePreview()
    }

    /** 恢复预览 */
    fun resumePreview() {
        client.resumePreview()
    }

    /** 解绑本地预览渲染目标 */
    fun detachWhipPreviewTarget() {
        client.detachWhipPreviewTarget()
    }

    /** 修改采集分辨率 */
    fun changeResolution(width: Int, height: Int) {
        client.changeResolution(width, height)
    }

    /**
     * 设置镜像。
     *
     * 说明：
     * - horizontal/vertical 分别表示水平/垂直镜像。
     */
    fun setMirror(horizontal: Boolean = false, vertical: Boolean = false) {
        // Both flags default to false, so setMirror() with no arguments passes (false, false) to
        // the client.
        client.setMirror(horizontal, vertical)
    }

    /** 设置流方向 */
    fun setStreamOrientation(orientation: StreamOrientation) {
        client.setStreamOrientation(orientation)
    }

    /**
     * 设置美颜引擎。
     * @param engine BeautyEngine 实例，可为空
     */
    fun setBeautyEngine(engine: BeautyEngine?) {
        client.setBeautyEngine(engine)
    }

    /** 开关美颜 */
    fun setBeautyEnabled(enabled: Boolean) {
        client.setBeautyEnabled(enabled)
    }

    /** 设置美颜强度 */
    fun setBeautyLevel(level: Float) {
        client.setBeautyLevel(level)
    }

    /**
     * 开关自动构图。
     *
     * 返回值表示请求是否已应用。
     */
    fun setAutoFramingEnabled(enabled: Boolean): Boolean = client.setAutoFramingEnabled(enabled)

    /**
     * 当前自动构图开关。
     */
    fun isAutoFramingEnabled(): Boolean = client.isAutoFramingEnabled()

    /**
     * 自动构图能力范围。
     */
    fun getAutoFramingCapability(): SellyLiveAutoFramingCapability = client.getAutoFramingCapability()

    /**
     * 当前自动构图状态快照。
     */
    fun getAutoFramingState(): SellyLiveAutoFramingState = client.getAutoFramingState()

    /**
     * 运行时切换底层协议栈，并绑定新的渲染视图。
     */
    fun switchProtocol(newProtocol: Protocol, newView: View): Boolean {
        // The Boolean from the client is returned as is; this wrapper adds no check.
        return client.switchProtocol(newProtocol, newView)
    }

    /**
     * 设置自定义视频处理器。传入 null 可取消。
     */
    fun setVideoProcessor(processor: VideoProcessor?) {
        client.setVideoProcessor(processor)
    }

    /**
     * 添加视频帧观察者
     *
     * @param observer 视频帧观察者
     * @return Disposable 用于取消订阅
     */
    fun addVideoFrameObserver(observer: VideoFrameObserver): Disposable {
        return client.addVideoFrameObserver(observer)
    }

    /** 将麦克风设置为静音/取消静音 */
    fun setMuted(muted: Boolean) {
        client.setMuted(muted)
    }

    /**
     * 启用/禁用相机采集。
     */
    fun setCameraEnabled(enabled: Boolean) {
        client.setCameraEnabled(enabled)
    }

    /**
     * 将 [bitmap] 作为推流视频源。
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean = client.setBitmapAsVideoSource(bitmap)

    /** 恢复相机作为视频源（退出 Bitmap 覆盖模式） */
    fun restoreCameraVideoSource() {
        client.restoreCameraVideoSource()
    }

    /**
     * 暂停时调用。
     */
    fun onPause() {
        client.onPause()
    }

    /**
     * 恢复时调用。
     */
    fun onResume() {
        client.onResume()
    }

    fun isStreaming(): Boolean {
        // Read from the client on every call; nothing is cached here.
        return client.isStreaming
    }

    /**
     * 单独更新推流配置（不需要构建新的 StreamConfig）。
     * 仅更新传入的非空字段，其余字段保持不变（增量覆盖）。
     *
     * 示例：
     * ```
     * // 仅切换协议
     * engine.updateStreamConfig(protocol = Protocol.RTMP)
     *
     * // 修改帧率和摄像头
     * engine.updateStreamConfig(fps = 30, facing = "front")
     *
     * // 修改重试策略
     * engine.updateStreamConfig(maxRetryCount = 5, retryDelayMs = 3000L)
     * ```
     *
     * @param enableAdaptiveBitrate 启用/禁用自适应码率
     * @param maxRetryCount 最大重试次数
     * @param retryDelayMs 重试延迟（毫秒）
     */
    fun updateStreamConfig(
        width: Int? = null,
        height: Int? = null,
        fps: Int? = null,
        iFrameInterval: Int? = null,
        videoBitrate: Int? = null,
        audioBitrate: Int? = null,
        enableAdaptiveBitrate: Boolean? = null,
        maxRetryCount: Int? = null,
        retryDelayMs: Long? = null,
        orientation: StreamOrientation? = null,
        facing: String? = null,
        protocol: Protocol? = null,
        host: String? = null,
        appName: String? = null,
        streamName: String? = null,
        streamKey: String? = null,
        publishUrl: String? = null,
        isAudioOnly: Boolean? = null,
        xorKeyHex: String? = null
    ) {
        // Each of the 19 arguments is passed by name, which keeps the same-typed pairs such as
        // width and height from being swapped. Omitted parameters reach the client as null. For
        // example, updateStreamConfig(fps = 30) forwards fps = 30 and 18 nulls.
        client.updateStreamConfig(
            width = width,
            height = height,
            fps = fps,
            iFrameInterval = iFrameInterval,
            videoBitrate = videoBitrate,
            audioBitrate = audioBitrate,
            enableAdaptiveBitrate = enableAdaptiveBitrate,
            maxRetryCount = maxRetryCount,
            retryDelayMs = retryDelayMs,
            orientation = orientation,
            facing = facing,
            protocol = protocol,
            host = host,
            appName = appName,
            streamName = streamName,
            streamKey = streamKey,
            publishUrl = publishUrl,
            isAudioOnly = isAudioOnly,
            xorKeyHex = xorKeyHex
        )
    }

    /**
     * 验证当前协议状态，如果失败则通过事件处理器通知。
     *
     * 返回验证通过的协议类型，失败返回 null。
     *
     * 使用示例：
     * ```
     * val validatedProtocol = engine.validateProtocolOrNotify()
     * if (validatedProtocol != null) {
     *     // 协议验证通过
     * } else {
     *     // 错误已通过事件处理器通知
     * }
     * ```
     */
    fun validateProtocolOrNotify(): Protocol? {
        // Returns the client's result unchanged, either the protocol or null; any notification
        // comes from the client.
        return client.validateProtocolOrNotify()
    }

    /**
     * 释放推流引擎所有资源。
     */
    fun release() {
        client.release()
    }

    companion object {
        /**
         * The only way to build an engine. Each call makes a new engine with its own new client,
         * so two engines share no state.
         */
        fun create(config: LiveStreamingEngineConfig): LiveStreamingEngine {
            return LiveStreamingEngine(config)
        }

        fun destroy(engine: LiveStreamingEngine?) {
            // A null engine makes this a no-op; otherwise it is the same as calling release. The
            // caller's reference is not cleared.
            engine?.release()
        }
    }
}
