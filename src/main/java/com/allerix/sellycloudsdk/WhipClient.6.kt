package com.allerix.sellycloudsdk

import android.content.Context
import android.util.Log
import com.pedro.encoder.input.video.CameraHelper
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

class WhipClient(private val context: Context) {
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var activeCapturerObserver: CapturerObserver? = null
    @Volatile
    private var isCaptureRunning: Boolean = false
    private var captureWidth: Int = 0
    private var captureHeight: Int = 0
    private var captureFps: Int = 0
    private var previousCameraCapturer: VideoCapturer? = null
    private var currentCameraName: String? = null
    private var cameraEnumerator: CameraEnumerator? = null
    private var forceCamera1Fallback: Boolean = false

    private fun buildFinalWhipUrl(): String {
        // 允许 appName 携带额外 query 参数（如 vhost / token），例如：
        // "live&vhost=dev&token=xxx"
        val (appName, legacyExtra) = splitAppNameAndExtraQuery(getConfig().appName)

        val streamKey = getConfig().streamKey?.takeIf { it.isNotBlank() }
        val vhost = getConfig().host?.takeIf { it.isNotBlank() }

        // 优先尝试代理解析
        val proxyAddr = LiveRuntimeConfig.proxyAddress
        if (proxyAddr.isNotBlank()) {
            try {
                val ip = ProxyAddressResolver.resolveRealIp(proxyAddr, ProxyAddressResolver.StreamMode.RTC)
                if (!ip.isNullOrEmpty()) {
                    return buildWhipUrlWithHost(ip, appName, legacyExtra, streamKey, vhost)
                }
            } catch (e: Exception) {
                Log.w("WhipClient", "代理解析失败: ${e.message}")
            }
        }

        val host = getConfig().host?.takeIf { it.isNotBlank() } ?: return ""
        return buildWhipUrlWithHost(host, appName, legacyExtra, streamKey, vhost)
    }

    private fun buildWhipUrlWithHost(host: String, appName: String, legacyExtra: String, streamKey: String?, vhost: String?): String {
        val base = "http://$host/index/api/whip?app=$appName&stream=${getConfig().streamName}"
        val legacyAppended = if (legacyExtra.isNotBlank()) "$base&$legacyExtra" else base
        if (streamKey.isNullOrBlank()) return legacyAppended
        val params = buildMap {
            put("token", streamKey)
            if (vhost != null) put("vhost", vhost)
        }
        return UrlParamAppender.appendParams(legacyAppended, params)
    }

    private fun splitAppNameAndExtraQuery(appName: String): Pair<String, String> {
        val idx = appName.indexOf('&')
        if (idx <= 0) return appName to ""
        val base = appName.substring(0, idx)
        val extra = appName.substring(idx + 1)
        val looksLikeEmbeddedParams =
            extra.contains("token=") || extra.contains("vhost=")
        return if (looksLikeEmbeddedParams) base to extra else appName to ""
    }

    private fun createVideoCapturer(eventsHandler: CameraVideoCapturer.CameraEventsHandler? = null): VideoCapturer? {
        return try {
            val cameraFacing = getConfig().facing
            val enumerator = ensureCameraEnumerator() ?: return null
            // Back-facing camera when BACK is requested
            for (deviceName in enumerator.deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    if (cameraFacing == CameraHelper.Facing.BACK) {
                        val capturer = enumerator.createCapturer(deviceName, eventsHandler)
                        if (capturer != null) {
                            currentCameraName = deviceName
                            updateStreamRotationForOrientation()
                            return capturer
                        }
                    }
                }
            }
            
            // Front-facing camera when FRONT is requested
            for (deviceName in enumerator.deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    if (cameraFacing == CameraHelper.Facing.FRONT) {
                        val capturer = enumerator.createCapturer(deviceName, eventsHandler)
                        if (capturer != null) {
                            currentCameraName = deviceName
                            updateStreamRotationForOrientation()
                            return capturer
                        }
                    }
                }
            }
            
