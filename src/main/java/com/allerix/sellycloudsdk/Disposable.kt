package com.allerix.sellycloudsdk

/** Lightweight disposable abstraction. */
fun interface Disposable {
    /**
     * Frees what the implementation holds.
     */
    fun dispose()
}
