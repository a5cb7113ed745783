package com.allerix.sellycloudsdk

/**
 * Process-wide runtime switches.
 */
object LiveRuntimeConfig {
    /** Proxy address `host[:port]`; blank means no proxy. */
    @Volatile
    var proxyAddress: String = ""

    @Volatile
    var logEnabled: Boolean = false
}
