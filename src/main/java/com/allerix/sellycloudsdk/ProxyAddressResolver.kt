package com.allerix.sellycloudsdk

import java.net.InetAddress

/**
 * Resolves a proxy address `host[:port]` to the real address of its host, keeping the port.
 */
object ProxyAddressResolver {

    enum class StreamMode { RTMP, RTC, SIGNALING }

    /** Blocking; null when the host can't be resolved. */
    fun resolveRealIp(proxyAddress: String, mode: StreamMode): String? {
        val address = proxyAddress.trim()
        if (address.isEmpty()) return null
        val colon = address.lastIndexOf(':')
        val host = if (colon > 0) address.substring(0, colon) else address
        val port = if (colon > 0) address.substring(colon) else ""
        val ip = runCatching { InetAddress.getByName(host).hostAddress }.getOrNull() ?: return null
        return ip + port
    }
}
