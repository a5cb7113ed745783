/*
 * Tests RtmpPusher under Robolectric against local sockets: a listener that only reads bytes, one
 * that accepts and closes, or a port where nothing listens. The pusher helper records every
 * LiveState into a synchronized list and keeps the latest instance so tearDown can release it.
 * States are polled through TestHost.waitUntil, and the XOR key is read back from
 * SellyStreamCipher itself, so tearDown switches it off after each test.
 */
package com.allerix.sellycloudsdk

import com.allerix.sellycloudsdk.live.api.LiveReconnectPolicy
import com.pedro.library.generic.GenericStream
import com.pedro.library.view.OpenGlView
import com.pedro.rtmp.flv.SellyStreamCipher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RtmpPusherTest {
    /**
     * Synchronized because the listener may add states off the test thread while assertions read
     * the list.
     */
    private val states: MutableList<LiveState> = Collections.synchronizedList(mutableListOf())
    private var pusher: RtmpPusher? = null

    @Before
    fun setUp() = TestHost.grantAndAddCameras()

    @After
    fun tearDown() {
        pusher?.release()
        SellyStreamCipher.disable()
    }

    /** Built the way LiveStreamingClient builds it for a view. */
    private fun pusher(url: String, attempts: Int = 2, xorKey: String = ""): RtmpPusher {
        val config = StreamConfig(protocol = Protocol.RTMP, publishUrl = url, xorKeyHex = xorKey)
        // A 1000 ms backoff cap keeps retries short enough for Failed to arrive within the 15 s
        // waits.
        val policy = LiveReconnectPolicy(maxRecoveryAttempts = attempts, backoffMaxDelayMs = 1_000L)
        return RtmpPusher(OpenGlView(TestHost.app), null, 0, 0, TestHost.app, config, policy).also {
            it.setLiveStateListener { state, _, _ -> states.add(state) }
            pusher = it
        }
    }

    @Test
    fun pushesToListenerThenStops() {
        // Port 0 lets the system pick a free port. The accept thread reads until end of stream,
        // never replies, and opens the latch on the first byte.
        ServerSocket(0).use { server ->
            val received = CountDownLatch(1)
            Thread {
                server.accept().use { socket ->
                    val input = socket.getInputStream()
                    while (input.read() >= 0) received.countDown()
                }
            }.start()
            val p = pusher("rtmp://127.0.0.1:${server.localPort}/live/s1")
            p.startPreview()
            p.startPush()
            assertTrue(TestHost.waitUntil { LiveState.Publishing in states })
            assertTrue(received.await(5, TimeUnit.SECONDS))
            assertEquals(LiveState.Connecting, states.first { it != LiveState.Idle })
            p.stopPush()
            assertTrue(TestHost.waitUntil { states.last() == LiveState.Stopped })
        }
    }

    @Test
    fun droppedOrMissingServerReconnectsThenFails() {
        ServerSocket(0).use { server ->
            Thread { runCatching { while (true) server.accept().close() } }.start()
            val p = pusher("rtmp://127.0.0.1:${server.localPort}/live/s1")
            p.startPreview()
            p.startPush()
            assertTrue(TestHost.waitUntil(15_000) { states.lastOrNull() == LiveState.Failed })
            assertTrue(LiveState.Reconnecting in states)
        }
        states.clear()
        // Releases the first pusher now, because the helper overwrites the pusher field.
        pusher?.release()
        // Opening and then closing a ServerSocket leaves a port with nothing listening. Even with
        // one attempt, the pusher must pass through Reconnecting before Failed.
        val closedPort = ServerSocket(0).use { it.localPort }
        val p = pusher("rtmp://127.0.0.1:$closedPort/live/s1", attempts = 1)
        p.startPreview()
        p.startPush()
        assertTrue(TestHost.waitUntil(15_000) { states.lastOrNull() == LiveState.Failed })
        assertTrue(LiveState.Reconnecting in states)
    }

    @Test
    fun xorKeyEnablesCipherOrIsRefused() {
        // Nothing listens here, yet the key is checked right after startPush, so the cipher must
        // be enabled before any connection succeeds.
        val closedPort = ServerSocket(0).use { it.localPort }
        val url = "rtmp://127.0.0.1:$closedPort/live/s1"
        // With or without 0x and in either case, both spellings must give the same two bytes.
        for (key in listOf("0x0A1b", "0a1B")) {
            pusher(url, xorKey = key).startPush()
            assertArrayEquals(byteArrayOf(0x0A, 0x1B), SellyStreamCipher.enabledKey())
            pusher?.release()
        }
        // A blank key leaves the cipher off instead of failing.
        pusher(url, xorKey = " ").startPush()
        assertNull(SellyStreamCipher.enabledKey())
        pusher?.release()
        for (bad in listOf("abc", "0xzz")) {
            // An odd-length key and a key with non-hex digits must throw IllegalArgumentException,
            // from either building or starting the pusher.
            val error = runCatching { pusher(url, xorKey = bad).startPush() }.exceptionOrNull()
            assertTrue(bad, error is IllegalArgumentException)
            pusher?.release()
        }
    }

    @Test
    fun processorAndObserverSeePreviewFrames() {
        val processed = CountDownLatch(3)
        val observed = CountDownLatch(3)
        val p = pusher("rtmp://127.0.0.1:1/live/s1")
        p.setVideoProcessor(object : VideoProcessor {
            override val config = VideoProcessorConfig(mode = VideoProcessMode.READ_WRITE)
            override fun processTexture(input: VideoTextureFrame, outputTextureId: Int) = processed.countDown()
        })
        p.setVideoFrameObservers(listOf(object : VideoFrameObserver {
            override val config = VideoFrameObserverConfig()
            override fun onFrame(frame: SellyVideoFrame) {
                // Only I420 frames with a positive width count toward the three the latch needs.
                if (frame.buffer is SellyVideoFrame.I420Buffer && frame.width > 0) observed.countDown()
            }
        }))
        p.startPreview()
        assertTrue(processed.await(5, TimeUnit.SECONDS))
        assertTrue(observed.await(5, TimeUnit.SECONDS))
        p.changeResolution(640, 360)
        // Reads the private rtmpCamera field by reflection. The requested 640x360 must show up as
        // width 360 and height 640.
        val stream = RtmpPusher::class.java.getDeclaredField("rtmpCamera").apply { isAccessible = true }.get(p) as GenericStream
        assertEquals(360 to 640, stream.width to stream.height)
    }
}
