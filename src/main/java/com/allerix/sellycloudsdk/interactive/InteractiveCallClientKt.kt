@file:JvmName("InteractiveCallClientKt")

package com.allerix.sellycloudsdk.interactive

import org.json.JSONObject

private const val TAG = "InteractiveCallClient"

/**
 * A missing key and an explicit JSON null both return null, so getString only runs on a present,
 * non-null value.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null
