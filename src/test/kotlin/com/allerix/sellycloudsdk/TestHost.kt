package com.allerix.sellycloudsdk

import android.Manifest
import android.app.Application
import android.content.ComponentName
import com.allerix.sellycloudsdk.internal.StreamingService
import org.robolectric.Robolectric
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The host's part under Robolectric: permissions, cameras, the main looper. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantAndAddCameras(vararg facings: Int = intArrayOf(CameraCharacteristics.LENS_FACING_BACK)) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val manager = shadowOf(app.getSystemService(CameraManager::class.java))
        facings.forEachIndexed { id, facing ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            manager.addCamera(id.toString(), characteristics)
        }
    }

    /** Android binds the SDK's StreamingService for the app; returns the service it binds. */
    fun bindStreamingService(): StreamingService {
        val service = Robolectric.setupService(StreamingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, StreamingService::class.java),
            service.onBind(null)
        )
        return service
    }

    /** Runs the main looper, its clock keeping pace, until [condition] holds or [timeoutMs] passes. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** Registers playable media for [url] with the host's media player. */
    fun addMedia(url: String, durationMs: Int = 5_000) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(durationMs, 50))
    }

    /** The host makes a TextureView's surface available, as Android does once it is laid out. */
    fun makeAvailable(view: TextureView) {
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 640, 360)
    }
}
