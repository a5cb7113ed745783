/*
 * Five auto-framing states, delivered to delegates through onAutoFramingStateChanged.
 */
package com.allerix.sellycloudsdk

enum class SellyLiveAutoFramingState {
    OFF,
    INACTIVE,
    FRAMING,
    CONVERGED,
    UNSUPPORTED,
}
