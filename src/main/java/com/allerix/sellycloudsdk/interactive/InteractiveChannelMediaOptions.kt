package com.allerix.sellycloudsdk.interactive

/**
 * Options for one joinChannel.
 */
data class InteractiveChannelMediaOptions(
    val callType: CallType = CallType.ONE_TO_ONE,
)
