/*
 * Handles the result of setting the local offer on the PeerConnection. On success it posts the
 * offer through whepClient on Dispatchers.IO and applies the returned text as the remote answer,
 * handled by a SetRemoteDescriptionObserver. Every callback and every step of the coroutine first
 * checks whepClient.isSessionValid(sessionId), so callbacks from a replaced session do nothing.
 * Each failure dispatches SCPlayerStateFailed with a message naming the stage, then calls cleanup.
 */
package com.allerix.sellycloudsdk

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SDP Observer 用于设置本地描述并发送 SDP
 *
 * 设置成功后发送 SDP 到 WHEP 服务器，并设置远端描述（Answer）
 */
internal class LocalSdpObserver(
    private val sessionId: Long,
    private val whepClient: WhepClient,
    private val targetUrl: String,
    private val sdp: SessionDescription?,
    private val config: WhepConfig,
    private val pc: PeerConnection
) : SdpObserver {

    /**
     * The offer was already created before this observer existed, so nothing is done here.
     */
    override fun onCreateSuccess(sessionDescription: SessionDescription?) {}

    /**
     * The blocking network exchange is moved off this callback into a coroutine on Dispatchers.IO.
     */
    override fun onSetSuccess() {
        // ✓ 检查会话是否有效
        if (!whepClient.isSessionValid(sessionId)) {
            Log.w("WhepClient", "Session $sessionId expired, ignoring setLocalDescription callback")
            return
        }

        SdkLog.d("WhepClient", "Set local description success [session=$sessionId]")
        // 设置本地描述成功后，发送 SDP 到 WHEP 服务器
        whepClient.coroutineScope.launch(Dispatchers.IO) {
            // The session is checked again before the send, after the reply and in each failure
            // branch, because it can be replaced while the request and its retries are running; a
            // stale coroutine then exits without changing player state.
            try {
                // ✓ 发送前再次检查会话
                if (!whepClient.isSessionValid(sessionId)) {
                    Log.w("WhepClient", "Session $sessionId expired before sending SDP")
                    return@launch
                }
                // 发送 offer 并获取 answer
                val answerSdp = whepClient.sendSdpWithRetry(targetUrl, sdp, config)

                // ✓ 发送后立即检查会话
                if (!whepClient.isSessionValid(sessionId)) {
                    Log.w("WhepClient", "Session $sessionId expired after sending SDP")
                    return@launch
                }
                // An empty reply is treated as failure; any non-empty text is handed to WebRTC as
                // the answer without further checks here.
                if (answerSdp.isNotEmpty()) {
                    SdkLog.d("WhepClient", "Received SDP answer, length=${answerSdp.length} [session=$sessionId]")
                    // Full SDP text is logged only when verboseSdpLog is set; it defaults to
                    // LiveRuntimeConfig.logEnabled.
                    if (config.verboseSdpLog) {
                        SdkLog.d("WhepClient", "SDP answer: $answerSdp...")
                    }
                    // 设置远端描述（Answer）
                    val answer = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
                    // SetRemoteDescriptionObserver gets the same sessionId, so its callbacks follow
                    // the same staleness rule.
                    pc.setRemoteDescription(
                        SetRemoteDescriptionObserver(sessionId, whepClient),
                        answer
                    )
                } else {
                    // ✓ 检查会话
                    if (!whepClient.isSessionValid(sessionId)) {
                        return@launch
                    }
                    // This branch runs when sendSdpWithRetry returns an empty string: the player
                    // is marked failed, then cleanup releases the session.
                    Log.e("WhepClient", "Empty response from WHEP server after retries")
                    whepClient.dispatchState(SCPlayerState.SCPlayerStateFailed, "WHEP服务器响应为空或超时")
                    whepClient.cleanup()
                }
            } catch (e: Exception) {
                // ✓ 检查会话
                if (!whepClient.isSessionValid(sessionId)) {
                    // An exception from a stale session is dropped silently so that it cannot mark
                    // a newer session as failed.
                    return@launch
                }
                Log.e("WhepClient", "Error sending SDP for WHEP", e)
                // If e.message is null, the state text ends in "null".
                whepClient.dispatchState(SCPlayerState.SCPlayerStateFailed, "发送SDP失败: ${e.message}")
                whepClient.cleanup()
            }
        }
    }

    /**
     * Failure path: log, dispatch failed state with a stage prefix, then cleanup.
     */
    override fun onCreateFailure(error: String?) {
        // ✓ 检查会话是否有效
        if (!whepClient.isSessionValid(sessionId)) {
            return
        }
        Log.e("WhepClient", "Set local description create failure: $error")
        whepClient.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetLocalDescription-Create: $error")
        whepClient.cleanup()
    }

    override fun onSetFailure(error: String?) {
        // ✓ 检查会话是否有效
        if (!whepClient.isSessionValid(sessionId)) {
            return
        }
        Log.e("WhepClient", "Set local description failure: $error")
        // The "-Set" suffix distinguishes this message from the create failure above.
        whepClient.dispatchState(SCPlayerState.SCPlayerStateFailed, "SetLocalDescription-Set: $error")
        whepClient.cleanup()
    }
}
