/*
 * Checks pure helpers with fixed inputs: error classification, reconnect backoff, URL parameter
 * appending, publish URL building and view size measurement.
 */
package com.allerix.sellycloudsdk

import com.allerix.sellycloudsdk.ReconnectErrorClassifier.ErrorType
import com.allerix.sellycloudsdk.render.AspectRatioHelper
import com.allerix.sellycloudsdk.render.AspectRatioHelper.ScaleMode
import com.allerix.sellycloudsdk.render.AspectRatioHelper.ScalePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedRulesTest {

    @Test
    fun classifierTellsFatalFromTransient() {
        // A fatal code still matches with padding and mixed case, and the second argument alone
        // can make an error fatal. Two nulls count as transient.
        assertEquals(ErrorType.FATAL, ReconnectErrorClassifier.classify(" Token_Expired ", null))
        assertEquals(ErrorType.FATAL, ReconnectErrorClassifier.classify("x", "403 Forbidden"))
        assertEquals(ErrorType.TRANSIENT, ReconnectErrorClassifier.classify("timeout", "socket closed"))
        assertEquals(ErrorType.TRANSIENT, ReconnectErrorClassifier.classify(null, null))
    }

    @Test
    fun backoffGrowsThenCaps() {
        // Repeated because the delay may differ between calls. Each band is 400 ms wide, centred
        // on 2100, 2800 and 4000 ms for attempts 1, 4 and 10, and on 2500 ms under a 2500 ms cap.
        repeat(20) {
            assertTrue(ReconnectBackoff.delayMs(1) in 1900L..2300L)
            assertTrue(ReconnectBackoff.delayMs(4) in 2600L..3000L)
            assertTrue(ReconnectBackoff.delayMs(10) in 3800L..4200L)
            assertTrue(ReconnectBackoff.delayMs(10, maxDelayMs = 2500L) in 2300L..2700L)
        }
    }

    @Test
    fun paramsAppendAfterQueryOrStartOne() {
        // Values are form-encoded, so the space becomes + and & becomes %26. After an existing
        // query, new parameters follow with & in map order.
        assertEquals("rtmp://h/a/s?token=a+b%26c", UrlParamAppender.appendParams("rtmp://h/a/s", mapOf("token" to "a b&c")))
        assertEquals("http://h/p?app=a&token=t&vhost=v",
            UrlParamAppender.appendParams("http://h/p?app=a", linkedMapOf("token" to "t", "vhost" to "v")))
    }

    @Test
    fun publishUrlPerProtocolWithAndWithoutToken() {
        // A blank token adds no query. A token adds token and vhost, and WHIP also puts app and
        // stream into the query of the fixed /index/api/whip path.
        assertEquals("rtmp://v.example/live/s1",
            LivePushUrlBuilder.buildPublishUrl(Protocol.RTMP, "v.example", "live", "s1", " "))
        assertEquals("rtmp://v.example/live/s1?token=tk&vhost=v.example",
            LivePushUrlBuilder.buildPublishUrl(Protocol.RTMP, "v.example", "live", "s1", "tk"))
        assertEquals("http://v.example/index/api/whip?app=live&stream=s1&token=tk&vhost=v.example",
            LivePushUrlBuilder.buildPublishUrl(Protocol.WHIP, "v.example", "live", "s1", "tk"))
    }

    @Test
    fun measuredSizeFitsOrFills() {
        val fit = ScalePolicy.Fixed(ScaleMode.FIT)
        val fill = ScalePolicy.Fixed(ScaleMode.FILL)
        // FIT keeps all of 1920x1080 inside 1200x1200: 1200 wide and 1200*1080/1920 = 675 high.
        // FILL covers the box: 1200 high and 1200*1920/1080 = 2133 wide.
        assertEquals(1200 to 675, AspectRatioHelper.computeMeasuredSize(1200, 1200, 1920, 1080, scalePolicy = fit))
        assertEquals(2133 to 1200, AspectRatioHelper.computeMeasuredSize(1200, 1200, 1920, 1080, scalePolicy = fill))
        // A zero video width falls back to the full container.
        assertEquals(1200 to 1200, AspectRatioHelper.computeMeasuredSize(1200, 1200, 0, 1080, scalePolicy = fill))
        // Portrait video in the default policy fits; SAR widens the stored width.
        assertEquals(600 to 1200, AspectRatioHelper.computeMeasuredSize(1200, 1200, 540, 1080, 1, 1))
        // A 4:3 sample aspect displays 1200x1200 as 1600x1200, which fits as 1200x900.
        assertEquals(1200 to 900, AspectRatioHelper.computeMeasuredSize(1200, 1200, 1200, 1200, 4, 3, fit))
    }
}
