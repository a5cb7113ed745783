package com.allerix.sellycloudsdk

/**
 * Reports the publish as terminally Failed, with a readable message and the whip protocol tag.
 */
private fun WhipClient.reportPublishFailureB(e: Exception) {
    dispatchState(
        LiveState.Failed,
        mapErrorToFriendlyMessage(e),
        mapOf("protocol" to "whip")
    )
}
