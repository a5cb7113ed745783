@file:JvmName("InteractiveSignalingClientKt")

package com.allerix.sellycloudsdk.interactive

import org.json.JSONObject

/**
 * Returns null for a missing key or an explicit JSON null. Otherwise it returns the value through
 * getString.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) {
        getString(key)
    } else {
        null
    }
