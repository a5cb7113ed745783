/*
 * Holds ijkplayer tuning values and two preset builders, and applyTo writes them into an
 * IjkMediaPlayer as player and format options. Before they are set, the latency-chasing values are
 * adjusted so the target stays below the threshold. A non-blank xorKeyHex is checked and stripped
 * of its prefix, and applyTo throws if it is malformed. applyTo never reads enableReconnect,
 * maxRetryCount or retryDelayMs.
 */
package com.allerix.sellycloudsdk

import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 播放器配置参数
 */
data class PlayerConfig(
    /** 是否启用硬解码 */
    val mediaCodec: Boolean = true,
    /** 是否启用OpenSL ES音频输出 */
    val opensles: Boolean = false,
    /** 视频输出格式 */
    val overlayFormat: Int = IjkMediaPlayer.SDL_FCC_RV32,
    /** 是否开启丢帧 */
    val framedrop: Boolean = true,
    /** 是否在准备完成后自动开始播放 */
    val startOnPrepared: Boolean = true,
    /** 最大FPS */
    val maxFps: Int = 30,
    /** 最大缓冲区大小 (15MB) */
    val maxBufferSize: Int = 15 * 1024 * 1024,
    /** 是否立即刷新数据包 */
    val flushPackets: Boolean = true,
    /** 是否启用网络包缓冲 */
    val packetBuffering: Boolean = false,
    /** 探测数据大小 (100KB) */
    val probeSize: Long = 100 * 1024L,
    /** 分析时长 */
    val analyzeDuration: Long = 1000L,
    /** 重连配置 */
    val reconnect: Int = 1,

    // 追帧配置（使用封装后的参数对象）
    /** 是否启用追帧 */
    val enableLatencyChasing: Boolean = true,
    /** 追帧配置参数 */
    val latencyChasingOptions: LatencyChasingOptions = LatencyChasingOptions(),

    // Android层面的网络重连（区别于ijkplayer内部重连）
    /** 是否启用Android层面的网络重连 */
    val enableReconnect: Boolean = true,
    /** 最大重试次数 */
    val maxRetryCount: Int = 3,
    /** 重试间隔时间(ms) */
    val retryDelayMs: Long = 3000L,

    /** 解密密钥（上层透传的hex key，SDK透传给ijk） */
    val xorKeyHex: String = ""
) {
    companion object {
        /**
         * Anchored so the whole string must be hex digits; the prefix and even length are checked
         * separately in normalizeXorHexKeyOrNull.
         */
        private val HEX_KEY_REGEX = Regex("^[0-9a-fA-F]+$")

        /**
         * 为RTMP直播流创建优化配置
         */
        fun forRtmpLive(): PlayerConfig {
            // Fields not listed here, such as probeSize, analyzeDuration and xorKeyHex, keep the
            // constructor defaults.
            return PlayerConfig(
                mediaCodec = true,
                opensles = false,
                overlayFormat = IjkMediaPlayer.SDL_FCC_RV32,
                framedrop = true,
                startOnPrepared = true,
                maxFps = 30,
                maxBufferSize = 20 * 1024 * 1024, // 20MB
                flushPackets = true,
                packetBuffering = false,  // 关键：直播不要预读
                reconnect = 0, // ijkplayer内部不做重连，使用Android层面的重连
                // RTMP直播重连配置
                enableReconnect = true,
                maxRetryCount = 3,
                retryDelayMs = 5000L,
                // RTMP直播追帧配置
                enableLatencyChasing = true,
                latencyChasingOptions = LatencyChasingOptions(
                    chasingThresholdMs = 3000L,
                    chasingTargetMs = 2000L,
                    chasingDropFrames = true,
                    chasingCheckIntervalMs = 1000L,
                    chasingSoundtouch = true
                )
            )
        }

        /**
         * 为点播文件创建优化配置
         */
        fun forVod(): PlayerConfig {
            // Probes far more data than the default and turns off chasing, frame dropping and
            // Android-level retries. latencyChasingOptions keeps its default, but applyTo does not
            // send it because chasing is disabled.
            return PlayerConfig(
                mediaCodec = true,
                opensles = false,
                overlayFormat = IjkMediaPlayer.SDL_FCC_RV32,
                framedrop = false,
                startOnPrepared = true,
                maxFps = 60,
                maxBufferSize = 20 * 1024 * 1024,
                flushPackets = false,
                packetBuffering = false,
                probeSize = 5 * 1024 * 1024L,
                analyzeDuration = 5_000_000L,
                reconnect = 0,
                enableLatencyChasing = false,
                enableReconnect = false,
                maxRetryCount = 0,
                retryDelayMs = 0L
            )
        }
    }

    /**
     * 应用配置到IjkMediaPlayer
     */
    fun applyTo(player: IjkMediaPlayer) {
        // 基本硬解
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (mediaCodec) 1L else 0L)
        // HEVC hardware decoding follows the same mediaCodec flag, while auto-rotate and
        // resolution-change handling are always switched on.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", if (mediaCodec) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)

        // 基础参数
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", if (opensles) 1L else 0L)
        // Int fields are widened with toLong to match the numeric setOption overload.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", overlayFormat.toLong())
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", if (framedrop) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", if (startOnPrepared) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", maxFps.toLong())

        // 格式数据
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_buffer_size", maxBufferSize.toLong())
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", if (flushPackets) 1L else 0L)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", reconnect.toLong())
        // 读写超时（微秒）：15秒 = 15,000,000
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rw_timeout", 15000000L)

        // analyzeDuration is passed unchanged, so the default 1000 and the VOD value 5,000,000
        // reach the player as given.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", analyzeDuration)
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", probeSize)

        // 缓冲
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", if (packetBuffering) 1L else 0L)
        // 同步源：外部（sync=ext）
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "ext")

        // 追帧配置：确保参数有效性
        val safeThresholdMs = latencyChasingOptions.chasingThresholdMs.coerceAtLeast(500L)
        // The target must be below the sanitized threshold, or it falls back to threshold minus
        // 200, floored at 100. For example, a threshold of 300 is raised to 500, and a target of
        // 600 then becomes 300. The live preset's 3000/2000 passes unchanged.
        val safeTargetMs = if (latencyChasingOptions.chasingTargetMs < safeThresholdMs) {
            latencyChasingOptions.chasingTargetMs
        } else {
            (safeThresholdMs - 200).coerceAtLeast(100L)
        }

        // When chasing is disabled, only chasing-enabled and soundtouch are written. This call
        // does not set the other chasing options.
        if (enableLatencyChasing) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-enabled", 1L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-threshold-ms", safeThresholdMs)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-target-ms", safeTargetMs)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-drop-frames", if (latencyChasingOptions.chasingDropFrames) 1L else 0L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-check-interval-ms", latencyChasingOptions.chasingCheckIntervalMs)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", if (latencyChasingOptions.chasingSoundtouch) 1L else 0L)
        } else {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "chasing-enabled", 0L)
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 0L)
        }

        // 解密密钥：仅透传 xor hex key（无前缀，偶数长度），非法值直接抛异常
        if (xorKeyHex.isNotBlank()) {
            // Every earlier option has already been set on the player when this throws, so a bad
            // key leaves the player partly configured.
            val normalizedXorKey = normalizeXorHexKeyOrNull(xorKeyHex)
                ?: throw IllegalArgumentException(
                    "xorKeyHex 格式非法: 必须为偶数长度的 hex 字符串（可带 0x 前缀），当前值=\"$xorKeyHex\""
                )
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "selly_xor_key", normalizedXorKey)
        }
    }

    /**
     * Trims the key and drops an optional 0x prefix. It returns null if the result is empty, has
     * odd length or contains non-hex characters. For example, " 0xA1B2 " gives "A1B2", while
     * "0xABC" and "0x" give null.
     */
    private fun normalizeXorHexKeyOrNull(raw: String): String? {
        val key = raw.trim()
        if (key.isEmpty()) return null
        // The case-insensitive check also strips "0X".
        val hex = if (key.startsWith("0x", ignoreCase = true)) key.substring(2) else key
        return if (hex.isNotEmpty() && hex.length % 2 == 0 && HEX_KEY_REGEX.matches(hex)) hex else null
    }
}
