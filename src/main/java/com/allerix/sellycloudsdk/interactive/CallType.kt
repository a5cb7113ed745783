package com.allerix.sellycloudsdk.interactive

/**
 * Kind of call. The code is what signaling sends as the envelope's callType.
 */
enum class CallType(val code: Int) {
    ONE_TO_ONE(1),
    GROUP(2);

    companion object {
        /**
         * An unknown code gives ONE_TO_ONE.
         */
        fun fromCode(code: Int): CallType = entries.firstOrNull { it.code == code } ?: ONE_TO_ONE
    }
}
