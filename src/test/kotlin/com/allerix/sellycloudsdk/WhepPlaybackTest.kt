/*
 * Plays WHEP streams from a local WhipWhepServer through SellyLiveVideoPlayer and through a bare
 * WhepClient. The tests check state changes, the offers the server receives, retries, reconnects,
 * stats, mute and XOR decryptors. The player helper wires each delegate into shared state and
 * event lists and keeps the player so tearDown can release it. LiveRuntimeConfig.proxyAddress and
 * AlleRixManager are set statically rather than per player, so tearDown restores an empty proxy
 * and a default config after every test.
 */
package com.allerix.sellycloudsdk

import android.net.ConnectivityManager
import android.view.TextureView
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.render.RenderBackend
import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import com.allerix.sellycloudsdk.stubs.server.WhipWhepServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class WhepPlaybackTest {
    private val server = WhipWhepServer()
    /**
     * Synchronized because delegate callbacks may run on other threads while the test thread polls
     * these lists.
     */
    private val states: MutableList<SellyPlayerState> = Collections.synchronizedList(mutableListOf())
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val players = mutableListOf<SellyLiveVideoPlayer>()

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        players.forEach { it.release() }
        server.stop()
        LiveRuntimeConfig.proxyAddress = ""
        AlleRixManager.init(TestHost.app, AlleRixConfig())
    }

    private fun player(p: SellyLiveVideoPlayer) = p.also {
        players += it
        it.delegate = object : SellyLiveVideoPlayerDelegate {
            override fun playbackStateChanged(state: SellyPlayerState) { states += state }
            override fun onError(error: SellyLiveError) { events += "error" }
            override fun onFirstVideoFrameRendered() { events += "video" }
            override fun onFirstAudioFrameRendered() { events += "audio" }
        }
    }

    /**
     * Polls for up to the default 10 s while running the main looper.
     */
    private fun playing(p: SellyLiveVideoPlayer): Boolean = TestHost.waitUntil { p.isPlaying() }

    @Test
    fun whepPlaysPausesResumesAndStops() {
        val p = player(SellyLiveVideoPlayer.initWithUrl(TestHost.app, "${server.baseUrl}/live/s1"))
        val first = p.attachRenderView(FrameLayout(TestHost.app)) as SurfaceViewRenderer
        assertTrue(p.attachRenderView(FrameLayout(TestHost.app)) is SurfaceViewRenderer)
        // The replaced renderer was released, so it takes a new init.
        assertTrue(runCatching { first.init(EglBase.create().eglBaseContext, null) }.isSuccess)
        p.play()
        assertTrue(states.toString(), playing(p))
        assertTrue(events.toString(), TestHost.waitUntil { events.containsAll(listOf("video", "audio")) })
        val offer = server.offers.single().sdp
        // The offer must place the video section before the audio one and carry exactly two
        // a=recvonly lines.
        assertTrue(offer.indexOf("m=video") in 0 until offer.indexOf("m=audio"))
        assertEquals(2, Regex("a=recvonly").findAll(offer).count())
        p.pause()
        // Paused is checked without waiting, so pause must report it before returning.
        assertEquals(SellyPlayerState.Paused, states.last())
        p.play()
        assertTrue(playing(p))
        p.stop()
        assertTrue(TestHost.waitUntil { states.last() == SellyPlayerState.StoppedOrEnded })

        val textured = player(SellyLiveVideoPlayer.initWithUrl(TestHost.app, "${server.baseUrl}/live/s2"))
        // The TEXTURE_VIEW backend makes attachRenderView return a TextureView instead of a
        // SurfaceViewRenderer.
        assertTrue(textured.attachRenderView(FrameLayout(TestHost.app), RenderBackend.TEXTURE_VIEW) is TextureView)
        textured.play()
        assertTrue(playing(textured))
    }

    @Test
    fun streamIdUrlIsRewrittenToWhepOrToTheProxy() {
        // The vhost points at the local server, so a bare stream id resolves to it.
        AlleRixManager.init(TestHost.app, AlleRixConfig(vhost = "127.0.0.1:${server.port}", appName = "live"))
        val p = player(SellyLiveVideoPlayer.initWithStreamId(TestHost.app, "s3", SellyLiveMode.RTC))
        p.token = "tk"
        p.attachRenderView(FrameLayout(TestHost.app))
        p.play()
        assertTrue(playing(p))
        // Without a proxy, the stream id becomes the /whep/s3 path, with the token in the query.
        assertEquals("/whep/s3", server.offers.last().path)
        assertTrue(server.offers.last().query.orEmpty().contains("token=tk"))
        p.stop()

        LiveRuntimeConfig.proxyAddress = "127.0.0.1:${server.port}"
        p.play()
        // Waits for a second offer because the same player plays again after stop. With a proxy
        // set, the request goes to /index/api/whep with app and stream leading the query.
        assertTrue(TestHost.waitUntil { server.offers.size == 2 && p.isPlaying() })
        assertEquals("/index/api/whep", server.offers.last().path)
        assertTrue(server.offers.last().query.orEmpty().startsWith("app=live&stream=s3"))
    }

    @Test
    fun notFoundOrEmptyAnswerRetriesThenFails() {
        // The next ten responses are 404. The player must send more than one offer before it ends
        // in Failed with an error event.
        server.respondNext(10, 404)
        val p = player(SellyLiveVideoPlayer.initWithUrl(TestHost.app, "${server.baseUrl}/live/s1"))
        p.attachRenderView(FrameLayout(TestHost.app))
        p.play()
        assertTrue(TestHost.waitUntil(20_000) { states.lastOrNull() == SellyPlayerState.Failed })
        assertTrue("error" in events)
        // Offer count so far, so the second phase counts only its own tries.
        val tries = server.offers.size
        assertTrue("tries=$tries", tries > 1)
        p.stop()
        states.clear()
        // Ten 201 responses must also end in Failed after more than one new offer.
        server.respondNext(10, 201)
        p.play()
        assertTrue(TestHost.waitUntil(20_000) { states.lastOrNull() == SellyPlayerState.Failed })
        assertTrue(server.offers.size - tries > 1)
    }

    @Test
    fun networkLostThenBackReconnectsToPlaying() {
        AlleRixManager.init(TestHost.app, AlleRixConfig())
        val p = player(SellyLiveVideoPlayer.initWithUrl(TestHost.app, "${server.baseUrl}/live/s1"))
        p.attachRenderView(FrameLayout(TestHost.app))
        p.play()
        assertTrue(playing(p))
        // Calling onLost and later onAvailable on every registered network callback acts as a
        // network drop and return. The player must go to Reconnecting and then back to Playing.
        val network = ShadowNetwork.newInstance(1)
        val callbacks = shadowOf(TestHost.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        callbacks.forEach { it.onLost(network) }
        assertTrue(states.toString(), TestHost.waitUntil { states.last() == SellyPlayerState.Reconnecting })
        callbacks.forEach { it.onAvailable(network) }
        assertTrue(TestHost.waitUntil { states.last() == SellyPlayerState.Playing })
        // Exactly two offers: the first play and one reconnect.
        assertEquals(2, server.offers.size)
    }

    @Test
    fun statsArriveAndMuteDisablesAudio() {
        val snapshots = Collections.synchronizedList(mutableListOf<RtcStatsCollector.RtcStatsSnapshot>())
        val p = player(SellyLiveVideoPlayer.initWithUrl(TestHost.app, "${server.baseUrl}/live/s1"))
        p.setStatsListener { snapshots += it }
        p.attachRenderView(FrameLayout(TestHost.app))
        p.play()
        assertTrue(TestHost.waitUntil { snapshots.any { it.downlink.videoBitrateKbps > 0 && it.downlink.width == 640 } })
        p.setMuted(true)
        // whepClient and its peerConnection are private, so reflection reaches the live
        // connection. Every audio receiver track must be disabled after setMuted(true).
        val whep = SellyLiveVideoPlayer::class.java.getDeclaredField("whepClient").apply { isAccessible = true }.get(p) as WhepClient
        val pc = WhepClient::class.java.getDeclaredField("peerConnection").apply { isAccessible = true }.get(whep)
            as org.webrtc.PeerConnection
        assertTrue(pc.receivers.map { it.track()!! }.filter { it.kind() == "audio" }.none { it.enabled() })
    }

    @Test
    fun xorKeyAttachesDecryptorsOrFails() {
        // A lower-case key with the 0x prefix is accepted.
        val p = player(SellyLiveVideoPlayer.initWithUrl(TestHost.app, "${server.baseUrl}/live/s1", xorKeyHex = "0x0a1b"))
        p.attachRenderView(FrameLayout(TestHost.app))
        p.play()
        assertTrue(playing(p))
        val whep = SellyLiveVideoPlayer::class.java.getDeclaredField("whepClient").apply { isAccessible = true }.get(p) as WhepClient
        val pc = WhepClient::class.java.getDeclaredField("peerConnection").apply { isAccessible = true }.get(whep)
            as org.webrtc.PeerConnection
        // Polled because receivers may gain their decryptors after playback starts.
        assertTrue(TestHost.waitUntil { pc.receivers.all { it.frameDecryptor is org.webrtc.SellyXorFrameCrypto } })

        val bad = player(SellyLiveVideoPlayer.initWithUrl(TestHost.app, "${server.baseUrl}/live/s1", xorKeyHex = "xyz"))
        // Cleared so states left by the first player cannot satisfy the wait. An invalid key must
        // end in Failed rather than throw from play.
        states.clear()
        bad.attachRenderView(FrameLayout(TestHost.app))
        bad.play()
        assertTrue(TestHost.waitUntil { states.lastOrNull() == SellyPlayerState.Failed })
    }

    @Test
    fun clientWithoutSharedContextBuildsAnEglBaseForEachPlay() {
        // Built directly with its own main-thread scope and renderer and no shared EGL context, so
        // play must create a localEglBase of its own.
        val client = WhepClient(TestHost.app, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), SurfaceViewRenderer(TestHost.app))
        val seen = Collections.synchronizedList(mutableListOf<SCPlayerState>())
        client.setSCPlayerStateListener { state, _ -> seen += state }
        // Two rounds check that a play after stop still reaches Playing with a localEglBase set.
        repeat(2) {
            client.play("${server.baseUrl}/live/s1")
            assertTrue(TestHost.waitUntil { seen.lastOrNull() == SCPlayerState.SCPlayerStatePlaying })
            assertNotNull(WhepClient::class.java.getDeclaredField("localEglBase").apply { isAccessible = true }.get(client))
            client.stop()
        }
    }
}
