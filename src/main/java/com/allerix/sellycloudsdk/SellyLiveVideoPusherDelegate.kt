/*
 * Callback interface for a live video pusher. Every method has an empty default body, so
 * implementers override only the status, error, statistics or auto-framing events they need.
 */
package com.allerix.sellycloudsdk

import android.os.Bundle

interface SellyLiveVideoPusherDelegate {
    fun liveStatusDidChanged(status: SellyLiveStatus) {}
    fun onStatusDetailChanged(status: SellyLiveStatus, message: String?, extras: Bundle?) {}
    fun onError(error: SellyLiveError) {}
    fun onStatisticsUpdate(stats: SellyLivePusherStats) {}
    fun onAutoFramingStateChanged(state: SellyLiveAutoFramingState) {}
}
