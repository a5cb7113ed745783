package com.allerix.sellycloudsdk

/**
 * 流配置
 */
data class StreamConfig(
    // 视频编码参数
    var width: Int = 720,
    var height: Int = 1280,
    var fps: Int = 30,
    var iFrameInterval: Int = 1,
    var videoBitrate: Int = 2500_000,
    var audioBitrate: Int = 128_000,

    // 码率控制
    var enableAdaptiveBitrate: Boolean = true,

    // 重连策略
    var maxRetryCount: Int = 5,
    var retryDelayMs: Long = 5_000L,

    // 初始朝向，默认 PORTRAIT 竖屏。
    var orientation: StreamOrientation = StreamOrientation.PORTRAIT,

    // 摄像头朝向，默认后置 "back"。
    var facing: String = "back",

    // 推流协议，默认 null（未指定）。
    var protocol: Protocol? = null,

    // 服务器地址
    var host: String = "rtc.streaming.example",
    // 应用名
    var appName: String = "",
    // 流名
    var streamName: String = "",
    // 推流密钥
    var streamKey: String = "",

    // 直接推流地址
    var publishUrl: String = "",

    // ── 纯音频推流 ──────────────────────────────────────────────
    var isAudioOnly: Boolean = false,

    // ── ABR（自适应码率）范围，单位 kbps ─────────────────────────
    var minVideoBitrateKbps: Int = 1500,
    var maxVideoBitrateKbps: Int = 4000,

    // ── 推流帧自定义加密 ────────────────────────────────────────
    // 十六进制形式的 XOR 密钥。
    var xorKeyHex: String = "",

    // ── AI Auto-Framing ────────────────────────────────────────
    // 是否启用 AI 自动构图，默认禁用。
    var autoFramingEnabled: Boolean = false
)
