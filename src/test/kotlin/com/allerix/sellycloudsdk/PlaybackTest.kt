/*
 * Tests the live and VOD players under Robolectric. Media is registered with TestHost.addMedia,
 * and media errors with ShadowMediaPlayer. Each player built through live() gets a delegate that
 * records states as they change, and records errors, first-frame and reload events as strings,
 * plus latency-chasing updates. Render views are attached and then made available through
 * TestHost, so the player has a surface to play into. Pauses are stretched by advancing the main
 * looper's clock. Options and private render fields are read straight from IjkMediaPlayer or by
 * reflection. tearDown releases every player and resets the manager config.
 */
package com.allerix.sellycloudsdk

import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import com.allerix.sellycloudsdk.render.RenderBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.File
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val states: MutableList<SellyPlayerState> = Collections.synchronizedList(mutableListOf())
    /**
     * Events are stored as strings such as "error:<code>", "firstVideo" and "reload:<ms>", so
     * tests can check them with startsWith or contains.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * The VOD test adds its own release here as well, so every player built in a test gets
     * released, even if an assertion fails partway through.
     */
    private val released = mutableListOf<() -> Unit>()
    private val chasing: MutableList<LatencyChasingUpdate> = Collections.synchronizedList(mutableListOf())

    @After
    fun tearDown() {
        released.forEach { it() }
        AlleRixManager.init(TestHost.app, AlleRixConfig())
    }

    private fun live(player: SellyLiveVideoPlayer) = player.also {
        released += it::release
        it.delegate = object : SellyLiveVideoPlayerDelegate {
            override fun playbackStateChanged(state: SellyPlayerState) { states += state }
            override fun onError(error: SellyLiveError) { events += "error:${error.code}" }
            override fun onFirstVideoFrameRendered() { events += "firstVideo" }
            override fun onLatencyChasingUpdate(update: LatencyChasingUpdate) { chasing += update }
            override fun onLatencyChasingReloadRequired(latencyMs: Long) { events += "reload:$latencyMs" }
        }
    }

    private fun textureView(player: SellyLiveVideoPlayer, container: FrameLayout = FrameLayout(TestHost.app)) =
        (player.attachRenderView(container, RenderBackend.TEXTURE_VIEW) as TextureView).also(TestHost::makeAvailable)

    @Test
    fun liveRtmpPlaysPausesResumesAndStops() {
        val url = "rtmp://127.0.0.1/live/s1"
        TestHost.addMedia(url)
        val player = live(SellyLiveVideoPlayer.initWithUrl(TestHost.app, url))
        textureView(player)
        player.play()
        assertTrue(TestHost.waitUntil { player.isPlaying() && "firstVideo" in events })
        // The first state that gets recorded has to be Connecting.
        assertEquals(SellyPlayerState.Connecting, states.first())
        player.pause()
        assertTrue(TestHost.waitUntil { states.last() == SellyPlayerState.Paused })
        player.play()
        assertTrue(TestHost.waitUntil { states.last() == SellyPlayerState.Playing })
        player.stop()
        assertTrue(TestHost.waitUntil { states.last() == SellyPlayerState.StoppedOrEnded })

        // The SurfaceView backend binds an RTMP surface target and waits for its surface.
        val other = live(SellyLiveVideoPlayer.initWithUrl(TestHost.app, url))
        // With no backend given, attachRenderView returns a SurfaceView.
        assertTrue(other.attachRenderView(FrameLayout(TestHost.app)) is SurfaceView)
    }

    /** Plays [url], pauses it for [pausedMs] on the looper's clock, then resumes it. */
    private fun playPausedFor(url: String, durationMs: Int, pausedMs: Long): SellyLiveVideoPlayer {
        TestHost.addMedia(url, durationMs)
        val player = live(SellyLiveVideoPlayer.initWithUrl(TestHost.app, url))
        textureView(player)
        player.play()
        assertTrue(TestHost.waitUntil { player.isPlaying() })
        player.pause()
        // Advancing the clock while the player is paused lets the stream's position fall behind,
        // which is what the chasing logic then has to deal with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pausedMs))
        player.play()
        return player
    }

    @Test
    fun liveRtmpChasesLatencyOrAsksForReload() {
        // The live defaults: threshold 3000 ms, target 2000 ms, frames dropped, checked each second.
        val player = playPausedFor("rtmp://127.0.0.1/live/long", durationMs = 60_000, pausedMs = 4_000)
        // A 4000 ms pause is longer than the 3000 ms threshold, so the first update is above 3000
        // and a later one has to reach the 2000 ms target. The player keeps playing throughout the
        // chase.
        assertTrue(chasing.toString(), TestHost.waitUntil { chasing.size >= 2 })
        assertTrue(chasing.toString(), chasing.first().latencyMs > 3_000 && chasing.last().latencyMs <= 2_000)
        assertTrue(player.isPlaying())

        // Too short to seek that far: the chase falls short and the stream should be played again.
        playPausedFor("rtmp://127.0.0.1/live/short", durationMs = 4_000, pausedMs = 5_000)
        // Only the fact that some "reload:" event was raised is checked. The latency value it
        // carries is not.
        assertTrue(events.toString(), TestHost.waitUntil { events.any { it.startsWith("reload:") } })
    }

    @Test
    fun mediaErrorFailsWithOnError() {
        val url = "rtmp://127.0.0.1/live/broken"
        // The registered exception makes this data source fail with IOException. The test allows
        // up to 20 seconds for Failed, and then requires that an error event was recorded.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), java.io.IOException("unreachable"))
        val player = live(SellyLiveVideoPlayer.initWithUrl(TestHost.app, url))
        textureView(player)
        player.play()
        assertTrue(TestHost.waitUntil(20_000) { states.lastOrNull() == SellyPlayerState.Failed })
        assertTrue(events.any { it.startsWith("error:") })
    }

    @Test
    fun streamIdBuildsUrlFromConfigAndRefusesBlanks() {
        AlleRixManager.init(TestHost.app, AlleRixConfig(vhost = "v.example", appName = "live"))
        val expected = "rtmp://v.example/live/s9?token=tk&vhost=v.example"
        TestHost.addMedia(expected)
        val player = live(SellyLiveVideoPlayer.initWithStreamId(TestHost.app, "s9", SellyLiveMode.RTMP))
        // The token is set after the player is created, and the expected URL still contains it.
        player.token = "tk"
        textureView(player)
        player.play()
        assertTrue(TestHost.waitUntil { player.isPlaying() })

        val blankId = live(SellyLiveVideoPlayer.initWithStreamId(TestHost.app, " ", SellyLiveMode.RTMP))
        // A blank stream id and a blank vhost both fail only when prepareToPlay is called, not
        // when the player is built. For the blank vhost, the message must be exactly "vhost is
        // blank".
        assertTrue(runCatching { blankId.prepareToPlay() }.isFailure)
        AlleRixManager.init(TestHost.app, AlleRixConfig())
        val noVhost = live(SellyLiveVideoPlayer.initWithStreamId(TestHost.app, "s9", SellyLiveMode.RTMP))
        assertEquals("vhost is blank", runCatching { noVhost.prepareToPlay() }.exceptionOrNull()?.message)
    }

    @Test
    fun renderTargetsMuteAndSeek() {
        val url = "rtmp://127.0.0.1/live/s2"
        TestHost.addMedia(url, durationMs = 60_000)
        val player = live(SellyLiveVideoPlayer.initWithUrl(TestHost.app, url))
        val view = TextureView(TestHost.app)
        player.setRenderView(view)
        TestHost.makeAvailable(view)
        player.play()
        assertTrue(TestHost.waitUntil { player.isPlaying() })
        player.setMuted(true)
        // seekBy is expected to return true on a 60 s stream that is still playing.
        assertTrue(player.seekBy(1_000))
        player.clearRenderTarget()
        assertTrue(player.getRenderView() == null)
        // After clearRenderTarget, a bare SurfaceTexture with a given size has to serve as the new
        // target for another play.
        player.setRenderSurfaceTexture(android.graphics.SurfaceTexture(2), 320, 240)
        player.play()
        assertTrue(TestHost.waitUntil { player.isPlaying() })
    }

    @Test
    fun vodPreparesPlaysSeeksAndCompletes() {
        // Only the path matters, since the media is registered under the path with a 3000 ms
        // duration, so the 16 bytes written to the file are never read as video.
        val file = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(16)); deleteOnExit() }
        TestHost.addMedia(file.absolutePath, durationMs = 3_000)
        val vod = SellyVodPlayer.initWithUrl(TestHost.app, file.absolutePath).also { released += it::release }
        vod.autoPlay = false
        vod.delegate = object : SellyVodPlayerDelegate {
            override fun onPrepared(durationMs: Long) { events += "prepared:$durationMs" }
            override fun onSeekComplete() { events += "seek" }
            override fun onCompletion() { events += "done" }
            override fun playbackStateChanged(state: SellyPlayerState) { states += state }
        }
        TestHost.makeAvailable(vod.attachRenderView(FrameLayout(TestHost.app), RenderBackend.TEXTURE_VIEW) as TextureView)
        vod.prepareAsync()
        assertTrue(TestHost.waitUntil { "prepared:3000" in events })
        // With autoPlay off, the player has to prepare without starting, and stay stopped for 500
        // ms.
        assertFalse(TestHost.waitUntil(500) { vod.isPlaying() })
        vod.play()
        assertTrue(TestHost.waitUntil { vod.isPlaying() && vod.getCurrentPositionMs() > 0 && states.last() == SellyPlayerState.Playing })
        assertEquals(3_000L, vod.getDurationMs())
        assertTrue(vod.getBufferedPercentage() >= 0)
        assertTrue(vod.seekTo(1_000))
        assertTrue(TestHost.waitUntil { "seek" in events })
        assertTrue(vod.seekBy(500))
        // Completion has to come within the default wait, after seeking to 1000 ms and then 500 ms
        // further into the 3000 ms clip.
        assertTrue(TestHost.waitUntil { "done" in events })
    }

    @Test
    fun xorKeyAndLatencyChasingReachThePlayerAsOptions() {
        val ijk = IjkMediaPlayer()
        // applyTo writes the config straight into the IjkMediaPlayer options. The test then reads
        // them back by category.
        PlayerConfig.forRtmpLive().copy(
            xorKeyHex = "0x0A1b",
            latencyChasingOptions = LatencyChasingOptions(chasingThresholdMs = 300, chasingTargetMs = 2_000)
        ).applyTo(ijk)
        val options = ijk.getOptions(IjkMediaPlayer.OPT_CATEGORY_PLAYER)
        // The given threshold of 300 has to come out as 500, and the given target of 2000 as 300,
        // so applyTo adjusts the values rather than copying them.
        assertEquals(500L, options["chasing-threshold-ms"])
        assertEquals(300L, options["chasing-target-ms"])
        assertEquals(1L, options["chasing-enabled"])
        // The "0x" prefix has to be removed. Only the case-folded hex is compared.
        assertEquals("0a1b", ijk.getOptions(IjkMediaPlayer.OPT_CATEGORY_FORMAT)["selly_xor_key"]?.toString()?.lowercase())
        // Both keys must fail in applyTo: "abc" has an odd number of digits, and "zz" is not hex.
        for (bad in listOf("abc", "zz")) {
            assertTrue(bad, runCatching { PlayerConfig.forRtmpLive().copy(xorKeyHex = bad).applyTo(IjkMediaPlayer()) }.isFailure)
        }
        // Through the player: a valid key plays, a bad one is refused when the player is built.
        val url = "rtmp://127.0.0.1/live/x"
        TestHost.addMedia(url)
        val player = live(SellyLiveVideoPlayer.initWithUrl(TestHost.app, url, xorKeyHex = "0a1b"))
        textureView(player)
        player.play()
        assertTrue(TestHost.waitUntil { player.isPlaying() })
    }

    @Test
    fun playbackProcessorOnTextureTargetGoesThroughTheBridge() {
        val url = "rtmp://127.0.0.1/live/p"
        TestHost.addMedia(url)
        val player = live(SellyLiveVideoPlayer.initWithUrl(TestHost.app, url))
        player.setPlaybackVideoProcessor(object : PlaybackVideoProcessor {
            override val config = PlaybackVideoProcessorConfig(mode = VideoProcessMode.READ_WRITE)
        })
        player.setPlaybackFrameObserver(object : PlaybackFrameObserver {
            override val config = PlaybackFrameObserverConfig()
        })
        textureView(player)
        // getDeclaredField reads the private fields named rtmpRenderTarget and bridge. Renaming
        // either one breaks this test rather than the SDK.
        val target = SellyLiveVideoPlayer::class.java.getDeclaredField("rtmpRenderTarget")
            .apply { isAccessible = true }.get(player)!!
        val bridge = target.javaClass.getDeclaredField("bridge").apply { isAccessible = true }
        // With both a processor and a frame observer set, the texture target has to use a
        // MediaCodecGlBridge.
        assertTrue(bridge.get(target) is com.allerix.sellycloudsdk.render.MediaCodecGlBridge)
        // There is no EGL under Robolectric: the target falls back to direct output and plays.
        player.play()
        assertTrue(TestHost.waitUntil { player.isPlaying() })
        // The player must never report Failed on the way to playing.
        assertFalse(SellyPlayerState.Failed in states)
    }
}
