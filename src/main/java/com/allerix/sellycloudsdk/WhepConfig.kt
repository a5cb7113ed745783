package com.allerix.sellycloudsdk

/**
 * WHEP 配置
 *
 * 配置 WHEP 客户端的各种参数
 *
 * @property connectTimeoutMs HTTP 连接超时时间（毫秒）
 * @property readTimeoutMs HTTP 读取超时时间（毫秒）
 * @property retryCount 信令请求重试次数
 * @property retryDelayMs 重试延迟间隔（毫秒）
 * @property verboseSdpLog 是否输出详细的 SDP 日志
 * @property enableAudioProcessing 是否启用音频处理
 * @property enableProxyVideoSink 是否插入代理 VideoSink
 * @property appName WHEP 应用名，默认 live
 * @property streamName WHEP 流名，默认 test110
 * @property jitterBufferTargetMs 可选：jitterBufferTarget（毫秒），默认 null
 * @property forceExactUrl 是否强制使用传入的 URL 直连
 */
data class WhepConfig(
    val connectTimeoutMs: Int = 8000,
    val readTimeoutMs: Int = 8000,
    val retryCount: Int = 2,
    val retryDelayMs: Long = 600,
    val verboseSdpLog: Boolean = LiveRuntimeConfig.logEnabled,
    val enableAudioProcessing: Boolean = true,
    val enableProxyVideoSink: Boolean = true,
    val appName: String = "live",
    val streamName: String = "test110",
    val jitterBufferTargetMs: Int? = null,
    val forceExactUrl: Boolean = false,
    /** XOR 密钥（十六进制字符串），默认空字符串 */
    val xorKeyHex: String = ""
)
