package com.allerix.sellycloudsdk.beauty

import android.content.Context
import com.pedro.encoder.input.video.CameraHelper
import com.allerix.sellycloudsdk.VideoProcessor

/**
 * Supplies beauty-enabled [VideoProcessor] instances to the live streamer and
 * follows the GL context lifecycle of the camera source.
 */
interface BeautyEngine {

    /**
     * Initialize the engine with a context. Implementations should perform
     * lightweight setup here and defer heavy GL work to the GL lifecycle
     * callbacks.
     */
    fun initialize(context: Context)

    /**
     * Returns the [VideoProcessor] that should be attached to the camera
     * source, or `null` if the engine cannot create one in the current state.
     */
    fun createProcessor(): VideoProcessor? = null

    /**
     * Enables or disables the beauty pipeline. Implementations should treat this
     * as a runtime toggle that does not require recreating the camera session.
     */
    fun setEnabled(enabled: Boolean)

    /**
     * Updates the beauty intensity. Implementations should gracefully handle
     * values outside their supported range by clamping internally.
     */
    fun setIntensity(intensity: Double)

    /**
     * Called when the active camera facing changes so the engine can update any
     * internal state that depends on the selected lens.
     */
    fun onCameraFacingChanged(facing: CameraHelper.Facing)

    /**
     * Invoked immediately before the GL context is released. Release any
     * GL-bound resources here.
     */
    fun onBeforeGlContextRelease()

    /**
     * Invoked after the GL context has been restored. Use it to perform the
     * GL-critical part of the recreation flow.
     */
    fun onAfterGlContextRecreated()

    /**
     * Notify the engine that the GL context has changed and any backing textures
     * need to be recreated.
     */
    fun onGlContextRecreated()

    /**
     * Release all resources owned by the engine. After this call, the engine
     * instance should not be reused without re-initialization.
     */
    fun release()

    companion object {
        // Holds no state, so one shared instance serves every caller. Its release() does nothing,
        // so the instance stays usable after release.
        private val NO_OP = object : BeautyEngine {
            override fun initialize(context: Context) = Unit

            // Returning null means the streamer never gets a processor from this engine, which is
            // the same as the interface default.
            override fun createProcessor(): VideoProcessor? = null

            override fun setEnabled(enabled: Boolean) = Unit

            override fun setIntensity(intensity: Double) = Unit

            override fun onCameraFacingChanged(facing: CameraHelper.Facing) = Unit

            override fun onBeforeGlContextRelease() = Unit

            override fun onAfterGlContextRecreated() = Unit

            override fun onGlContextRecreated() = Unit

            override fun release() = Unit
        }

        /**
         * Obtain a no-op instance that ignores every call.
         */
        fun noOp(): BeautyEngine = NO_OP
    }
}
