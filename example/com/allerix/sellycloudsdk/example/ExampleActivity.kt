/*
 * Splits the screen into two equal halves, gives the top one to an RTC pusher on the back camera
 * and the bottom one to a player, and starts both from URLs passed as intent extras. Each delegate
 * stores the latest reported state in a property that only the activity writes and that a host can
 * poll, as ExampleRunner does.
 */
package com.allerix.sellycloudsdk.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.allerix.sellycloudsdk.SellyLiveCameraPosition
import com.allerix.sellycloudsdk.SellyLiveMode
import com.allerix.sellycloudsdk.SellyLiveStatus
import com.allerix.sellycloudsdk.SellyLiveVideoConfiguration
import com.allerix.sellycloudsdk.SellyLiveVideoPlayer
import com.allerix.sellycloudsdk.SellyLiveVideoPlayerDelegate
import com.allerix.sellycloudsdk.SellyLiveVideoPusher
import com.allerix.sellycloudsdk.SellyLiveVideoPusherDelegate
import com.allerix.sellycloudsdk.SellyPlayerState

/** Pushes the camera to the URL it is started with and plays the same stream below the preview. */
class ExampleActivity : Activity() {
    /**
     * Null until the pusher's delegate reports a status; afterwards it holds only the most recent
     * one.
     */
    var pusherStatus: SellyLiveStatus? = null
        private set
    var playerState: SellyPlayerState? = null
        private set
    private lateinit var pusher: SellyLiveVideoPusher
    private lateinit var player: SellyLiveVideoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which is still passed on to the pusher and the
        // player.
        val pushUrl = intent.getStringExtra(EXTRA_PUSH_URL).orEmpty()
        val playUrl = intent.getStringExtra(EXTRA_PLAY_URL).orEmpty()
        val previewContainer = FrameLayout(this)
        val playerContainer = FrameLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 on both children gives the preview and the player equal
            // shares of the height.
            addView(previewContainer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(playerContainer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        pusher = SellyLiveVideoPusher.initWithLiveMode(this, SellyLiveMode.RTC)
        // Assigned before the start calls below so that any status they report reaches
        // pusherStatus.
        pusher.delegate = object : SellyLiveVideoPusherDelegate {
            override fun liveStatusDidChanged(status: SellyLiveStatus) {
                pusherStatus = status
            }
        }
        pusher.attachPreview(previewContainer)
        pusher.startRunning(SellyLiveCameraPosition.BACK, SellyLiveVideoConfiguration())
        pusher.startLiveWithUrl(pushUrl)

        player = SellyLiveVideoPlayer.initWithUrl(this, playUrl)
        player.delegate = object : SellyLiveVideoPlayerDelegate {
            override fun playbackStateChanged(state: SellyPlayerState) {
                playerState = state
            }
        }
        player.attachRenderView(playerContainer)
        player.play()
    }

    override fun onDestroy() {
        // Uses both lateinit fields, so this relies on onCreate having assigned them; reading an
        // unset lateinit field throws.
        player.release()
        pusher.stopLive()
        pusher.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PUSH_URL = "push_url"
        const val EXTRA_PLAY_URL = "play_url"
    }
}
