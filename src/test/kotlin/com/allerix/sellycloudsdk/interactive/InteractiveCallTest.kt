/*
 * Runs InteractiveRtcEngine calls end to end under Robolectric against a local signaling server,
 * plus a WHIP/WHEP server for group calls. startSignaling adds cameras, starts the server and
 * points every engine at it through the global LiveRuntimeConfig.proxyAddress. user builds an
 * engine with an Events log and two Target sinks, join waits until the engine is connected and
 * drawing locally, and oneToOne puts alice and bob into one call until both see remote video.
 * Assertions poll with waitUntil, reading the Events log, Target counters, what the server
 * received, and private fields read by reflection. tearDown destroys every engine made through
 * engine() and stops every server.
 */
package com.allerix.sellycloudsdk.interactive

import android.content.Intent
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.media.AudioManager
import com.allerix.sellycloudsdk.LiveRuntimeConfig
import com.allerix.sellycloudsdk.SellyVideoFrame
import com.allerix.sellycloudsdk.TestHost
import com.allerix.sellycloudsdk.TestHost.waitUntil
import com.allerix.sellycloudsdk.VideoFrameObserver
import com.allerix.sellycloudsdk.VideoFrameObserverConfig
import com.allerix.sellycloudsdk.VideoProcessFormat
import com.allerix.sellycloudsdk.VideoProcessMode
import com.allerix.sellycloudsdk.VideoProcessor
import com.allerix.sellycloudsdk.VideoProcessorConfig
import com.allerix.sellycloudsdk.VideoStage
import com.allerix.sellycloudsdk.render.RtcRenderTarget
import com.allerix.sellycloudsdk.stubs.server.SignalingServer
import com.allerix.sellycloudsdk.stubs.server.WhipWhepServer
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

@RunWith(RobolectricTestRunner::class)
class InteractiveCallTest {

    /** A render target that records what reaches it. */
    class Target(override val targetId: String) : RtcRenderTarget {
        /**
         * Volatile because the sink writes these on the thread that delivers frames while the test
         * thread reads them.
         */
        val frames = AtomicInteger()
        @Volatile var size = ""
        @Volatile var luma = -1
        @Volatile var mirror: Boolean? = null
        override val videoSink = VideoSink { frame ->
            val i420 = frame.buffer.toI420()
            // First Y byte as an unsigned value: a byte of -56 gives -56 and 0xff = 200.
            luma = i420.dataY.get(0).toInt() and 0xff
            // Releases the I420 copy; the size is then taken from the original buffer.
            i420.release()
            size = "${frame.buffer.width}x${frame.buffer.height}"
            frames.incrementAndGet()
        }
        /**
         * The render calls are no-ops; only setMirror, below, records anything.
         */
        override fun init(eglContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents?) = Unit
        override fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit
        override fun setScalingType(a: RendererCommon.ScalingType, b: RendererCommon.ScalingType) = Unit
        override fun setEnableHardwareScaler(enabled: Boolean) = Unit
        override fun setMirror(mirror: Boolean) { this.mirror = mirror }
        override fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float) = Unit
        override fun removeFrameListener(listener: EglRenderer.FrameListener) = Unit
        override fun pauseVideo() = Unit
        override fun disableFpsReduction() = Unit
        override fun release() = Unit

