package com.allerix.sellycloudsdk

import android.util.Log

/**
 * 解析代理地址并启动推流。
 *
 * 解析成功 -> 使用解析出的真实地址构建推流地址
 * 解析失败或异常 -> 回退到已配置的 host 直连推流
 */
internal suspend fun RtmpPusher.startPushResolved(proxyAddress: String) {
    try {
        val resolvedIp = ProxyAddressResolver.resolveRealIp(
            proxyAddress = proxyAddress,
            mode = ProxyAddressResolver.StreamMode.RTMP,
        )
        // A null or empty resolved address falls back to the configured host, the same target the
        // exception path uses.
        val publishUrl = if (!resolvedIp.isNullOrEmpty()) {
            buildRtmpPublishUrl(resolvedIp)
        } else {
            Log.w("RtmpPusher", "\u4ee3\u7406\u89e3\u6790\u5931\u8d25\uff0c\u56de\u9000\u76f4\u8fde\u63a8\u6d41")
            buildRtmpPublishUrl(config.host)
        }
        // Either branch can still yield a blank URL, so failure is reported instead of starting
        // the stream.
        if (publishUrl.isBlank()) {
            dispatchState(LiveState.Failed, "\u63a8\u6d41\u5730\u5740\u4e3a\u7a7a")
            return
        }
        SdkLog.d("RtmpPusher", "\u6700\u7ec8\u63a8\u6d41\u5730\u5740: $publishUrl")
        startStreamWithUrl(publishUrl)
    } catch (e: Exception) {
        Log.w("RtmpPusher", "\u4ee3\u7406\u89e3\u6790\u5f02\u5e38\uff0c\u56de\u9000\u76f4\u8fde\u63a8\u6d41: ${e.message}")
        val publishUrl = buildRtmpPublishUrl(config.host)
        if (publishUrl.isBlank()) {
            dispatchState(LiveState.Failed, "\u4ee3\u7406\u5f02\u5e38\u4e14\u63a8\u6d41\u5730\u5740\u4e3a\u7a7a")
            return
        }
        startStreamWithUrl(publishUrl)
    }
}
