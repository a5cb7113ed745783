/*
 * Describes a view-backed renderer for RTC video. Callers init it with an EGL context, then feed
 * frames through videoSink and adjust scaling, mirroring and frame listeners. Only init and
 * release are marked for the main thread.
 */
package com.allerix.sellycloudsdk.render

import android.view.View
import androidx.annotation.MainThread
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

interface RtcRenderTarget {
    val targetId: String
    val view: View?
        get() = null

    /**
     * RTC 侧接收视频帧的 sink。
     */
    val videoSink: VideoSink

    /**
     * 是否由 SDK 创建并管理 release。
     */
    val ownedBySdk: Boolean
        get() = false

    @MainThread
    fun init(eglContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents? = null)

    fun setScalingType(scalingType: RendererCommon.ScalingType)

    /**
     * This overload takes separate scaling types for the match and mismatch cases, like the
     * two-argument setScalingType in WebRTC.
     */
    fun setScalingType(
        scalingTypeMatch: RendererCommon.ScalingType,
        scalingTypeMismatch: RendererCommon.ScalingType
    )

    fun setEnableHardwareScaler(enabled: Boolean)

    fun setMirror(mirror: Boolean)

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float)

    fun removeFrameListener(listener: EglRenderer.FrameListener)

    fun pauseVideo()

    fun disableFpsReduction()

    @MainThread
    fun release()
}
