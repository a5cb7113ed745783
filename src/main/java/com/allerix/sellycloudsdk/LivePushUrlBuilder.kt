/*
 * Builds an RTMP or WHIP publish URL and appends the token, with the host as vhost, only when the
 * token is not blank.
 */
package com.allerix.sellycloudsdk

object LivePushUrlBuilder {
    /** RTMP `rtmp://host/app/stream` or WHIP `http://host/index/api/whip?app=…&stream=…`, plus token and vhost. */
    fun buildPublishUrl(protocol: Protocol, host: String, app: String, streamName: String, token: String): String {
        val base = when (protocol) {
            Protocol.RTMP -> "rtmp://$host/$app/$streamName"
            Protocol.WHIP -> "http://$host/index/api/whip?app=$app&stream=$streamName"
        }
        if (token.isBlank()) return base
        return UrlParamAppender.appendParams(base, mapOf("token" to token, "vhost" to host))
    }
}
