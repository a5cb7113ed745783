package com.allerix.sellycloudsdk

/**
 * Static support snapshot for Android auto-framing.
 *
 * When [supported] is false, [reason] tells why auto-framing is unavailable.
 */
data class SellyLiveAutoFramingCapability(
    val supported: Boolean,
    val reason: SellyLiveAutoFramingUnsupportedReason? = null,
)