        /** True when frames still arrive over [ms]. */
        fun flowing(ms: Long = 600): Boolean {
            waitUntil(100) { false } // a frame already on its way may still land
            val before = frames.get()
            // The condition is never true, so this waits the full span; any frame counted
            // meanwhile makes the result true, while 40 frames before and 40 after gives false.
            waitUntil(ms) { false }
            return frames.get() > before
        }
    }

    class Events : InteractiveRtcEngineEventHandler {
        val log = CopyOnWriteArrayList<String>()
        val local = CopyOnWriteArrayList<InteractiveStreamStats>()
        val remote = CopyOnWriteArrayList<InteractiveStreamStats>()
        /**
         * Lets tests write "entry" in events; it matches a whole log entry, not a substring.
         */
        operator fun contains(s: String) = s in log
        /**
         * Each callback is logged in a fixed form, such as "userLeave alice 0", which the tests
         * match exactly.
         */
        override fun onJoinChannelSuccess(channel: String, uid: String, elapsed: Int) { log += "join $channel $uid" }
        override fun onUserJoined(userId: String, elapsed: Int) { log += "userJoined $userId" }
        override fun onUserLeave(userId: String, reason: Int) { log += "userLeave $userId $reason" }
        override fun onConnectionStateChanged(state: InteractiveConnectionState, reason: Int, userId: String?) { log += "state $state" }
        override fun onError(code: String, message: String) { log += "error $code $message" }
        override fun onRemoteVideoEnabled(enabled: Boolean, userId: String?) { log += "video $enabled $userId" }
        override fun onRemoteAudioEnabled(enabled: Boolean, userId: String?) { log += "audio $enabled $userId" }
        override fun onStreamStateChanged(userId: String, state: RemoteState, code: Int, message: String?) { log += "stream $userId $state" }
        override fun onMessageReceived(message: String, userId: String) { log += "msg $message $userId" }
        override fun onTokenWillExpire(token: String?, expiresAt: Long) { log += "willExpire $token $expiresAt" }
        override fun onLeaveChannel(durationSeconds: Int) { log += "leaveChannel" }
        override fun onLocalVideoStats(stats: InteractiveStreamStats) { local += stats }
        override fun onRemoteVideoStats(stats: InteractiveStreamStats) { remote += stats }
    }

    /**
     * One participant: its engine, its callback log, and the targets for its own and its peer's
     * video.
     */
    class User(val id: String, val engine: InteractiveRtcEngine, val events: Events, val local: Target, val remote: Target)

    private val server = SignalingServer()
    private var whip: WhipWhepServer? = null
    private var group: SignalingServer? = null
    /**
     * Every engine made through engine(), so tearDown destroys each one even when a test fails
     * early.
     */
    private val engines = mutableListOf<InteractiveRtcEngine>()

    @After
    fun tearDown() {
        engines.forEach { it.destroy() }
        server.stop()
        group?.stop()
        whip?.stop()
        // proxyAddress is global and set by startSignaling; resetting it keeps one test's server
        // address out of the next test.
        LiveRuntimeConfig.proxyAddress = ""
    }

    private fun engine(type: CallType = CallType.ONE_TO_ONE) =
        InteractiveRtcEngine.create(InteractiveRtcEngineConfig(TestHost.app, "app1", type)).also { engines += it }

    /** An engine with a local target, and a remote target for [peer]. */
    private fun user(id: String, peer: String, type: CallType = CallType.ONE_TO_ONE): User {
        val events = Events()
        val local = Target("local-$id")
        val remote = Target("remote-$id")
        val e = engine(type)
        e.setEventHandler(events)
        // The local canvas is bound to the user's own id and the remote one to the peer's id, so
        // each Target receives one side's video.
        e.setupLocalVideo(InteractiveVideoCanvas(local, id))
        e.setupRemoteVideo(InteractiveVideoCanvas(remote, peer))
        return User(id, e, events, local, remote)
    }

    private fun startSignaling(s: SignalingServer = server, port: Int = 0) {
        // Front and back cameras, so switchCamera has a camera to switch to.
        TestHost.grantAndAddCameras(LENS_FACING_FRONT, LENS_FACING_BACK)
        // The engines reach the signaling server through this address, using the port that start
        // returns.
        LiveRuntimeConfig.proxyAddress = "127.0.0.1:${s.start(port)}"
    }

    /** A free port: a server started on the port it is given can bind it again after stop(). */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun join(u: User, callId: String, type: CallType = CallType.ONE_TO_ONE, secret: String? = null) {
        u.engine.joinChannel("tok-${u.id}", callId, u.id, InteractiveChannelMediaOptions(type), tokenSecret = secret)
        // A join counts as done once Connected is logged and the local target has drawn a frame,
        // within 20 s.
        assertTrue(u.events.log.toString(), waitUntil(20_000) { "state Connected" in u.events && u.local.frames.get() > 0 })
    }

    /** alice and bob in one one-to-one call, remote video flowing both ways. */
    private fun oneToOne(): Pair<User, User> {
        startSignaling()
        val a = user("alice", "bob")
        val b = user("bob", "alice")
        join(a, "call1")
        join(b, "call1")
        // Both logs form the message, so a timeout shows which side stalled.
        assertTrue(a.events.log.toString() + b.events.log, waitUntil {
            "userJoined bob" in a.events && "userJoined alice" in b.events &&
                a.remote.frames.get() > 0 && b.remote.frames.get() > 0
        })
        return a to b
    }

    /**
     * A set of Thread objects, so a later call minus an earlier one gives exactly the threads
     * started in between.
     */
    private fun pcThreads() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name == "InteractiveCall-PC" }.toSet()

    /**
     * Messages of one type that the server received with the given user in their from field.
     */
    private fun sentBy(type: String, user: String) = server.received.ofType(type).filter { it.optString("from") == user }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

    @Test
    fun joinAndLeave() {
        val early = engine()
        // Unlike lost below, this engine has no event handler or canvases set, and joining it
        // throws at once.
        assertThrows(IllegalStateException::class.java) {
            early.joinChannel("t", "c0", "x", InteractiveChannelMediaOptions())
        }
        val lost = user("x", "y")
        // With the canvases set but no proxy address, the join does not throw; the failure comes
        // later as a signaling_unavailable error event.
        lost.engine.joinChannel("t", "c0", "x", InteractiveChannelMediaOptions()) // no proxy address: no server
        assertTrue(waitUntil { lost.events.log.any { it.startsWith("error signaling_unavailable") } })

        val threadsBefore = pcThreads()
        val (a, b) = oneToOne()
        assertTrue("join call1 alice" in a.events && "join call1 bob" in b.events)
        assertTrue("video true bob" in a.events && "video true alice" in b.events)
        val callThreads = pcThreads() - threadsBefore
        // Threads from before the call are subtracted, leaving one peer-connection thread per
        // engine.
        assertEquals(2, callThreads.size)

        a.engine.leaveChannel()
        assertTrue(waitUntil { "userLeave alice 0" in b.events && "leaveChannel" in a.events })
        // Leaving tells the server why, and the server keeps only bob in call1.
        assertEquals("client_leave", sentBy("LEAVE", "alice").single().getJSONObject("payload").getString("reason"))
        assertEquals(listOf("bob"), server.members("app1", "call1"))
        // Leaving and destroying release each call's peer-connection thread.
        assertTrue(waitUntil { callThreads.count { it.isAlive } == 1 })
        b.engine.destroy()
        assertTrue(waitUntil { callThreads.none { it.isAlive } })
    }

    @Test
    fun messages() {
        val (a, b) = oneToOne()
        val acks = CopyOnWriteArrayList<Any>()
        // The callback gets null on success, logged as ok, or the error otherwise.
        a.engine.sendMessage("hello", "bob") { acks += it ?: "ok" }
        assertTrue(waitUntil { "msg hello alice" in b.events && acks == listOf<Any>("ok") })
        a.engine.sendMessage("  ", "bob") { acks += it ?: "ok" }
        // Checked with no wait: a blank message is rejected at once with IllegalArgumentException,
        // and the count below shows it never reached the server.
        assertTrue(acks.last() is IllegalArgumentException)
        assertEquals(1, sentBy("MESSAGE", "alice").size)
    }

    @Test
    fun localTogglesReachThePeerAndRemoteMutesStayLocal() {
        val (a, b) = oneToOne()
        a.engine.enableLocalVideo(false)
        a.engine.enableLocalAudio(false)
        // alice's local switches reach bob as remote-disabled events naming her.
        assertTrue(waitUntil { "video false alice" in b.events && "audio false alice" in b.events })

        fun bobHearsAlice(): Boolean {
            // Reads callClient.peers[alice].remoteAudioTrack from bob's engine and returns whether
            // that track is enabled.
            val client = b.engine.field<Any>("callClient")
            val holder = client.field<Map<String, Any>>("peers").getValue("alice")
            return holder.field<org.webrtc.AudioTrack>("remoteAudioTrack").enabled()
        }
        // Baseline count of bob's CONTROL messages, compared at the end.
        val controlsBefore = sentBy("CONTROL", "bob").size
        b.engine.muteRemoteVideoStream("alice", true)
        b.engine.muteRemoteAudioStream("alice", true)
        // flowing is false when no frame reaches the target within its 600 ms window.
        assertFalse(b.remote.flowing())
        assertFalse(bobHearsAlice())
        b.engine.muteRemoteVideoStream("alice", false)
        b.engine.muteRemoteAudioStream("alice", false)
        assertTrue(b.remote.flowing())
        assertTrue(bobHearsAlice())
        b.engine.muteAllRemoteVideoStreams(true)
        b.engine.muteAllRemoteAudioStreams(true)
        assertFalse(b.remote.flowing())
        assertFalse(bobHearsAlice())
        b.engine.muteAllRemoteVideoStreams(false)
        b.engine.muteAllRemoteAudioStreams(false)
        assertTrue(b.remote.flowing())
        assertTrue(bobHearsAlice())
        // Only bob's receiving side changed: nothing went to alice.
        assertEquals(controlsBefore, sentBy("CONTROL", "bob").size)
        // No event in alice's log reports bob's video or audio as disabled, and bob's video still
        // reaches her.
        assertFalse(a.events.log.any { it.endsWith("false bob") })
        assertTrue(a.remote.flowing())
    }

    @Test
    fun tokens() {
        startSignaling()
        val a = user("alice", "bob")
        val b = user("bob", "alice")
        val secret = "s3cret"
        join(a, "t1", secret = secret)
        join(b, "t2")

        // renewToken sends an AUTH with the new token, and the test then waits for the server's
        // AUTH_OK.
        a.engine.renewToken("tok-renewed", 4_000_000_000L)
        assertTrue(server.received.await("AUTH", 1))
        assertEquals("tok-renewed", sentBy("AUTH", "alice").single().getJSONObject("payload").getString("token"))
        assertTrue(server.sent.await("AUTH_OK", 1))

        // With a secret the client answers TOKEN_WILL_EXPIRE with a token it generates.
        server.sendTokenWillExpire("alice", 30, 1_900_000_000L)
        assertTrue(server.received.await("AUTH", 2))
        val token = sentBy("AUTH", "alice")[1].getJSONObject("payload").getString("token")
        // The token is &-joined key=value pairs, so a pair such as userid=alice becomes the map
        // entry userid to alice.
        val fields = token.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals(listOf("app1", "alice", "t1"), listOf(fields["appid"], fields["userid"], fields["callid"]))
        val signTime = fields.getValue("signtime").toLong()
        val exprTime = fields.getValue("exprtime").toLong()
        // The generated token is valid for 600 s from its sign time.
        assertEquals(600L, exprTime - signTime)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        // Expected sign: HMAC-SHA256 keyed with the secret over appid, userid, callid, signtime
        // and exprtime joined without separators, as lowercase hex; %02x on a byte of -1 gives ff.
        val sign = mac.doFinal("app1alicet1$signTime$exprTime".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sign, fields["sign"])
        assertTrue(waitUntil { a.events.log.any { it.startsWith("willExpire") } })

        // Without one the app is told, and nothing is sent.
        server.sendTokenWillExpire("bob", 30, 1_900_000_000L)
        // bob has no secret, so the event carries his current token and the server's expiry, and
        // he sends no AUTH.
        assertTrue(waitUntil { "willExpire tok-bob 1900000000" in b.events })
        assertTrue(sentBy("AUTH", "bob").isEmpty())

        // A fatal error ends the call.
        server.sendError("alice", "token_expired", "expired")
        // One error ends alice's call: Failed, a call_failed error quoting code and message, then
        // leaveChannel.
        assertTrue(a.events.log.toString(), waitUntil {
            "state Failed" in a.events && "error call_failed token_expired: expired" in a.events && "leaveChannel" in a.events
        })
        assertTrue(waitUntil { server.members("app1", "t1").isEmpty() })
        // bob is in another call (t2), so his last state stays Connected.
        assertTrue("state Connected" == b.events.log.last { it.startsWith("state") })
    }

    @Test
    fun encoderCameraAudioRouteAndRoleReachTheClient() {
        startSignaling()
        val a = user("alice", "bob")
        join(a, "c5")
        val audio = TestHost.app.getSystemService(AudioManager::class.java)!!
        // Defaults seen at join: 640x480 frames, mirroring on for the front camera, and the
        // speakerphone on.
        assertTrue(waitUntil { a.local.size == "640x480" && a.local.mirror == true })
        assertTrue(audio.isSpeakerphoneOn)

        a.engine.switchCamera() // front to back: the AUTO mirror turns off
        assertTrue(waitUntil { a.local.mirror == false })

        a.engine.setVideoEncoderConfiguration(
            InteractiveVideoEncoderConfig(width = 320, height = 240, fps = 10, mirrorMode = InteractiveVideoEncoderConfig.MirrorMode.ENABLED)
        )
        // MirrorMode.ENABLED mirrors even with the back camera, and the new size reaches the local
        // target.
        assertTrue(waitUntil { a.local.size == "320x240" && a.local.mirror == true })

        a.engine.setDefaultAudioRoutetoSpeakerphone(false)
        assertFalse(audio.isSpeakerphoneOn)
        // Turning the speaker off keeps the audio mode at MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        // setClientRole only stores the role; nothing is sent.
        val sent = server.received.types().filter { it != "PING" }
        a.engine.setClientRole(InteractiveRtcEngine.ClientRole.AUDIENCE)
        assertEquals(InteractiveRtcEngine.ClientRole.AUDIENCE, a.engine.field<Int>("clientRole"))
        assertEquals(sent, server.received.types().filter { it != "PING" })
    }

    @Test
    fun screenShareStartsAndStops() {
        startSignaling()
        val a = user("alice", "bob")
        join(a, "c6")
        // -1 is the value of Activity.RESULT_OK; the local target switches to the share size.
        assertTrue(a.engine.startScreenShare(-1, Intent(), 320, 240, 10))
        assertTrue(a.engine.isScreenSharing())
        assertTrue(waitUntil { a.local.size == "320x240" })
        assertTrue(a.engine.stopScreenShare())
        assertFalse(a.engine.isScreenSharing())
        // Stopping the share returns the local target to camera frames at 640x480.
        assertTrue(waitUntil { a.local.size == "640x480" })
    }

    @Test
    fun frameHooksGetFramesUntilRemoved() {
        val (a, b) = oneToOne()
        val processed = AtomicInteger()
        val captured = CopyOnWriteArrayList<Int>()
        val rendered = CopyOnWriteArrayList<String?>()
        val processor = object : VideoProcessor {
            override val config = VideoProcessorConfig(VideoProcessFormat.I420, VideoProcessMode.READ_WRITE)
            override fun processCpu(frame: SellyVideoFrame): SellyVideoFrame {
                processed.incrementAndGet()
                val out = SellyVideoFrame.allocateI420Buffer(frame.width, frame.height)
                // Fills the whole Y plane of a new buffer with 200, so any frame that passed
                // through the processor starts with luma 200; rotation and timestamp are kept from
                // the input.
                out.dataY.let { y -> while (y.hasRemaining()) y.put(200.toByte()) }
                return SellyVideoFrame(out, frame.rotation, frame.timestampNs)
            }
        }
        val captureObserver = object : VideoFrameObserver {
            override val config = VideoFrameObserverConfig()
            override fun onFrame(frame: SellyVideoFrame) {
                // Records the first Y byte of each captured frame as a value from 0 to 255.
                captured += ((frame.buffer as SellyVideoFrame.I420Buffer).dataY.get(0).toInt() and 0xff)
            }
        }
        val renderObserver = object : VideoFrameObserver {
            override val config = VideoFrameObserverConfig(stage = VideoStage.RENDER_PRE_DISPLAY)
            // sourceId tells which user a rendered frame came from.
            override fun onFrame(frame: SellyVideoFrame) { rendered += frame.sourceId }
        }
        a.engine.setCaptureVideoProcessor(processor)
        val capture = a.engine.addCaptureVideoFrameObserver(captureObserver)
        val render = b.engine.addRenderVideoFrameObserver(renderObserver)
        // The processor's output is what the observer sees and what the track carries.
        assertTrue(waitUntil { processed.get() > 2 && captured.size > 2 && rendered.size > 2 && a.local.luma == 200 })
        // Every captured frame shows 200, so the observer sees the processor's output.
        assertEquals(setOf(200), captured.toSet())
        // bob's render observer sees only alice's video.
        assertEquals(setOf("alice"), rendered.toSet())

        capture.dispose()
        render.dispose()
        a.engine.setCaptureVideoProcessor(null)
        // A pause so frames already in the pipeline land before the counts are taken.
        waitUntil(300) { false }
        val counts = listOf(processed.get(), captured.size, rendered.size)
        // With the processor removed, the local target's first luma byte must reach 16, no longer
        // 200.
        assertTrue(waitUntil { a.local.luma == 16 })
        assertTrue(a.local.flowing() && b.remote.flowing())
        // Frames still flow, yet no hook's count moved, so each hook was removed.
        assertEquals(counts, listOf(processed.get(), captured.size, rendered.size))
    }

    @Test
    fun statsReachTheApp() {
        val (a, _) = oneToOne()
        // Allows 8 s for a local report and a report about bob, each with a nonzero video bitrate.
        assertTrue(waitUntil(8_000) {
            a.events.local.any { it.videoBitrate > 0 } && a.events.remote.any { it.userId == "bob" && it.videoBitrate > 0 }
        })
        val remote = a.events.remote.last { it.userId == "bob" }
        assertEquals(640 to 480, remote.width to remote.height)
        assertEquals(null, remote.frameDecodeFailures) // frames decode, none is counted as failed
        assertTrue((remote.frameRate ?: 0.0) > 0)
        // Local stats carry the local user's id.
        assertEquals("alice", a.events.local.last().userId)
    }

    @Test
    fun groupCallPublishesWithWhipAndPlaysWithWhep() {
        val media = WhipWhepServer().also { whip = it; it.start() }
        // Signaling is given the media server's base URL; whip and group hold the servers so
        // tearDown stops them.
        val signaling = SignalingServer(whipBaseUrl = media.baseUrl, http = media).also { group = it }
        startSignaling(signaling)
        val a = user("alice", "bob", CallType.GROUP)
        val b = user("bob", "alice", CallType.GROUP)
        join(a, "g1", CallType.GROUP)
        join(b, "g1", CallType.GROUP)
        assertTrue(a.events.log.toString() + b.events.log, waitUntil {
            "userJoined bob" in a.events && "userJoined alice" in b.events &&
                a.remote.frames.get() > 0 && b.remote.frames.get() > 0 &&
                "stream alice CONNECTED" in a.events && "stream bob CONNECTED" in a.events
        })
        // Each post as path?query; a request without a query gives the text null, so
        // /live/g1_alice?null is a WHIP post with no query string.
        val posts = media.offers.map { it.path + "?" + it.query }
        // WHIP to the publishUrl from JOIN_OK; WHEP to the other's stream through the proxy address.
        assertTrue(posts.toString(), posts.containsAll(listOf("/live/g1_alice?null", "/live/g1_bob?null",
            "/index/api/whep?app=live&stream=g1_bob", "/index/api/whep?app=live&stream=g1_alice")))
        // Four posts in all, one WHIP and one WHEP per user, and no offer goes over signaling.
        assertEquals(4, posts.size)
        assertTrue(signaling.received.ofType("OFFER").isEmpty())

        a.engine.leaveChannel()
        assertTrue(waitUntil { "userLeave alice 0" in b.events && "leaveChannel" in a.events })
        // After alice leaves, bob's stream from her is reported LOST and his remote target gets no
        // frames.
        assertTrue(waitUntil { "stream alice LOST" in b.events })
        assertFalse(b.remote.flowing())
    }

    @Test
    fun signalingReconnectsAfterTheServerDropsTheSocket() {
        // The failure below expects a 3000 ms reconnect deadline, matching this setting of 3 s.
        server.idleTimeoutSeconds = 3
        // A fixed free port, so another socket can bind the same port after the server stops.
        startSignaling(port = freePort())
        val a = user("alice", "bob")
        join(a, "c10")
        // The server closes alice's socket; exactly one member was dropped.
        assertEquals(1, server.dropMember("alice"))
        assertTrue(waitUntil { "state Reconnecting" in a.events })
        assertTrue(waitUntil(10_000) { server.received.count("JOIN") == 2 })
        // The second JOIN is flagged as a reconnect, and its handshake carries the same bearer
        // token.
        assertEquals(1, sentBy("JOIN", "alice")[1].getJSONObject("payload").getInt("reconnect"))
        assertEquals(2, server.handshakes.size)
        assertEquals("Bearer tok-alice", server.handshakes[1].second)
        assertTrue(waitUntil { a.events.log.last { it.startsWith("state") } == "state Connected" })
        assertEquals(listOf("alice"), server.members("app1", "c10"))

        // The server goes, and its port closes each attempt 2 s after taking it: the first attempt
        // starts before the 3 s deadline and fails after it, and the next one gives up.
        val port = server.port
        server.stop()
        // reuseAddress lets the bind succeed on the port the stopped server just released.
        val slow = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)) }
        thread(isDaemon = true) {
            // Accepts each connection and closes it 2 s later on its own thread; once slow is
            // closed, accept throws, runCatching swallows it, and the loop ends.
            while (!slow.isClosed) runCatching { slow.accept().let { s -> thread(isDaemon = true) { Thread.sleep(2_000); s.close() } } }
        }
        try {
            assertTrue(a.events.log.toString(), waitUntil(15_000) { "state Failed" in a.events })
            assertTrue(a.events.log.any { it.startsWith("error call_failed Reconnect timeout after 3000 ms") })
        } finally {
            // Closed in finally so the port is freed even when an assertion fails.
            slow.close()
        }
    }

    @Test
    fun signalingClientConnectsAgainAfterGivingUp() {
        // A 1 s setting, so the reconnect deadline passes soon after the server stops.
        server.idleTimeoutSeconds = 1
        val port = server.start(freePort())
        val log = CopyOnWriteArrayList<String>()
        // A dynamic proxy implements every Listener method by logging its name and first argument
        // and returning null.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InteractiveSignalingClient.Listener::class.java)) { _, m, args ->
            log += "${m.name} ${args?.firstOrNull()}"; null
        } as InteractiveSignalingClient.Listener
        val client = InteractiveSignalingClient(InteractiveCallConfig(server.url, "app1", "c11", "carol", authToken = "t"), listener)
        // Counts onJoinOk calls, so joined(2) proves the second connect joined again.
        fun joined(n: Int) = waitUntil { log.count { it.startsWith("onJoinOk") } == n }
        client.connect()
        assertTrue(joined(1))
        // The reconnect deadline passes with the server gone; connect() then tries again.
        server.stop()
        assertTrue(log.toString(), waitUntil { log.any { it.startsWith("onSocketError Reconnect timeout") } })
        // Restarted on the same port so the client's address still works.
        server.start(port)
        client.connect()
        assertTrue(log.toString(), joined(2))
        // This client is not an engine, so tearDown would not close it.
        client.disconnect()
    }
}
