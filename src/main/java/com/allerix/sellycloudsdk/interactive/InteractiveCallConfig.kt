package com.allerix.sellycloudsdk.interactive

import com.pedro.encoder.input.video.CameraHelper

/**
 * One call's settings, built by InteractiveRtcEngine.joinChannel and read by InteractiveCallClient
 * and InteractiveSignalingClient.
 */
data class InteractiveCallConfig(
    val signalingUrl: String,
    val appId: String,
    val callId: String,
    val selfUserId: String,
    val callType: CallType = CallType.ONE_TO_ONE,
    val authToken: String? = null,
    val tokenExpiresAtSec: Long? = null,
    /** With a secret the client generates tokens itself (HMAC-SHA256). */
    val tokenSecret: String? = null,
    val tokenTtlSeconds: Long = 600L,
    val cameraFacing: CameraHelper.Facing = CameraHelper.Facing.FRONT,
    val videoWidth: Int = 640,
    val videoHeight: Int = 480,
    val videoFps: Int = 15,
)
