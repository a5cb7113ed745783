/*
 * Gates verbose, debug, info and warning logging on the runtime flag, which is read again on every
 * call, so a change applies to the very next message.
 */
package com.allerix.sellycloudsdk

import android.util.Log

/**
 * SDK logging, written to android.util.Log only while [LiveRuntimeConfig.logEnabled] is on.
 */
object SdkLog {
    fun isEnabled(): Boolean = LiveRuntimeConfig.logEnabled

    fun v(tag: String, msg: String) {
        if (isEnabled()) Log.v(tag, msg)
    }

    fun d(tag: String, msg: String) {
        if (isEnabled()) Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (isEnabled()) Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        if (isEnabled()) Log.w(tag, msg)
    }
}
