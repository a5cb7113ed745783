/*
 * Drives WhipClient against a local WHIP/WHEP test server under Robolectric and checks the
 * LiveState sequence its listener reports. Each test builds a client through previewing, which
 * starts the camera preview before any publish. The listener appends every (state, detail) pair to
 * states, and failure() waits for a Failed entry and returns its detail.
 */
package com.allerix.sellycloudsdk

import com.allerix.sellycloudsdk.stubs.server.WhipWhepServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.SellyXorFrameCrypto
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WhipClientTest {
    private val server = WhipWhepServer()
    /**
     * Copy-on-write, so the waits can iterate it while the listener appends.
     */
    private val states = CopyOnWriteArrayList<Pair<LiveState, String?>>()
    private var client: WhipClient? = null

    @Before
    fun setUp() {
        TestHost.grantAndAddCameras()
        server.start()
    }

    @After
    fun tearDown() {
        client?.stop()
        server.stop()
    }

    /** Built the way StreamingService builds it, previewing before it publishes. */
    private fun previewing(config: StreamConfig = StreamConfig()): WhipClient {
        val c = WhipClient(
            context = TestHost.app,
            coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
            sharedEglContext = null,
            streamConfig = config,
            liveReconnectPolicy = null,
        )
        client = c
        c.setLiveStateListener { state, detail, _ -> states.add(state to detail) }
        c.startPreview()
        assertTrue(TestHost.waitUntil { c.isOnPreview() })
        return c
    }

    private fun failure(): String? {
        // The state list is the assertion message, so a timeout shows how far the client got.
        assertTrue(states.toString(), TestHost.waitUntil { states.any { it.first == LiveState.Failed } })
        return states.last { it.first == LiveState.Failed }.second
    }

    @Test
    fun publishesOfferThenStops() {
        val c = previewing()
        c.publishWithUrl("${server.baseUrl}/index/api/whip?app=live&stream=s1")
        assertTrue(states.toString(), TestHost.waitUntil { states.any { it.first == LiveState.Publishing } })
        // The first state after Idle must be Connecting, so Connecting comes before Publishing.
        assertEquals(LiveState.Connecting, states.first { it.first != LiveState.Idle }.first)
        val offer = server.offers.single().sdp
        // Passes only if both sections exist with video first: a missing m=video gives -1, and a
        // missing m=audio makes the range 0 until -1 empty.
        assertTrue(offer.indexOf("m=video") in 0 until offer.indexOf("m=audio"))
        c.stopPublishingKeepPreview()
        assertTrue(TestHost.waitUntil { states.last().first == LiveState.Stopped })
        assertTrue(c.isOnPreview())
    }

    @Test
    fun notFoundOrEmptyAnswerFailsWithoutRetry() {
        server.respondNext(1, 404)
        previewing().publishWithUrl("${server.baseUrl}/whip")
        assertEquals("WHIP端点不存在", failure())
        client?.stop()
        // Cleared so failure() finds the second attempt's Failed entry, not the first one's.
        states.clear()
        server.respondNext(1, 201)
        previewing().publishWithUrl("${server.baseUrl}/whip")
        assertEquals("WHIP服务未返回有效SDP", failure())
        // One offer per publish: neither failed attempt was retried.
        assertEquals(2, server.offers.size)
    }

    @Test
    fun xorKeyAttachesFrameCryptoOrFails() {
        val c = previewing(StreamConfig(xorKeyHex = "0a1b2c3d"))
        c.publishWithUrl("${server.baseUrl}/whip")
        assertTrue(TestHost.waitUntil { states.any { it.first == LiveState.Publishing } })
        // Reads the private peerConnection field by reflection to inspect its senders.
        val pc = WhipClient::class.java.getDeclaredField("peerConnection").apply { isAccessible = true }.get(c)
            as org.webrtc.PeerConnection
        // Senders without a track are skipped; each one carrying a track must have the XOR frame
        // encryptor.
        assertTrue(pc.senders.filter { it.track() != null }.all { it.frameEncryptor is SellyXorFrameCrypto })
        client?.stop()
        states.clear()
        previewing(StreamConfig(xorKeyHex = "xyz")).publishWithUrl("${server.baseUrl}/whip")
        // A key that is not valid hex fails the publish with a detail naming the xorKeyHex
        // setting.
        assertTrue(failure().orEmpty().contains("xorKeyHex"))
    }
}
