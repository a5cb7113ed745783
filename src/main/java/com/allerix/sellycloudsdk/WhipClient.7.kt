package com.allerix.sellycloudsdk

import android.util.Log
import java.io.BufferedReader
import java.io.EOFException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class WhipClient {
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null

    // WHIP协议相关
    @Volatile
    private var lastWhipUrl: String = ""

    @Volatile
    internal var isPublishing = false

    @Volatile
    private var userInitiatedStop: Boolean = false

    /**
     * 完整停止：
     * 1) 设置 isPublishing=false 阻断新帧；
     * 2) 取消断线恢复与 ICE 重启，停止统计采集；
     * 3) 调用 cleanup 释放资源。
     */
    fun stop() {
        SdkLog.d(TAG, "Stopping WHIP client")
        // Stop steps run in this order: session id and stop flag first, then the publishing flag,
        // recovery and stats, then resource release.
        nextPublishSessionId()
        userInitiatedStop = true
        isPublishing = false
        lastWhipUrl = ""
        cancelDisconnectedRecovery()
        cancelIceRestartLoop()
        resetIceRestartState(clearDeadline = true)
        stopStatsCollection()
        cleanup()
    }

    /**
     * 推流结束但保留预览：
     * - 释放音频轨/Source 并关闭 PeerConnection；
     * - 不调用 cleanup，便于后续重推。
     */
    fun stopPublishingKeepPreview() {
        SdkLog.d(TAG, "Stopping publishing but keeping preview")
        nextPublishSessionId()
        userInitiatedStop = true
        isPublishing = false
        lastWhipUrl = ""
        cancelDisconnectedRecovery()
        cancelIceRestartLoop()
        resetIceRestartState(clearDeadline = true)
        stopStatsCollection()
        unregisterNetworkListenerIfNeeded()

        try {
            // 释放音频源与连接（推送已结束）
            audioTrack?.dispose(); audioTrack = null
            audioSource?.dispose(); audioSource = null
            peerConnection?.close(); peerConnection = null
            SdkLog.d(TAG, "Publishing stopped, preview maintained")
            dispatchState(LiveState.Stopped, "推流已停止", mapOf("protocol" to "whip"))
        } catch (e: Exception) {
            Log.e(TAG, "Error during stopPublishingKeepPreview", e)
        }
    }

    /**
     * Moves every Opus payload type to the front of the m=audio format list and keeps the others
     * in their original order, e.g. "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9" with 111 mapped to
     * opus becomes "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9". Without an audio section or Opus, only
     * the trailing CRLF is ensured.
     */
    private fun preferOpusPriority(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        val audioMIdx = lines.indexOfFirst { it.startsWith("m=audio") }
        if (audioMIdx == -1) return ensureCrlf(sdp)

        val rtpMap = mutableMapOf<String, String>()
        for (line in lines) {
            if (line.startsWith("a=rtpmap:")) {
                val parts = line.substringAfter("a=rtpmap:").split(" ")
                if (parts.size >= 2) {
                    val pt = parts[0].trim()
                    val codec = parts[1].substringBefore("/").trim()
                    rtpMap[pt] = codec
                }
            }
        }
        val opusPts = rtpMap.filterValues { it.equals("opus", ignoreCase = true) }.keys.toMutableSet()
        if (opusPts.isEmpty()) return ensureCrlf(sdp)

        val mParts = lines[audioMIdx].split(" ")
        // The first three fields are media, port and protocol; a line with no formats is left as
        // is.
        if (mParts.size > 3) {
            val prefix = mParts.take(3).joinToString(" ")
            val payloads = mParts.drop(3)
            val newOrder = mutableListOf<String>()
            payloads.forEach { if (opusPts.contains(it) && !newOrder.contains(it)) newOrder.add(it) }
            payloads.forEach { if (!newOrder.contains(it)) newOrder.add(it) }
            lines[audioMIdx] = "$prefix ${newOrder.joinToString(" ")}"
        }
        return ensureCrlf(lines.joinToString("\r\n"))
    }

    /**
     * Keeps existing parameters in their order and forces three values, e.g.
     * "foo;profile-level-id=42e01f" with "640c1f" gives
     * "foo;profile-level-id=640c1f;packetization-mode=1;level-asymmetry-allowed=1". Parameters
     * without "=" are written back bare.
     */
    private fun upsertH264Fmtp(existing: String?, profileLevelId: String): String {
        val map = linkedMapOf<String, String>()
        existing?.split(";")?.forEach { kv ->
            val p = kv.trim()
            if (p.isNotEmpty()) {
                val idx = p.indexOf("=")
                if (idx > 0) {
                    map[p.substring(0, idx).trim()] = p.substring(idx + 1).trim()
                } else {
                    map[p] = ""
                }
            }
        }
        map["profile-level-id"] = profileLevelId
        map["packetization-mode"] = "1"
        map["level-asymmetry-allowed"] = "1"
        return map.entries.joinToString(";") { (key, value) -> if (value.isEmpty()) key else "$key=$value" }
    }

    /**
     * SDP lines end in CRLF, including the last one.
     */
    private fun ensureCrlf(raw: String): String = if (raw.endsWith("\r\n")) raw else "${raw}\r\n"

    internal fun logNegotiatedCodec() {
        try {
            val local = peerConnection?.localDescription
            val remote = peerConnection?.remoteDescription
            local?.let { desc ->
                val codec = extractVideoCodecFromSdp(desc.description)
                SdkLog.d(TAG, "Local video codec: $codec")
            }
            remote?.let { desc ->
                val codec = extractVideoCodecFromSdp(desc.description)
                SdkLog.d(TAG, "Remote video codec: $codec")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error logging negotiated codec", e)
        }
    }

    /**
     * The first format on the m=video line is the preferred one, so its rtpmap name is reported;
     * any missing piece yields "Unknown".
     */
    private fun extractVideoCodecFromSdp(sdp: String): String {
        val lines = sdp.split("\r\n")
        val videoMediaLine = lines.firstOrNull { it.startsWith("m=video") } ?: return "Unknown"
        val parts = videoMediaLine.split(" ")
        if (parts.size > 3) {
            val firstPayloadType = parts[3]
            val rtpmapLine = lines.firstOrNull { it.startsWith("a=rtpmap:$firstPayloadType") }
            return rtpmapLine?.substringAfter(" ")?.substringBefore("/") ?: "Unknown"
        }
        return "Unknown"
    }

    internal fun sendSdp(url: String, sdp: SessionDescription?): WhipSdpResult {
        // A missing local description fails at once without a request.
        if (sdp == null) return WhipSdpResult.FatalFailure("本地SDP为空")
        return try {
            SdkLog.d(TAG, "Sending SDP to: $url")
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/sdp")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }

            val outputStream = connection.outputStream
            outputStream.write(sdp.description.toByteArray(Charsets.UTF_8))
            outputStream.flush()

            val responseCode = connection.responseCode
            when (responseCode) {
                // Only 200 and 201 are read as an answer, and an empty body still counts as fatal.
                HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_OK -> {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()
                    
                    SdkLog.d(TAG, "SDP response length: ${response.length}")
                    if (config.verboseSdpLog) {
                        SdkLog.d(TAG, "SDP response body: $response")
                    }
                    if (response.isBlank()) {
                        WhipSdpResult.FatalFailure("WHIP服务未返回有效SDP")
                    } else {
                        WhipSdpResult.Success(response)
                    }
                }
                else -> {
                    Log.e(TAG, "HTTP error: $responseCode ${connection.responseMessage}")
                    when (responseCode) {
                        401 -> WhipSdpResult.FatalFailure("鉴权失败，请检查推流密钥")
                        403 -> WhipSdpResult.FatalFailure("服务器拒绝访问")
                        404 -> WhipSdpResult.FatalFailure("WHIP端点不存在")
                        in 500..599 -> WhipSdpResult.TransientFailure("服务器暂时不可用")
                        else -> WhipSdpResult.FatalFailure("WHIP服务返回HTTP $responseCode")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending SDP", e)
            val detail = mapErrorToFriendlyMessage(e)
            if (isTransientWhipNegotiationError(e)) {
                WhipSdpResult.TransientFailure(detail, e)
            } else {
                WhipSdpResult.FatalFailure(detail, e)
            }
        }
    }

    /**
     * ConnectException and NoRouteToHostException are SocketException subclasses, so the first
     * check is subsumed by the second. The lowercase message check also matches causes whose type
     * was lost through wrapping.
     */
    private fun isTransientWhipNegotiationError(e: Exception): Boolean {
        if (e is ConnectException ||
            e is SocketTimeoutException ||
            e is NoRouteToHostException
        ) {
            return true
        }
        if (e is SocketException ||
            e is EOFException
        ) {
            return true
        }
        val message = e.message?.lowercase() ?: ""
        return message.contains("connectexception") ||
            message.contains("failed to connect") ||
            message.contains("timeout") ||
            message.contains("timed out") ||
            message.contains("connection reset") ||
            message.contains("broken pipe") ||
            message.contains("eof")
    }

    companion object {
        private const val TAG = "WhipClient"
    }
}
