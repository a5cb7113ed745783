package com.allerix.sellycloudsdk

enum class Protocol { RTMP, WHIP }

enum class StreamOrientation { PORTRAIT, LANDSCAPE }

/** Push state reported by the push engines. */
enum class LiveState { Idle, Connecting, Publishing, Reconnecting, Stopped, Failed }

fun interface LiveStateListener {
    fun onLiveStateChanged(state: LiveState, detail: String?, extras: Map<String, Any?>?)
}
