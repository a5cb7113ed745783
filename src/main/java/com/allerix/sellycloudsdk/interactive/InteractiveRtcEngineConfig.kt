package com.allerix.sellycloudsdk.interactive

import android.content.Context

/**
 * Engine settings. The signaling URL is prefix + resolved proxy host:port + suffix; a blank
 * prefix or suffix falls back to "ws://" and "/ws/signaling".
 */
data class InteractiveRtcEngineConfig(
    val context: Context,
    val appId: String,
    val defaultCallType: CallType = CallType.ONE_TO_ONE,
    /** Used when joinChannel is given a null token. */
    val defaultToken: String? = null,
    val signalingUrlPrefix: String = "ws://",
    val signalingUrlSuffix: String = "/ws/signaling",
)
