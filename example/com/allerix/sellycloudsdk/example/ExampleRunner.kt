/*
 * Drives ExampleActivity end to end in a Robolectric test. A local WHIP/WHEP stub server supplies
 * both URLs, and the shadowed app gets camera and audio permissions, one back-facing camera and a
 * bound StreamingService before the activity is built. The test then advances time for ten
 * seconds, prints the pusher and player states each second, and destroys the activity before it
 * stops the server.
 */
package com.allerix.sellycloudsdk.example

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.allerix.sellycloudsdk.internal.StreamingService
import com.allerix.sellycloudsdk.stubs.server.WhipWhepServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration

/** Plays the host's part for [ExampleActivity] under Robolectric and prints what it does. */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        val server = WhipWhepServer()
        val port = server.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        // Any bindService call for StreamingService is answered with the binder of a service
        // instance that Robolectric sets up here.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, StreamingService::class.java),
            Robolectric.setupService(StreamingService::class.java).onBind(null)
        )
        val intent = Intent(app, ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_PUSH_URL, "http://127.0.0.1:$port/index/api/whip?app=live&stream=s1")
            .putExtra(ExampleActivity.EXTRA_PLAY_URL, "http://127.0.0.1:$port/live/s1")
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        repeat(10) { second ->
            repeat(50) {
                // Each step moves the main looper's clock 20 ms and runs the tasks now due, while
                // the sleep gives real threads and sockets matching wall time; 50 steps make one
                // second.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            val activity = controller.get()
            println("t=${second + 1}s pusher=${activity.pusherStatus} player=${activity.playerState}")
        }
        controller.destroy()
        server.stop()
    }
}
