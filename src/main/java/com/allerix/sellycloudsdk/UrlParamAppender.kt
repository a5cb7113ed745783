package com.allerix.sellycloudsdk

import java.net.URLEncoder

object UrlParamAppender {
    /** Appends `k=v` pairs (values URL-encoded) after `?`, or after `&` when the URL has a query. */
    fun appendParams(url: String, params: Map<String, String>): String {
        if (params.isEmpty()) return url
        val query = params.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        return url + (if (url.contains('?')) "&" else "?") + query
    }
}
