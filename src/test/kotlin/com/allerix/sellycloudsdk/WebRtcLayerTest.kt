/*
 * Tests conversions between SellyVideoFrame buffers and WebRTC frames, the attachment of the XOR
 * frame crypto, and RtcStatsCollector on two peers negotiated in process through RtcTestPeers. The
 * factory helper initialises WebRTC before building a PeerConnectionFactory, which the library
 * requires, and it builds a new factory on every call.
 */
package com.allerix.sellycloudsdk

import com.allerix.sellycloudsdk.stats.RtcStatsCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.JavaI420Buffer
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver.RtpTransceiverDirection
import org.webrtc.RtpTransceiver.RtpTransceiverInit
import org.webrtc.SellyXorFrameCrypto
import org.webrtc.VideoFrame
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebRtcLayerTest {

    @Test
    fun rgbaToI420AndBackKeepsColour() {
        // A 4x2 buffer holds 8 RGBA pixels, each filled with 200, 100, 50, 255.
        val rgba = SellyVideoFrame.allocateRgbaBuffer(4, 2)
        val data = rgba.data
        repeat(8) { data.put(200.toByte()).put(100.toByte()).put(50.toByte()).put(255.toByte()) }
        val frame = SellyVideoFrame(rgba, 90, 1L)
        // Asking for the format a frame already has returns that same frame.
        assertSame(frame, frame.ensureFormat(VideoProcessFormat.RGBA))
        val i420 = frame.ensureFormat(VideoProcessFormat.I420)
        assertTrue(i420.buffer is SellyVideoFrame.I420Buffer)
        assertEquals(90, i420.rotation)
        val back = (i420.ensureFormat(VideoProcessFormat.RGBA).buffer as SellyVideoFrame.RgbaBuffer).data
        // Only the first pixel is compared, each channel within 3, because the trip through I420
        // rounds values.
        listOf(200, 100, 50).forEachIndexed { i, expected ->
            assertTrue("channel $i", kotlin.math.abs((back.get(i).toInt() and 0xff) - expected) <= 3)
        }
    }

    @Test
    fun webRtcFrameRoundTripKeepsSizeRotationAndPlanes() {
        // A 4x4 frame has 16 luma bytes, set here to 0..15, and a 2x2 plane for each chroma
        // component, so index 3 is the last U byte.
        val buffer = JavaI420Buffer.allocate(4, 4)
        for (i in 0 until 16) buffer.dataY.put(i, i.toByte())
        buffer.dataU.put(3, 77)
        val selly = VideoFrame(buffer, 270, 5L).toSellyVideoFrame()!!
        val back = selly.toWebRtcVideoFrame()
        // The Selly frame is released before back is read, so the size, rotation and planes
        // checked below must survive that release.
        selly.release()
        val i420 = back.buffer.toI420()
        assertEquals(4, i420.width)
        assertEquals(4, i420.height)
        assertEquals(270, back.rotation)
        assertEquals(9.toByte(), i420.dataY.get(9))
        assertEquals(77.toByte(), i420.dataU.get(3))
    }

    private fun factory(): PeerConnectionFactory {
        WebRtcInitializer.ensureInitialized(RuntimeEnvironment.getApplication())
        return PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    @Test
    fun xorCryptoAttachesAndRefusesBadKeys() {
        // An empty ICE server list is enough because nothing connects. SEND_RECV gives the
        // transceiver both a sender and a receiver for the crypto to attach to.
        val pc = factory().createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), RtcTestPeers.peer)!!
        val transceiver = pc.addTransceiver(
            org.webrtc.MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiverInit(RtpTransceiverDirection.SEND_RECV)
        )
        val crypto = SellyXorFrameCrypto("0a1B")
        crypto.attachToSender(transceiver.sender)
        crypto.attachToReceiver(transceiver.receiver)
        assertSame(crypto, transceiver.sender.frameEncryptor)
        assertSame(crypto, transceiver.receiver.frameDecryptor)
        assertTrue(crypto.nativeFrameEncryptor != 0L && crypto.nativeFrameDecryptor != 0L)
        crypto.dispose()
        // An empty key, an odd-length key and non-hex digits must each be refused with
        // IllegalArgumentException.
        for (bad in listOf("", "abc", "zz")) {
            assertTrue(bad, runCatching { SellyXorFrameCrypto(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun statsCollectorReportsBitrateAndSizeThenStops() {
        val factory = factory()
        val source = factory.createVideoSource(false)
        val track = factory.createVideoTrack("v0", source)
        val sender = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), RtcTestPeers.peer)!!
        val receiver = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), RtcTestPeers.peer)!!
        sender.addTrack(track, listOf("s"))
        RtcTestPeers.negotiate(sender, receiver)
        val snapshots = LinkedBlockingQueue<RtcStatsCollector.RtcStatsSnapshot>()
        val scope = CoroutineScope(Dispatchers.Default)
        val collector = RtcStatsCollector(scope)
        // The collector gets the connection through the lambda. Reports may come from a scope on
        // Dispatchers.Default, so they go into a thread-safe queue.
        collector.start({ sender }, object : RtcStatsCollector.Listener {
            override fun onStats(report: RtcStatsCollector.RtcStatsSnapshot) {
                snapshots.add(report)
            }
        })
        // Until interrupted, feeds 320x240 frames about every 33 ms, with timestamps advancing
        // 33,000,000 ns per frame (near 30 fps). Each frame is released after it is handed to the
        // source.
        val feeder = Thread {
            var ts = 0L
            while (!Thread.currentThread().isInterrupted) {
                val frame = VideoFrame(JavaI420Buffer.allocate(320, 240), 0, ts)
                ts += 33_000_000L
                source.capturerObserver.onFrameCaptured(frame)
                frame.release()
                try { Thread.sleep(33) } catch (e: InterruptedException) { break }
            }
        }.apply { start() }
        // poll returns null after 3 s without a snapshot. That ends the sequence and makes first
        // throw NoSuchElementException, so the test fails instead of hanging.
        val snapshot = generateSequence { snapshots.poll(3, TimeUnit.SECONDS) }
            .first { it.uplink.videoBitrateKbps > 0 }
        feeder.interrupt()
        assertEquals(320, snapshot.uplink.width)
        assertEquals(240, snapshot.uplink.height)
        assertNotNull(snapshot.rttMs)
        collector.stop()
        // The pause lets a report already in flight land before the queue is cleared. The next 1.5
        // s must then bring no snapshot.
        Thread.sleep(200)
        snapshots.clear()
        Thread.sleep(1500)
        assertTrue(snapshots.isEmpty())
        scope.cancel()
    }
}
