package com.allerix.sellycloudsdk

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnection
import org.webrtc.VideoCapturer

class WhipClient(
    private val context: Context,
) {

    companion object {
        private const val TAG = "WhipClient"

        private const val DISCONNECTED_RECOVERY_GRACE_MS = 2_500L
    }

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var videoCapturer: VideoCapturer? = null
    @Volatile
    private var isCaptureRunning: Boolean = false
    @Volatile
    private var isPublishing: Boolean = false

    @Volatile
    private var userInitiatedStop: Boolean = false
    @Volatile
    private var lastPeerConnectionState: PeerConnection.PeerConnectionState? = null
    private var currentCameraName: String? = null
    private var cameraEnumerator: CameraEnumerator? = null
    private var forceCamera1Fallback: Boolean = false
    private var lastCamera2ErrorAtMs: Long = 0L
    @Volatile
    private var firstFrameReceived: Boolean = false
    @Volatile
    private var firstFrameWatchdogId: Int = 0
    private val firstFrameTimeoutMs: Long = 2_000L
    private val camera2FallbackWindowMs: Long = 1_500L
    private var iceRestartJob: Job? = null
    private var disconnectedRecoveryJob: Job? = null

    private fun scheduleCameraRestart(reason: String) {
        coroutineScope.launch(Dispatchers.IO) {
            restartCameraCapture(reason)
        }
    }

    private fun scheduleDisconnectedRecovery() {
        // Keeps at most one pending recovery, and none while an ICE restart job exists.
        if (disconnectedRecoveryJob != null || iceRestartJob != null) return
        disconnectedRecoveryJob = coroutineScope.launch(Dispatchers.IO) {
            delay(DISCONNECTED_RECOVERY_GRACE_MS)
            // The state is read only after the grace period, so a short disconnect that recovers
            // in time starts no reconnect loop.
            if (!isActive || userInitiatedStop || !isPublishing) return@launch
            when (lastPeerConnectionState) {
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.FAILED -> {
                    SdkLog.d(TAG, "Disconnected grace expired, start reconnect loop early")
                    startIceRestartLoop()
                }
                else -> Unit
            }
        }.also { job ->
            job.invokeOnCompletion {
                // Runs on cancel too, which clears the slot so a later call can schedule again.
                disconnectedRecoveryJob = null
            }
        }
    }

    private fun cancelDisconnectedRecovery() {
        disconnectedRecoveryJob?.cancel()
        disconnectedRecoveryJob = null
    }

    private fun shouldUseCamera1(): Boolean =
        forceCamera1Fallback || getConfig().preferCamera1 || !Camera2Enumerator.isSupported(context)

    /**
     * This is the exact negation of shouldUseCamera1.
     */
    private fun isCamera2Active(): Boolean =
        !forceCamera1Fallback && !getConfig().preferCamera1 && Camera2Enumerator.isSupported(context)

    private fun shouldFallbackToCamera1(errorDescription: String?): Boolean {
        val msg = errorDescription?.lowercase().orEmpty()
        // A null or empty description never triggers a fallback. Only the error time is recorded.
        if (msg.isEmpty()) return false
        return msg.contains("function not implemented") ||
            msg.contains("camera_error") ||
            msg.contains("camera access") ||
            msg.contains("error clearing streaming request") ||
            msg.contains("cancelrequest") ||
            msg.contains("cancel request") ||
            msg.contains("createdefaultrequest")
    }

    private fun markCamera2Error(errorDescription: String?) {
        if (!isCamera2Active() || forceCamera1Fallback) return
        lastCamera2ErrorAtMs = SystemClock.elapsedRealtime()
        if (shouldFallbackToCamera1(errorDescription)) {
            enableCamera1Fallback("camera2_error:${errorDescription ?: "unknown"}")
        }
    }

    private fun maybeFallbackToCamera1AfterDisconnect() {
        if (!isCamera2Active() || forceCamera1Fallback) return
        val deltaMs = SystemClock.elapsedRealtime() - lastCamera2ErrorAtMs
        // A fallback happens only if the last Camera2 error came 0 to 1500 ms before this
        // disconnect. For example, an error at 10_000 and a disconnect at 11_200 give 1_200, which
        // is in the window.
        if (deltaMs !in 0..camera2FallbackWindowMs) return
        enableCamera1Fallback("disconnect_after_error")
    }

    private fun enableCamera1Fallback(reason: String) {
        // Runs only once. Clearing the enumerator and camera name makes the next capture pick a
        // camera through Camera1.
        if (forceCamera1Fallback) return
        forceCamera1Fallback = true
        // 重置枚举器和当前摄像头名称
        cameraEnumerator = null
        currentCameraName = null
        Log.w(TAG, "Camera2 fallback to Camera1: $reason")
    }

    private fun scheduleFirstFrameWatchdog(reason: String) {
        if (!isCamera2Active() || forceCamera1Fallback) return
        if (videoCapturer !is CameraVideoCapturer) return
        firstFrameReceived = false
        // Each new watchdog bumps the id, so an older watchdog still waiting sees a different id
        // and exits. A cancel bumps it as well.
        val watchId = ++firstFrameWatchdogId
        coroutineScope.launch(Dispatchers.IO) {
            delay(firstFrameTimeoutMs)
            if (watchId != firstFrameWatchdogId) return@launch
            if (firstFrameReceived) return@launch
            // Checks again after the delay, because a fallback or capture stop may have happened
            // meanwhile.
            if (isCamera2Active() && !forceCamera1Fallback && isCaptureRunning) {
                Log.w(TAG, "No first frame within ${firstFrameTimeoutMs}ms, fallback to Camera1")
                enableCamera1Fallback("no_first_frame:$reason")
                scheduleCameraRestart("no_first_frame")
            }
        }
    }

    private fun cancelFirstFrameWatchdog() {
        firstFrameReceived = true
        firstFrameWatchdogId++
    }
}
