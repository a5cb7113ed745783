package com.allerix.sellycloudsdk

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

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

    /** Idles the main looper until [condition] holds or [timeoutMs] passes. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
