/*
 * Lets callers supply the dispatcher used for main-thread work; it defaults to Dispatchers.Main.
 */
package com.allerix.sellycloudsdk.live.api

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

data class LiveStreamingDispatchers(
    val main: CoroutineDispatcher = Dispatchers.Main
)
