/*
 * Exercises the live pusher end to end under Robolectric, against RTMP and WHIP servers that run
 * inside the test. A local TCP listener stands in for RTMP and counts video packets, and a
 * WhipWhepServer records the WHIP offers it receives. Each test builds a pusher through pusher()
 * or running(). The delegate it installs fills the shared status, stats, URL and auto-framing
 * lists. Flowing and stalled checks are made on atomic frame or packet counters. The test reads
 * the bound StreamingService's private RTMP pusher and WHIP client by reflection, and rebinds the
 * service whenever a test moves to a new pusher. tearDown resets the global cipher, the manager
 * config and the proxy address.
 */
package com.allerix.sellycloudsdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.TextureView
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.internal.StreamingService
import com.allerix.sellycloudsdk.live.api.LiveReconnectPolicy
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngine
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineConfig
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineEventHandler
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.allerix.sellycloudsdk.live.model.LiveStreamingState
import com.allerix.sellycloudsdk.stubs.server.WhipWhepServer
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.generic.GenericStream
import com.pedro.library.view.OpenGlView
import com.pedro.rtmp.flv.SellyStreamCipher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.PeerConnection
import org.webrtc.SellyXorFrameCrypto
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class LivePushTest {
    /**
     * The delegate callbacks append to these lists while TestHost.waitUntil conditions read them,
     * so each list is wrapped with Collections.synchronizedList.
     */
    private val statuses: MutableList<SellyLiveStatus> = Collections.synchronizedList(mutableListOf())
    private val stats: MutableList<SellyLivePusherStats> = Collections.synchronizedList(mutableListOf())
    private val urls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val framing: MutableList<SellyLiveAutoFramingState> = Collections.synchronizedList(mutableListOf())
    /**
     * Incremented by the RTMP listener threads for each packet whose type byte marks it as video.
     * flowing() and stalled() read it to tell whether a live push is sending frames.
     */
    private val videoPackets = AtomicInteger()
    /**
     * Every pusher and server a test creates is recorded here, so that tearDown can release or
     * close it even when an assertion fails partway through.
     */
    private val pushers = mutableListOf<SellyLiveVideoPusher>()
    private val servers = mutableListOf<AutoCloseable>()
    /**
     * This is reassigned by releaseAndRebind, so the rtmp and whip getters always read whichever
     * service is currently bound.
     */
    private lateinit var service: StreamingService

    @Before
    fun setUp() {
        // Grants the needed permissions and registers cameras first, so that binding the service
        // and later calls to startRunning can find a camera.
        TestHost.grantAndAddCameras()
        service = TestHost.bindStreamingService()
    }

    @After
    fun tearDown() {
        pushers.forEach { it.release() }
        servers.forEach { it.close() }
        // The cipher key is held globally and would carry into the next test, so it is cleared
        // here. The manager config and the proxy address are also reset, because tests change
        // them.
        SellyStreamCipher.disable()
        AlleRixManager.init(TestHost.app, AlleRixConfig())
        LiveRuntimeConfig.proxyAddress = ""
    }

    /**
     * The delegate is installed before the caller can start anything, so the first status change
     * is already recorded. The only detail kept from onStatusDetailChanged is an "url" extra,
     * which ends up as the last entry of urls.
     */
    private fun pusher(mode: SellyLiveMode) = SellyLiveVideoPusher.initWithLiveMode(TestHost.app, mode).also {
        pushers += it
        it.delegate = object : SellyLiveVideoPusherDelegate {
            override fun liveStatusDidChanged(status: SellyLiveStatus) { statuses += status }
            override fun onStatisticsUpdate(stats: SellyLivePusherStats) { this@LivePushTest.stats += stats }
            override fun onStatusDetailChanged(status: SellyLiveStatus, message: String?, extras: Bundle?) {
                extras?.getString("url")?.let { urls += it }
            }
            override fun onAutoFramingStateChanged(state: SellyLiveAutoFramingState) { framing += state }
        }
    }

    /** A TCP listener for RTMP that reads the packets it is sent, counting the video ones, until the pusher goes. */
    private fun rtmpListener(): ServerSocket = ServerSocket(0).also { server ->
        servers += server
        // The accept loop runs on its own thread and ends when servers.forEach closes the socket,
        // because accept then throws and runCatching swallows the exception. Each connection gets
        // its own reader thread.
        Thread {
            runCatching {
                while (true) {
                    val socket = server.accept()
                    Thread {
                        runCatching {
                            socket.use { s ->
                                val input = DataInputStream(s.getInputStream())
                                while (true) {
                                    // Each packet is read as one type byte followed by a
                                    // big-endian four-byte length, and the payload is skipped
                                    // without being parsed. A short read throws EOFException,
                                    // which runCatching swallows, and that ends this connection.
                                    val type = input.readByte().toInt()
                                    input.skipNBytes(input.readInt().toLong())
                                    if (type == 9) videoPackets.incrementAndGet()
                                }
                            }
                        }
                    }.start()
                }
            }
        }.start()
    }

    /**
     * Preview is attached before startRunning is called, because starting without a preview throws
     * IllegalStateException. The wait that follows checks the service's internal client for the
     * chosen mode, so the pusher is known to be previewing before the caller goes on.
     */
    private fun running(mode: SellyLiveMode, container: FrameLayout = FrameLayout(TestHost.app), audio: SellyLiveAudioConfiguration? = null): SellyLiveVideoPusher =
        pusher(mode).also {
            it.attachPreview(container)
            it.startRunning(SellyLiveCameraPosition.BACK, SellyLiveVideoConfiguration(), audio)
            assertTrue(TestHost.waitUntil { if (mode == SellyLiveMode.RTMP) rtmp?.isOnPreview() == true else whip?.isOnPreview() == true })
        }

    /** Releases [p]; the service goes once its last client unbinds, and Android binds a new one for the next. */
    private fun releaseAndRebind(p: SellyLiveVideoPusher) {
        p.release()
        // The test calls onDestroy itself and then binds again. This gives the next pusher a fresh
        // service, whose private pusher and whipClient fields are not left over from the previous
        // one.
        service.onDestroy()
        service = TestHost.bindStreamingService()
    }

    /**
     * stop is wrapped as an AutoCloseable, so tearDown closes this server together with the raw
     * sockets.
     */
    private fun whipServer(): WhipWhepServer = WhipWhepServer().also { it.start(); servers += AutoCloseable(it::stop) }

    /**
     * Only the latest status is checked. A Publishing status that was later followed by another
     * status does not count.
     */
    private fun published(): Boolean = TestHost.waitUntil { statuses.lastOrNull() == SellyLiveStatus.Publishing }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** The service's RTMP pusher and WHIP client, which it keeps to itself. */
    private val rtmp: RtmpPusher? get() = service.field("pusher")
    private val whip: WhipClient? get() = service.field("whipClient")

    /** Counts the frames it is given and keeps the last one's size and the luma at its centre. */
    private class Frames : VideoFrameObserver {
        override val config = VideoFrameObserverConfig()
        val count = AtomicInteger()
        @Volatile var size = 0 to 0
        @Volatile var luma = 0
        override fun onFrame(frame: SellyVideoFrame) {
            size = frame.width to frame.height
            (frame.buffer as? SellyVideoFrame.I420Buffer)?.let { luma = it.dataY.get(it.strideY * (it.height / 2) + it.width / 2).toInt() and 0xff }
            count.incrementAndGet()
        }
    }

    /** A texture processor that counts the frames it processes. */
    private class Counting : VideoProcessor {
        /**
         * READ_WRITE mode puts this processor in the texture path, so the count shows whether
         * frames reach processing at all.
         */
        override val config = VideoProcessorConfig(mode = VideoProcessMode.READ_WRITE)
        val count = AtomicInteger()
        override fun processTexture(input: VideoTextureFrame, outputTextureId: Int) { count.incrementAndGet() }
    }

    private fun flowing(count: AtomicInteger): Boolean {
        val start = count.get()
        // Flowing means at least three more frames arrive within 5 seconds of the starting count.
        return TestHost.waitUntil(5_000) { count.get() >= start + 3 }
    }

    private fun stalled(count: AtomicInteger): Boolean {
        // The first 300 ms wait lets frames that were already in flight land. Only after that is
        // the baseline taken, and the count must then stay unchanged for 500 ms.
        TestHost.waitUntil(300) { false }
        val start = count.get()
        TestHost.waitUntil(500) { false }
        return count.get() == start
    }

    @Test
    fun rtmpPushByUrlPublishesWithStatsThenStops() {
        val port = rtmpListener().localPort
        // The audio bitrate of 96000 is expected on the internal GenericStream as given.
        val p = running(SellyLiveMode.RTMP, audio = SellyLiveAudioConfiguration(96_000))
        p.startLiveWithUrl("rtmp://127.0.0.1:$port/live/s1")
        assertTrue(statuses.toString(), TestHost.waitUntil { SellyLiveStatus.Publishing in statuses && stats.isNotEmpty() })
        assertEquals(96_000, rtmp!!.field<GenericStream>("rtmpCamera").audioBitrate)
        // Any Idle entries are skipped. After them, the first status the pusher reports has to be
        // Connecting.
        assertEquals(SellyLiveStatus.Connecting, statuses.first { it != SellyLiveStatus.Idle })
        p.stopLive()
        assertTrue(TestHost.waitUntil { statuses.last() == SellyLiveStatus.Stopped })
    }

    @Test
    fun refusesMismatchedOrBlankUrlAndRunningWithoutPreview() {
        val p = pusher(SellyLiveMode.RTMP)
        // startRunning throws IllegalStateException before any preview is attached.
        assertTrue(runCatching { p.startRunning(SellyLiveCameraPosition.BACK, SellyLiveVideoConfiguration()) }
            .exceptionOrNull() is IllegalStateException)
        p.attachPreview(FrameLayout(TestHost.app))
        // In RTMP mode, an http URL and a blank URL are both rejected with
        // IllegalArgumentException. An rtmps URL is accepted: the call returns without throwing,
        // and the connection it starts is never awaited.
        assertTrue(runCatching { p.startLiveWithUrl("http://127.0.0.1/whip") }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { p.startLiveWithUrl("  ") }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(null, runCatching { p.startLiveWithUrl("rtmps://127.0.0.1:1/live/s1") }.exceptionOrNull())
    }

    @Test
    fun whipPushByUrlPublishesThenStops() {
        val server = whipServer()
        val p = running(SellyLiveMode.RTC)
        p.startLiveWithUrl("${server.baseUrl}/index/api/whip?app=live&stream=s1")
        assertTrue(statuses.toString(), published())
        // The WHIP query string has to reach the server unchanged, as the only offer received.
        assertEquals("app=live&stream=s1", server.offers.single().query)
        p.stopLive()
        assertTrue(TestHost.waitUntil { statuses.last() == SellyLiveStatus.Stopped })
    }

    @Test
    fun pushByStreamIdUsesBuiltUrlOrProxy() {
        val ports = mapOf(SellyLiveMode.RTMP to rtmpListener().localPort, SellyLiveMode.RTC to whipServer().port)
        // This runs four rounds, covering direct and proxied publishing for both modes. In the
        // proxied rounds the vhost is unreachable, so publishing can only succeed if it goes
        // through the proxy port.
        for (proxy in listOf(false, true)) for (mode in SellyLiveMode.values()) {
            val port = ports.getValue(mode)
            val vhost = if (proxy) "vhost.invalid" else "127.0.0.1:$port"
            AlleRixManager.init(TestHost.app, AlleRixConfig(vhost = vhost, appName = "live"))
            LiveRuntimeConfig.proxyAddress = if (proxy) "localhost:$port" else ""
            // The token is set before startLiveWithStreamId is called, and the expected URLs below
            // carry it as token=tk.
            val p = running(mode).apply { token = "tk" }
            p.startLiveWithStreamId("s1")
            assertTrue("$mode $statuses", published())
            val expected = when {
                // For a direct push, the URL has to match what LivePushUrlBuilder builds for the
                // same protocol, vhost, app, stream and token.
                !proxy -> LivePushUrlBuilder.buildPublishUrl(if (mode == SellyLiveMode.RTMP) Protocol.RTMP else Protocol.WHIP, vhost, "live", "s1", "tk")
                mode == SellyLiveMode.RTMP -> "rtmp://127.0.0.1:$port/live/s1?token=tk&vhost=vhost.invalid"
                else -> "http://127.0.0.1:$port/index/api/whip?app=live&stream=s1&token=tk&vhost=vhost.invalid"
            }
            assertEquals(expected, urls.last())
            releaseAndRebind(p)
        }
    }

    @Test
    fun refusesBlankStreamIdOrVhost() {
        val p = pusher(SellyLiveMode.RTMP)
        AlleRixManager.init(TestHost.app, AlleRixConfig(vhost = "127.0.0.1", appName = "live"))
        // A blank stream id is reported as IllegalArgumentException. A blank vhost in the config
        // is reported as IllegalStateException instead.
        assertTrue(runCatching { p.startLiveWithStreamId(" ") }.exceptionOrNull() is IllegalArgumentException)
        AlleRixManager.init(TestHost.app, AlleRixConfig(vhost = " ", appName = "live"))
        assertTrue(runCatching { p.startLiveWithStreamId("s1") }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun cameraAndAudioControlsReachThePusher() {
        // A front-facing camera with id "1" is added, so that switchCamera has a second lens to
        // move to.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(TestHost.app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        val beauty = RecordingBeauty()
        val frames = Frames()
        val port = rtmpListener().localPort
        val p = running(SellyLiveMode.RTMP)
        p.setBeautyEngine(beauty)
        p.addVideoFrameObserver(frames)

        p.switchCamera()
        // The beauty engine is told about each camera facing change, and that is how the test
        // observes that the switch took effect.
        assertTrue(TestHost.waitUntil { beauty.facings.lastOrNull() == CameraHelper.Facing.FRONT })
        p.switchCameraPosition(SellyLiveCameraPosition.BACK)
        assertTrue(TestHost.waitUntil { beauty.facings.lastOrNull() == CameraHelper.Facing.BACK })

        p.setStreamOrientation(SellyLiveOrientation.LANDSCAPE_LEFT)
        // After switching to landscape, the GL interface has to report portrait as false.
        assertTrue(TestHost.waitUntil { !rtmp!!.getGlInterface().portrait })
        p.changeResolution(640, 360)
        // A change of resolution has to show up in the size of the frames delivered to observers.
        assertTrue(TestHost.waitUntil { frames.size == 640 to 360 })

        // setMuted is checked against the microphone source that GenericStream is actually using.
        // Each check is made right after the call, with no wait.
        val audio = rtmp!!.field<GenericStream>("rtmpCamera").getAudioSource() as MicrophoneSource
        p.setMuted(true)
        assertTrue(audio.isMuted())
        p.setMuted(false)
        assertFalse(audio.isMuted())

        p.startLiveWithUrl("rtmp://127.0.0.1:$port/live/s1")
        assertTrue(published())
        assertTrue(flowing(videoPackets))
        // Both stopCamera and setCameraEnabled(false) have to stop video packets from reaching the
        // RTMP server while the stream stays published. startCamera has to bring them back.
        p.stopCamera()
        assertTrue(stalled(videoPackets))
        p.startCamera()
        assertTrue(flowing(videoPackets))
        p.setCameraEnabled(false)
        assertTrue(stalled(videoPackets))
    }

    @Test
    fun bitmapReplacesAndRestoresTheCamera() {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val p = running(SellyLiveMode.RTMP)
        assertTrue(p.setBitmapAsVideoSource(bitmap))
        // While a bitmap is the video source, auto-framing reports VIDEO_SOURCE as the reason it
        // is unsupported. Restoring the camera has to clear that reason.
        assertEquals(SellyLiveAutoFramingUnsupportedReason.VIDEO_SOURCE, p.getAutoFramingCapability().reason)
        p.restoreCameraVideoSource()
        assertNotEquals(SellyLiveAutoFramingUnsupportedReason.VIDEO_SOURCE, p.getAutoFramingCapability().reason)
        releaseAndRebind(p)

        val frames = Frames()
        val w = running(SellyLiveMode.RTC)
        w.addVideoFrameObserver(frames)
        assertTrue(flowing(frames.count))
        val cameraLuma = frames.luma
        assertTrue(w.setBitmapAsVideoSource(bitmap))
        // The bitmap is filled with white, so its centre luma rises above 200. Restoring the
        // camera has to bring the sampled luma back to exactly the value recorded from camera
        // frames.
        assertTrue(TestHost.waitUntil { frames.luma > 200 })
        w.restoreCameraVideoSource()
        assertTrue(TestHost.waitUntil { frames.luma == cameraLuma })
    }

    @Test
    fun rtcStopCameraStopsCaptureAndStartCameraResumesIt() {
        val frames = Frames()
        val p = running(SellyLiveMode.RTC)
        p.addVideoFrameObserver(frames)
        assertTrue(flowing(frames.count))
        p.stopCamera()
        assertTrue(stalled(frames.count))
        p.startCamera()
        assertTrue(flowing(frames.count))
    }

    @Test
    fun processorAndObserversGetFramesUntilDisposed() {
        val p = running(SellyLiveMode.RTMP)
        val processor = Counting()
        val frames = Frames()
        p.setVideoProcessor(processor)
        val subscription = p.addVideoFrameObserver(frames)
        assertTrue(flowing(processor.count))
        assertTrue(flowing(frames.count))
        // Disposing the subscription stops only this observer. The processor set on the pusher
        // keeps receiving frames.
        subscription.dispose()
        assertTrue(stalled(frames.count))
        assertTrue(flowing(processor.count))
    }

    /** Records what the SDK asks of it; its processor counts the frames it is given. */
    private class RecordingBeauty : BeautyEngine {
        val processor = Counting()
        @Volatile var initialized = false
        val enabled = CopyOnWriteArrayList<Boolean>()
        val intensities = CopyOnWriteArrayList<Double>()
        val facings = CopyOnWriteArrayList<CameraHelper.Facing>()
        override fun initialize(context: Context) { initialized = true }
        override fun createProcessor(): VideoProcessor = processor
        override fun setEnabled(enabled: Boolean) { this.enabled += enabled }
        override fun setIntensity(intensity: Double) { intensities += intensity }
        override fun onCameraFacingChanged(facing: CameraHelper.Facing) { facings += facing }
        override fun onBeforeGlContextRelease() = Unit
        override fun onAfterGlContextRecreated() = Unit
        override fun onGlContextRecreated() = Unit
        override fun release() = Unit
    }

    @Test
    fun beautyEngineIsInitialisedEnabledAndJoinsThePipeline() {
        val beauty = RecordingBeauty()
        val p = running(SellyLiveMode.RTMP)
        p.setBeautyEngine(beauty)
        // This is checked with no wait, so setBeautyEngine has to call initialize before it
        // returns.
        assertTrue(beauty.initialized)
        p.setBeautyEnabled(false)
        assertEquals(false, beauty.enabled.last())
        // Turning beauty off has to take its processor out of the frame path. Turning it back on
        // has to put it back.
        assertTrue(stalled(beauty.processor.count))
        p.setBeautyEnabled(true)
        assertEquals(true, beauty.enabled.last())
        assertTrue(flowing(beauty.processor.count))
        p.setBeautyLevel(0.25f)
        // A beauty level of 0.25 has to reach the engine as an intensity of 1.5.
        assertEquals(1.5, beauty.intensities.last(), 0.0)
    }

    @Test
    fun autoFramingFollowsCameraAndProtocol() {
        val p = pusher(SellyLiveMode.RTMP)
        // Before startRunning, the capability reason is NOT_READY.
        assertEquals(SellyLiveAutoFramingUnsupportedReason.NOT_READY, p.getAutoFramingCapability().reason)
        p.release()
        val u = running(SellyLiveMode.RTMP)
        assertEquals(SellyLiveAutoFramingUnsupportedReason.CAMERA_CAPABILITY, u.getAutoFramingCapability().reason)
        assertFalse(u.setAutoFramingEnabled(true))
        releaseAndRebind(u)
        val cameras = TestHost.app.getSystemService(CameraManager::class.java)!!
        // Marks camera "0" as supporting auto-framing. The pusher built next has to report the
        // capability as supported, while the earlier one, built before this flag was set, reported
        // CAMERA_CAPABILITY.
        shadowOf(cameras.getCameraCharacteristics("0")).set(CameraCharacteristics.CONTROL_AUTOFRAMING_AVAILABLE, true)
        val r = running(SellyLiveMode.RTMP)
        assertTrue(r.getAutoFramingCapability().supported)
        assertTrue(r.setAutoFramingEnabled(true))
        assertTrue(r.isAutoFramingEnabled())
        r.stopCamera()
        // Stopping the camera makes auto-framing UNSUPPORTED and reports the change to the
        // delegate, with CAMERA_DISABLED as the reason. Disabling auto-framing still succeeds at
        // that point and leaves the state as OFF.
        assertTrue(TestHost.waitUntil { framing.lastOrNull() == SellyLiveAutoFramingState.UNSUPPORTED })
        assertEquals(SellyLiveAutoFramingState.UNSUPPORTED, r.getAutoFramingState())
        assertEquals(SellyLiveAutoFramingUnsupportedReason.CAMERA_DISABLED, r.getAutoFramingCapability().reason)
        assertTrue(r.setAutoFramingEnabled(false))
        assertEquals(SellyLiveAutoFramingState.OFF, r.getAutoFramingState())
        releaseAndRebind(r)

        val w = running(SellyLiveMode.RTC)
        // In RTC mode auto-framing is refused because of the protocol, whatever the camera
        // supports.
        assertEquals(SellyLiveAutoFramingUnsupportedReason.PROTOCOL, w.getAutoFramingCapability().reason)
        assertFalse(w.setAutoFramingEnabled(true))
        assertEquals(SellyLiveAutoFramingState.UNSUPPORTED, w.getAutoFramingState())
    }

    @Test
    fun xorKeyEnablesCipherOverRtmpAndFrameCryptoOverWhip() {
        val port = rtmpListener().localPort
        val p = running(SellyLiveMode.RTMP)
        p.setXorKey("0a1b")
        p.startLiveWithUrl("rtmp://127.0.0.1:$port/live/s1")
        assertTrue(published())
        // Over RTMP the key is installed in the global SellyStreamCipher. The hex pairs "0a" and
        // "1b" become the bytes 0x0A and 0x1B.
        assertArrayEquals(byteArrayOf(0x0A, 0x1B), SellyStreamCipher.enabledKey())
        releaseAndRebind(p)

        val server = whipServer()
        val w = running(SellyLiveMode.RTC)
        w.setXorKey("0a1b")
        w.startLiveWithUrl("${server.baseUrl}/whip")
        assertTrue(published())
        // Over WHIP, exactly two senders carry a track, and each of them has to have a
        // SellyXorFrameCrypto frame encryptor.
        val senders = whip!!.field<PeerConnection>("peerConnection").senders.filter { it.track() != null }
        assertEquals(2, senders.size)
        assertTrue(senders.all { it.frameEncryptor is SellyXorFrameCrypto })
    }

    @Test
    fun droppedRtmpConnectionReconnectsThenFails() {
        // This server accepts connections and reads them until EOF without answering anything.
        // Each accepted socket is kept, so the test can later drop a chosen connection by closing
        // it.
        val server = ServerSocket(0).also { servers += it }
        val accepted = CopyOnWriteArrayList<Socket>()
        Thread {
            runCatching {
                while (true) {
                    val socket = server.accept().also { accepted += it }
                    Thread { runCatching { socket.use { s -> while (s.getInputStream().read() >= 0) Unit } } }.start()
                }
            }
        }.start()
        val p = running(SellyLiveMode.RTMP)
        // The policy allows two recovery attempts, with a backoff of at most 1 second, so reaching
        // Failed fits in the 15 second wait below.
        p.reconnectPolicy = LiveReconnectPolicy(maxRecoveryAttempts = 2, backoffMaxDelayMs = 1_000)
        p.startLiveWithUrl("rtmp://127.0.0.1:${server.localPort}/live/s1")
        assertTrue(published() && TestHost.waitUntil { accepted.isNotEmpty() })
        // Closing the server's side of the first connection drops the push. The pusher then has to
        // report Reconnecting and publish again on a second accepted connection.
        accepted.first().close()
        assertTrue(statuses.toString(), TestHost.waitUntil { statuses.lastOrNull() == SellyLiveStatus.Reconnecting })
        assertTrue(statuses.toString(), TestHost.waitUntil { statuses.lastOrNull() == SellyLiveStatus.Publishing && accepted.size == 2 })
        // Closing both the listening socket and the live connection makes every further attempt
        // fail.
        server.close()
        accepted.last().close()
        assertTrue(statuses.toString(), TestHost.waitUntil(15_000) { statuses.lastOrNull() == SellyLiveStatus.Failed })
        // After the last Publishing status, exactly two Reconnecting statuses are expected, one
        // for each recovery attempt the policy allows.
        assertEquals(2, statuses.subList(statuses.lastIndexOf(SellyLiveStatus.Publishing), statuses.size)
            .count { it == SellyLiveStatus.Reconnecting })
    }

    @Test
    fun pauseResumeAndReleaseLeaveNothingBehind() {
        val port = rtmpListener().localPort
        val frames = Frames()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The preview container is the content view of a set-up Activity, not a bare FrameLayout.
        val p = running(SellyLiveMode.RTMP, FrameLayout(activity).also(activity::setContentView))
        p.addVideoFrameObserver(frames)
        p.onPause()
        assertTrue(stalled(frames.count))
        p.onResume()
        assertTrue(flowing(frames.count))
        p.startLiveWithUrl("rtmp://127.0.0.1:$port/live/s1")
        assertTrue(published())
        p.onPause()
        p.onResume()
        assertTrue(flowing(videoPackets))
        p.release()
        assertTrue(stalled(videoPackets))
        // After release, the service has stopped streaming RTMP. No service connection is left
        // bound, exactly one has been unbound, and no receiver for ACTION_STATUS_UPDATE is still
        // registered.
        assertFalse(service.isStreaming(Protocol.RTMP))
        val app = shadowOf(TestHost.app)
        assertTrue(app.boundServiceConnections.isEmpty())
        assertEquals(1, app.unboundServiceConnections.size)
        assertTrue(app.registeredReceivers.none { it.intentFilter.hasAction(StreamingService.ACTION_STATUS_UPDATE) })
    }

    @Test
    fun engineUsedDirectlyStreamsSwitchesProtocolAndReleases() {
        val port = rtmpListener().localPort
        val server = whipServer()
        val states = CopyOnWriteArrayList<LiveStreamingState>()
        val errors = CopyOnWriteArrayList<LiveStreamingError>()
        // This drives the LiveStreamingEngine directly through its own handler. The handler's
        // states and errors lists play the role the delegate lists play for the pusher.
        val engine = LiveStreamingEngine.create(LiveStreamingEngineConfig(TestHost.app))
        engine.setEventHandler(object : LiveStreamingEngineEventHandler {
            override fun onStateUpdate(state: LiveStreamingState, message: String?, extras: Bundle?) { states += state }
            override fun onError(error: LiveStreamingError) { errors += error }
        })
        engine.initialize(OpenGlView(TestHost.app), Protocol.RTMP)
        engine.startPreview()
        assertTrue(TestHost.waitUntil { rtmp?.isOnPreview() == true })
        engine.startStreamingWithUrl("rtmp://127.0.0.1:$port/live/s1")
        assertTrue(states.toString(), TestHost.waitUntil { states.lastOrNull() == LiveStreamingState.Publishing })
        assertTrue(engine.isStreaming())
        engine.setMirror(horizontal = true, vertical = true)
        // setMirror(true, true) is checked through the horizontal flip of the stream and the
        // vertical flip of the preview.
        assertTrue(TestHost.waitUntil { rtmp!!.getGlInterface().let { it.streamHorizontalFlip && it.previewVerticalFlip } })
        engine.stopStreaming()
        assertTrue(TestHost.waitUntil { states.lastOrNull() == LiveStreamingState.Stopped })

        // switchProtocol returns true even when the given view cannot be used for WHIP. The
        // failure arrives later, as a single InitializationFailed error. A TextureView then
        // succeeds.
        assertTrue(engine.switchProtocol(Protocol.WHIP, FrameLayout(TestHost.app)))
        assertTrue(TestHost.waitUntil { errors.singleOrNull() is LiveStreamingError.InitializationFailed })
        assertTrue(engine.switchProtocol(Protocol.WHIP, TextureView(TestHost.app)))
        assertTrue(TestHost.waitUntil { whip?.isOnPreview() == true })
        // startStreaming without arguments uses the URL from updateStreamConfig, and the server
        // sees the offer on "/whip".
        engine.updateStreamConfig(publishUrl = "${server.baseUrl}/whip")
        engine.startStreaming()
        assertTrue(states.toString(), TestHost.waitUntil { states.lastOrNull() == LiveStreamingState.Publishing })
        assertEquals("/whip", server.offers.single().path)
        engine.stopStreaming()
        assertTrue(TestHost.waitUntil { states.lastOrNull() == LiveStreamingState.Stopped })
        engine.release()
        assertTrue(shadowOf(TestHost.app).boundServiceConnections.isEmpty())
    }
}