            Log.e("WhipClient", "No camera capturer could be created")
            null
        } catch (e: Exception) {
            Log.e("WhipClient", "Error creating video capturer", e)
            null
        }
    }

    private suspend fun restartCameraCapture(reason: String) {
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
        if (!forceCamera1Fallback) {
            try {
                try {
                    capturer.stopCapture()
                } catch (_: Exception) {
                }
                capturer.startCapture(captureWidth, captureHeight, captureFps)
                SdkLog.i("WhipClient", "Camera restarted after $reason")
                scheduleFirstFrameWatchdog("restart:$reason")
                return
            } catch (retryError: Exception) {
                Log.w("WhipClient", "Restart capture failed, will recreate: ${retryError.message}")
            }
        } else {
            Log.w("WhipClient", "Camera1 fallback active, recreate capturer for $reason")
        }

        // Full re-create path
        val source = videoSource ?: return
        val observer = activeCapturerObserver ?: source.getCapturerObserver()
        val helper = surfaceTextureHelper ?: return
        try {
            capturer.dispose()
        } catch (_: Exception) {
        }
        val newCapturer = createVideoCapturer(cameraEventsHandler())
        if (newCapturer != null) {
            videoCapturer = newCapturer
            try {
                newCapturer.initialize(helper, context, observer)
                newCapturer.startCapture(captureWidth, captureHeight, captureFps)
                SdkLog.i("WhipClient", "Camera reinitialized after $reason")
                scheduleFirstFrameWatchdog("reinit:$reason")
            } catch (e: Exception) {
                Log.e("WhipClient", "Failed to reinitialize camera after $reason: ${e.message}")
            }
        }
    }

    private fun ensureCameraEnumerator(): CameraEnumerator? {
        val useCamera1 = shouldUseCamera1()
        // Recreate if toggled
        if (cameraEnumerator != null) {
            val isCamera1 = cameraEnumerator is Camera1Enumerator
            if (useCamera1 && !isCamera1) {
                cameraEnumerator = null
            } else if (!useCamera1 && cameraEnumerator !is Camera2Enumerator) {
                cameraEnumerator = null
            }
        }
        if (cameraEnumerator == null) {
            cameraEnumerator = if (useCamera1) {
                Log.w("WhipClient", "Camera enumerator: Camera1 (fallback=$forceCamera1Fallback)")
                Camera1Enumerator(true)
            } else {
                SdkLog.d("WhipClient", "Camera enumerator: Camera2")
                Camera2Enumerator(context)
            }
        }
        return cameraEnumerator
    }

    private fun switchVideoCapturer(newCapturer: org.webrtc.VideoCapturer): Boolean {
        SdkLog.d("WhipClient", "switchVideoCapturer called, newCapturer type: ${newCapturer::class.simpleName}")
        val src = videoSource
        if (src == null) {
            Log.e("WhipClient", "switchVideoCapturer failed: videoSource is null")
            return false
        }
        return try {
            // Keep existing camera capturer if the new one is a ScreenCapturer
            val isScreenShare = newCapturer is org.webrtc.ScreenCapturerAndroid
            val keepOldCamera = isScreenShare && videoCapturer != null && videoCapturer !is org.webrtc.ScreenCapturerAndroid
            if (keepOldCamera && previousCameraCapturer == null) {
                previousCameraCapturer = videoCapturer
            }
            try {
                videoCapturer?.stopCapture()
                SdkLog.d("WhipClient", "Old capturer stopped")
            } catch (e: Exception) {
                Log.w("WhipClient", "Failed to stop old capturer: ${e.message}")
            }
            if (!keepOldCamera) {
                try {
                    videoCapturer?.dispose()
                    SdkLog.d("WhipClient", "Old capturer disposed")
                } catch (e: Exception) {
                    Log.w("WhipClient", "Failed to dispose old capturer: ${e.message}")
                }
            }
            videoCapturer = newCapturer
            SdkLog.d("WhipClient", "New capturer assigned: ${newCapturer::class.simpleName}")

            // Initialize with existing SurfaceTextureHelper
            surfaceTextureHelper?.let { helper ->
                SdkLog.d("WhipClient", "Initializing new capturer with SurfaceTextureHelper")
                val observer = src.getCapturerObserver()
                val wrappedObserver = createCapturerObserver(observer).also {
                    activeCapturerObserver = it
                }
                newCapturer.initialize(helper, context, wrappedObserver)
                SdkLog.d("WhipClient", "New capturer initialized successfully")
            } ?: Log.w("WhipClient", "surfaceTextureHelper is null, cannot initialize capturer")

            // Start with the desired capture size
            SdkLog.d("WhipClient", "Starting capture with: width=${captureWidth}, height=${captureHeight}, fps=${captureFps}")
            newCapturer.startCapture(captureWidth, captureHeight, captureFps)
            isCaptureRunning = true
            SdkLog.d("WhipClient", "New capturer started successfully")
            scheduleFirstFrameWatchdog("switch_capturer")
            rebuildVideoProcessingPipeline()
            true
        } catch (e: Exception) {
            Log.e("WhipClient", "switchVideoCapturer failed with exception: ${e.message}", e)
            e.printStackTrace()
            false
        }
    }

    private fun preferH264BaselineOnly(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        val vIdx = lines.indexOfFirst { it.startsWith("m=video") }
        if (vIdx == -1) return ensureCrlf(sdp)
        val mParts = lines[vIdx].split(" ")
        if (mParts.size <= 3) return ensureCrlf(sdp)

        val payloadTypes = mParts.drop(3)
        // collect H264 payload types
        val h264Pts = payloadTypes.mapNotNull { pt ->
            val rtpmapLine = lines.firstOrNull { it.startsWith("a=rtpmap:$pt") }
            if (rtpmapLine != null && rtpmapLine.contains("H264", ignoreCase = true)) pt else null
        }
        if (h264Pts.isEmpty()) return ensureCrlf(sdp)

        // rewrite m=video with only desired payload types
        val desiredM = (mParts.take(3) + h264Pts).joinToString(" ")
        lines[vIdx] = desiredM

        // enforce profile-level-id=42e01f for all H264 payload types
        val profileLevelId = "42e01f"
        h264Pts.forEach { pt ->
            val fmtpIndex = lines.indexOfFirst { it.startsWith("a=fmtp:$pt") }
            val existing = if (fmtpIndex != -1) lines[fmtpIndex].substringAfter("a=fmtp:$pt ").trim() else null
            val newFmtp = upsertH264Fmtp(existing, profileLevelId)
            val newLine = "a=fmtp:$pt $newFmtp"
            if (fmtpIndex != -1) {
                lines[fmtpIndex] = newLine
            } else {
                // insert right after its rtpmap if present, else append
                val rtpmapIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt") }
                if (rtpmapIdx != -1) lines.add(rtpmapIdx + 1, newLine) else lines.add(newLine)
            }
        }

        // remove attributes/lines for non-desired PTs in m=video
        val videoPayloads = payloadTypes.toSet()
        val removeIdx = mutableListOf<Int>()
        for (i in lines.indices) {
            val line = lines[i]
            when {
                line.startsWith("a=rtpmap:") -> {
                    val pt = line.substringAfter("a=rtpmap:").substringBefore(" ")
                    if (pt in videoPayloads && pt !in h264Pts) removeIdx.add(i)
                }
                line.startsWith("a=fmtp:") -> {
                    val pt = line.substringAfter("a=fmtp:").substringBefore(" ")
                    if (pt in videoPayloads && pt !in h264Pts) removeIdx.add(i)
                }
                line.startsWith("a=rtcp-fb:") -> {
                    val pt = line.substringAfter("a=rtcp-fb:").substringBefore(" ")
                    if (pt in videoPayloads && pt !in h264Pts) removeIdx.add(i)
                }
            }
        }
        removeIdx.sortedDescending().forEach { lines.removeAt(it) }
        return ensureCrlf(lines.joinToString("\r\n"))
    }
}
