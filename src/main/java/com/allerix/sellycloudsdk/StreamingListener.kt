/*
 * Both callbacks default to no-ops, so implementers override only what they need.
 */
package com.allerix.sellycloudsdk

import android.os.Bundle

interface StreamingListener {
    fun onStateUpdate(state: StreamingState, message: String? = null, extras: Bundle?) {}
    fun onError(error: StreamingError) {}
}
