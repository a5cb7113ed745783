package com.allerix.sellycloudsdk.live.api

import android.os.Bundle
import com.allerix.sellycloudsdk.SellyLiveAutoFramingState
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.allerix.sellycloudsdk.live.model.LiveStreamingState

/**
 * Callback interface for receiving LiveStreaming runtime notifications.
 */
interface LiveStreamingEngineEventHandler {
    /**
     * Called whenever the LiveStreaming session changes state.
     *
     * @param state current LiveStreaming state
     * @param message 状态说明，可能为空
     * @param extras 与状态相关的补充信息，可能为空
     */
    fun onStateUpdate(
        state: LiveStreamingState,
        message: String? = null,
        extras: Bundle? = null
    ) {}

    /**
     * Emitted when an error occurs.
     */
    fun onError(error: LiveStreamingError) {}

    /**
     * Called when the automatic framing state changes.
     */
    fun onAutoFramingStateChanged(state: SellyLiveAutoFramingState) {}
}
