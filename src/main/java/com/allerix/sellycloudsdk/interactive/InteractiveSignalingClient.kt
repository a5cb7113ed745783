/*
 * Runs the signaling channel of an interactive call over one OkHttp WebSocket. connect opens it;
 * onOpen starts a PING every 3 s and sends JOIN; each text frame received is parsed as a JSON
 * envelope and dispatched by its type to Listener callbacks. All outgoing messages share the
 * envelope from baseEnvelope, with a rising seq. When the socket closes or fails, or two pings in
 * a row fail, a reconnect loop on its own scheduler opens new sockets with backoff delays. It
 * stops when a socket opens, a fatal ERROR arrives, disconnect is called, or the idle-timeout
 * deadline passes. Its volatile flags are shared by OkHttp's callback thread, both scheduler
 * threads and the caller.
 */
package com.allerix.sellycloudsdk.interactive

import android.os.Build
import android.util.Log
import com.allerix.sellycloudsdk.NetworkStateManager
import com.allerix.sellycloudsdk.ReconnectBackoff
import com.allerix.sellycloudsdk.ReconnectErrorClassifier
import com.allerix.sellycloudsdk.SdkLog
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebSocket signaling client used by interactive calls.
 */
class InteractiveSignalingClient(
    private val config: InteractiveCallConfig,
    private val listener: Listener,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(0, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()
) {
    /**
     * Callbacks run on whichever thread raised them: OkHttp's WebSocket thread for frames and
     * socket events, the reconnect scheduler thread for a reconnect timeout, and the caller's
     * thread when a send finds no socket.
     */
    interface Listener {
        fun onSocketOpen()
        fun onJoinOk(info: AuthOkPayload)
        fun onAuthOk(info: AuthOkPayload)
        fun onReady(role: String?, peerId: String?, turn: TurnCredentials?)
        fun onOffer(from: String, payload: JSONObject)
        fun onAnswer(from: String, payload: JSONObject)
        fun onIceCandidate(from: String, payload: JSONObject)
        fun onJoin(from: String, payload: JSONObject)
        fun onLeave(from: String, payload: JSONObject)
        fun onMessage(from: String, message: String)
        fun onControl(from: String, payload: JSONObject)
        fun onTokenWillExpire(secondsRemaining: Long, tokenExpiresAt: Long)
        fun onTokenExpired(tokenExpiresAt: Long)
        fun onMessageAck(seq: Long, payload: JSONObject)
        fun onSignalError(code: String, message: String)
        fun onSocketError(message: String, throwable: Throwable?)
        fun onSocketClosed(code: Int, reason: String?)
    }

    /**
     * One entry of a participants array; entries without a userId are dropped by parseParticipant
     * before one of these is built.
     */
    data class ParticipantInfo(
        val userId: String,
        val role: String?,
        val playUrl: String?,
        val publishUrl: String?,
    )

    /**
     * ICE server data from a READY payload; uris holds only the non-empty strings of the array,
     * and is empty when the array is missing.
     */
    data class TurnCredentials(
        val uris: List<String>,
        val username: String?,
        val credential: String?,
    )

    /**
     * Shared result of JOIN_OK and AUTH_OK; idleTimeoutSeconds is filled only from JOIN_OK, and
     * only when the server sent a positive value.
     */
    data class AuthOkPayload(
        val role: String?,
        val callType: CallType,
        val publishUrl: String?,
        val participants: List<ParticipantInfo>,
        val tokenExpiresAtSec: Long?,
        val message: String?,
        val idleTimeoutSeconds: Long? = null,
    )

    private val loggerTag = "InteractiveSignal"
    /**
     * Separate single-thread schedulers, so a ping and a reconnect attempt never queue behind each
     * other. Daemon threads do not keep the process alive, and a thread with nothing queued ends
     * after 10 s, so a disconnected client leaves none behind.
     */
    private val pingScheduler = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "InteractiveSignal-Ping").apply { isDaemon = true }
    }.apply { setKeepAliveTime(10, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }
    /**
     * Typed as the interface, so the thread timeout settings are applied inside apply, before the
     * concrete type is lost.
     */
    private val reconnectScheduler: ScheduledExecutorService = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "InteractiveSignal-Reconnect").apply { isDaemon = true }
    }.apply { setKeepAliveTime(10, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }
    @Volatile
    private var pingTask: ScheduledFuture<*>? = null
    @Volatile
    private var reconnectTask: ScheduledFuture<*>? = null
    /**
     * Wall-clock time after which a pending reconnect attempt gives up; 0 means no deadline is
     * set.
     */
    @Volatile
    private var reconnectDeadlineMillis: Long = 0L
    /**
     * True from the first socket loss until onOpen or stopReconnectLoop; scheduled attempts and
     * the network callback do nothing while it is false.
     */
    @Volatile
    private var reconnecting: Boolean = false
    /**
     * Count of attempts run in the current outage, passed as attempt + 1 to ReconnectBackoff;
     * onOpen and a regained network reset it to 0.
     */
    @Volatile
    private var reconnectAttempt: Int = 0
    /**
     * Set by startReconnectLoop from hasJoinedOnce and read once by the next onOpen, which then
     * clears it.
     */
    @Volatile
    private var shouldSendReconnectJoin: Boolean = false
    /**
     * Records whether the JOIN sent on the latest open had reconnect=1, until
     * consumeReconnectJoinFlag reads it.
     */
    @Volatile
    private var wasReconnectJoin: Boolean = false
    /**
     * Set only by disconnect and cleared by connectInternal; while true, no reconnect is started
     * or run.
     */
    @Volatile
    private var userInitiatedClose: Boolean = false
    @Volatile
    private var hasJoinedOnce: Boolean = false
    /**
     * Set by a reconnect timeout or a FATAL ERROR and cleared by onOpen or a manual connect; while
     * true, no reconnect is started or run.
     */
    @Volatile
    private var terminalFailed: Boolean = false
    /**
     * The client is built with pingInterval 0 and readTimeout 0, so OkHttp sends no pings and
     * never times out a read; this app-level PING is the only keep-alive.
     */
    private val pingIntervalMillis: Long = TimeUnit.SECONDS.toMillis(3)
    /**
     * Touched from the ping thread and reset from onOpen; two misses in a row start reconnecting.
     */
    private var consecutivePingFailures: Int = 0

    // 服务器下发 idleTimeoutSeconds 后可覆盖；默认 30s
    @Volatile
    private var idleTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(30)

    /**
     * Starts at 1 and is shared by every message type, PING included, so each envelope from one
     * client gets a distinct positive seq.
     */
    private val seqGenerator = AtomicLong(1)

    /**
     * The live socket; connectInternal opens a new one only when this is null, and onFailure
     * ignores sockets other than this one.
     */
    private var webSocket: WebSocket? = null
    private var currentRole: String? = null
    /**
     * Starts from the config and is replaced by the callType of JOIN_OK or AUTH_OK; every envelope
     * carries its code.
     */
    private var currentCallType: CallType = config.callType

    @Volatile
    private var authToken: String? = config.authToken

    @Volatile
    private var tokenExpiresAtSec: Long? = config.tokenExpiresAtSec

    @Volatile
    private var networkListenerRegistered = false

    @Volatile
    private var socketOpened = false

    private val networkListener = object : NetworkStateManager.NetworkStateListener {
        // Fires only during an outage; it skips the backoff wait by resetting the attempt count
        // and scheduling the next attempt with no delay.
        override fun onNetworkAvailable() {
            if (reconnecting && !terminalFailed && !userInitiatedClose) {
                SdkLog.d(loggerTag, "Network available while reconnecting, reconnect immediately")
                // The pending task must be cancelled first, or scheduleNextReconnect would see it
                // still pending and return.
                cancelReconnectTask()
                reconnectAttempt = 0
                // If a previous socket is still dangling, force close so we don't leak it. The lock
                // keeps this from running between the reconnect task's cancel and its new socket.
                synchronized(this@InteractiveSignalingClient) {
                    try {
                        webSocket?.cancel()
                    } catch (_: Exception) {
                    }
                    webSocket = null
                    socketOpened = false
                }
                scheduleNextReconnect("network_available", delayMsOverride = 0L)
            }
        }
        override fun onNetworkLost() {}
    }

    private val wsListener = object : WebSocketListener() {
        // A successful open ends the outage: the attempt count and deadline are reset, so the next
        // loss gets a fresh deadline and backoff starts again from the first attempt.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socketOpened = true
            reconnecting = false
            reconnectAttempt = 0
            consecutivePingFailures = 0
            cancelReconnectTask()
            reconnectDeadlineMillis = 0L
            terminalFailed = false
            listener.onSocketOpen()
            startPingLoop()
            // 只有“本次连接”是重连时才用 reconnect=1
            val reconnectJoin = shouldSendReconnectJoin
            wasReconnectJoin = reconnectJoin
            sendJoin(reconnect = reconnectJoin)
            shouldSendReconnectJoin = false
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handleMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Not expected in interactive signaling
        }

        // Echoes the peer's close so that OkHttp completes the handshake and then calls onClosed.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            SdkLog.d(loggerTag, "WebSocket closing: code=$code reason=$reason")
            socketOpened = false
            webSocket.close(code, reason)
        }

        // Also runs after disconnect's own close; startReconnectLoop then returns at once because
        // userInitiatedClose is set.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            SdkLog.d(loggerTag, "WebSocket closed: code=$code reason=$reason")
            socketOpened = false
            stopPingLoop()
            startReconnectLoop("closed")
            listener.onSocketClosed(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A socket the client already cancelled and replaced reports nothing: its failure
            // would start another attempt that cancels the new socket.
            if (webSocket !== this@InteractiveSignalingClient.webSocket) return
            Log.e(loggerTag, "WebSocket failure: ${t.message}", t)
            socketOpened = false
            stopPingLoop()
            startReconnectLoop("failure:${t.message}")
            listener.onSocketError("WebSocket failure: ${t.message}", t)
        }
    }

    /**
     * A client that is already connected or connecting keeps its socket, since connectInternal
     * returns while one is held.
     */
    fun connect() {
        // A manual connect clears a terminal failure and any reconnect state left from earlier,
        // and lets go of the socket that the failure left behind.
        if (terminalFailed) {
            try {
                webSocket?.cancel()
            } catch (_: Exception) {
            }
            webSocket = null
        }
        connectInternal(resetFailureState = true)
    }

    private fun connectInternal(resetFailureState: Boolean) {
        // Keeps at most one socket; scheduled reconnects clear this field before calling here.
        if (webSocket != null) return
        registerNetworkListenerIfNeeded()
        userInitiatedClose = false
        socketOpened = false
        // Scheduled reconnects pass false so that the attempt count, deadline and reconnecting
        // flag of the current outage survive the new socket.
        if (resetFailureState) {
            terminalFailed = false
            reconnectAttempt = 0
            reconnectDeadlineMillis = 0L
            reconnecting = false
        }
        val requestBuilder = Request.Builder()
            .url(config.signalingUrl)
        authToken?.takeIf { it.isNotBlank() }?.let {
            requestBuilder.addHeader("Authorization", "Bearer $it")
        }
        val request = requestBuilder.build()
        // Opening is asynchronous: the result comes back through wsListener's onOpen or onFailure.
        webSocket = okHttpClient.newWebSocket(request, wsListener)
    }

    /**
     * Flags are set before the close so the onClosed that follows starts no reconnect.
     * hasJoinedOnce is cleared, so the next connect sends JOIN with reconnect=0.
     */
    fun disconnect() {
        userInitiatedClose = true
        reconnectAttempt = 0
        reconnectDeadlineMillis = 0L
        reconnecting = false
        hasJoinedOnce = false
        shouldSendReconnectJoin = false
        wasReconnectJoin = false
        cancelReconnectTask()
        // Close code 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "client_shutdown")
        webSocket = null
        socketOpened = false
        stopPingLoop()
        unregisterNetworkListenerIfNeeded()
    }

    /**
     * Only stores the values; nothing is sent, and the token is first used in the header of the
     * next socket.
     */
    fun updateAuthToken(token: String?, expiresAtSec: Long?) {
        authToken = token
        tokenExpiresAtSec = expiresAtSec
    }

    /**
     * Called by onOpen on every new socket. The server is expected to answer with JOIN_OK, which
     * handleJoinOk turns into onJoinOk.
     */
    fun sendJoin(reconnect: Boolean = false, metadata: JSONObject? = null) {
        val payload = JSONObject().apply {
            // The flag goes out as the integer 1 or 0.
            put("reconnect", if (reconnect) 1 else 0)
            put(
                "context",
                JSONObject().apply {
                    put("platform", "android")
                    put("osVersion", Build.VERSION.RELEASE ?: "")
                    put("deviceModel", Build.MODEL ?: "")
                    put("sdk", "android-native")
                    put("sdkVersion", "1.0.1")
                }
            )
            metadata?.let { put("metadata", it) }
        }
        send(type = "JOIN", payload = payload)
    }

    /**
     * Stores the token for later reconnect headers and sends it; a reply of AUTH_OK reaches
     * handleAuthOk.
     */
    fun sendAuth(newToken: String) {
        authToken = newToken
        val payload = JSONObject().put("token", newToken)
        val envelope = baseEnvelope(type = "AUTH", payload = payload)
        safeSend(envelope)
    }

    /**
     * Returns the seq given to this envelope, which the caller can compare with the seq of a
     * MESSAGE_ACK. It is returned even when no socket is held, in which case onSocketError has
     * already been called.
     */
    fun sendMessage(message: String, to: String? = null): Long? {
        val payload = JSONObject().put("message", message)
        val envelope = baseEnvelope(type = "MESSAGE", to = to, payload = payload)
        safeSend(envelope)
        val seq = envelope.optLong("seq", -1)
        // The generator starts at 1, so the value read back is always positive; the -1 default
        // covers a missing key.
        return if (seq > 0) seq else null
    }

    fun sendOffer(targetUserId: String?, sdp: String, sdpType: String) {
        val payload = JSONObject()
            .put("sdp", sdp)
            .put("sdpType", sdpType)
        send(type = "OFFER", to = targetUserId, payload = payload)
    }

    fun sendAnswer(targetUserId: String?, sdp: String, sdpType: String) {
        val payload = JSONObject()
            .put("sdp", sdp)
            .put("sdpType", sdpType)
        send(type = "ANSWER", to = targetUserId, payload = payload)
    }

    fun sendIceCandidate(targetUserId: String?, candidateJson: JSONObject) {
        send(type = "ICE", to = targetUserId, payload = candidateJson)
    }

    fun sendLeave(reason: String? = null) {
        val payload = JSONObject()
        if (!reason.isNullOrBlank()) {
            payload.put("reason", reason)
        }
        send(type = "LEAVE", payload = payload)
    }

    /**
     * Runs on the ping thread and bypasses safeSend, so a missing socket counts as a failure
     * instead of reaching onSocketError. Example: fail, fail starts a reconnect on the second;
     * fail, success, fail does not, because a success resets the count.
     */
    fun sendPing() {
        val socket = webSocket ?: run {
            // 如果 socket 已经不存在，也算一次失败（很可能网络/通道已断）
            consecutivePingFailures += 1
            if (consecutivePingFailures >= 2) {
                startReconnectLoop("ping_no_socket")
            }
            return
        }

        val envelope = baseEnvelope(type = "PING")
        SdkLog.d(loggerTag, "SEND -> $envelope")
        // OkHttp returns false when the socket is closing, closed or failed, or its outgoing queue
        // is full.
        val ok = socket.send(envelope.toString())
        if (!ok) {
            consecutivePingFailures += 1
            if (consecutivePingFailures >= 2) {
                startReconnectLoop("ping_send_fail")
            }
        } else {
            consecutivePingFailures = 0
        }
    }

    fun sendControl(payload: JSONObject) {
        send(type = "CONTROL", payload = payload)
    }

    /**
     * Read-and-clear: a second call returns false until the next open sets the flag again.
     */
    fun consumeReconnectJoinFlag(): Boolean {
        return wasReconnectJoin.also { wasReconnectJoin = false }
    }

    @Synchronized
    private fun startPingLoop() {
        if (pingIntervalMillis <= 0) return
        // True only when no task exists, or the old one is both cancelled and done, so at most one
        // ping loop runs. The first ping fires one interval, 3 s, after open.
        if (pingTask?.isCancelled != false && pingTask?.isDone != false) {
            pingTask = pingScheduler.scheduleWithFixedDelay({
                // A scheduleWithFixedDelay task that throws is never run again, so exceptions are
                // caught to keep the loop alive.
                try {
                    sendPing()
                } catch (t: Throwable) {
                    Log.w(loggerTag, "Failed to send ping: ${t.message}")
                }
            }, pingIntervalMillis, pingIntervalMillis, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    private fun stopPingLoop() {
        pingTask?.cancel(true)
        pingTask = null
    }

    /**
     * Entry point for every socket loss. While an attempt is already pending it returns, so a
     * close, a failure and a ping miss in the same outage schedule only one attempt.
     */
    private fun startReconnectLoop(trigger: String) {
        if (userInitiatedClose || terminalFailed) return
        if (reconnectTask != null && reconnectTask?.isDone == false && reconnectTask?.isCancelled == false) {
            return
        }
        reconnecting = true
        // 只要曾经 join 成功过，就把“下一次连接成功”的 JOIN 标记为 reconnect=1
        shouldSendReconnectJoin = hasJoinedOnce
        // The deadline is set only when none is pending. Repeated failures in one outage keep the
        // first deadline, even once it has passed: a failure at t=0 with a 30 s idle timeout gives
        // 30000, and another failure at t=5000 or at t=31000 still leaves 30000. onOpen resets it
        // to 0.
        if (reconnectDeadlineMillis == 0L) {
            reconnectDeadlineMillis = System.currentTimeMillis() + idleTimeoutMillis
        }
        scheduleNextReconnect(trigger)
    }

    /**
     * Used on terminal failures; clearing the deadline and the count means a later connect starts
     * a new outage budget.
     */
    private fun stopReconnectLoop() {
        cancelReconnectTask()
        reconnectAttempt = 0
        reconnectDeadlineMillis = 0L
        reconnecting = false
    }

    @Synchronized
    private fun cancelReconnectTask() {
        reconnectTask?.cancel(true)
        reconnectTask = null
    }

    /**
     * Schedules one attempt. The count grows only when an attempt actually runs, so the first
     * delay is ReconnectBackoff.delayMs(1) unless an override such as the network callback's 0 is
     * given.
     */
    private fun scheduleNextReconnect(trigger: String, delayMsOverride: Long? = null) {
        if (userInitiatedClose || terminalFailed || !reconnecting) return
        if (reconnectTask != null && reconnectTask?.isDone == false && reconnectTask?.isCancelled == false) {
            return
        }

        val nextAttempt = reconnectAttempt + 1
        val delayMs = delayMsOverride ?: ReconnectBackoff.delayMs(nextAttempt)

        reconnectTask = reconnectScheduler.schedule({
            // Cleared at the start so that the onFailure or onClosed of the socket opened below
            // can schedule the next attempt through startReconnectLoop.
            reconnectTask = null
            try {
                if (userInitiatedClose || terminalFailed || !reconnecting) return@schedule
                // Example: with a deadline of 30000, an attempt that runs at t=31000 marks the
                // client terminal and reports the timeout instead of opening a socket.
                if (reconnectDeadlineMillis > 0L && System.currentTimeMillis() > reconnectDeadlineMillis) {
                    terminalFailed = true
                    stopReconnectLoop()
                    listener.onSocketError(
                        "Reconnect timeout after $idleTimeoutMillis ms (trigger=$trigger)",
                        null
                    )
                    return@schedule
                }

                reconnectAttempt = nextAttempt

                // Ensure old socket isn't leaked before creating a new one.
                synchronized(this@InteractiveSignalingClient) {
                    try {
                        webSocket?.cancel()
                    } catch (_: Exception) {
                    }
                    webSocket = null
                    socketOpened = false
                    connectInternal(resetFailureState = false)
                }
            } catch (t: Throwable) {
                Log.w(loggerTag, "Reconnect attempt failed: ${t.message}")
                // Only a thrown exception schedules again from here; a socket that opens and then
                // fails does so through onFailure.
                if (reconnecting && !userInitiatedClose && !terminalFailed) {
                    scheduleNextReconnect(trigger)
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Called on every connectInternal, reconnects included; the flag keeps the listener from being
     * added twice.
     */
    private fun registerNetworkListenerIfNeeded() {
        if (networkListenerRegistered) return
        NetworkStateManager.getInstance().addNetworkStateListener(networkListener)
        networkListenerRegistered = true
    }

    private fun unregisterNetworkListenerIfNeeded() {
        if (!networkListenerRegistered) return
        NetworkStateManager.getInstance().removeNetworkStateListener(networkListener)
        networkListenerRegistered = false
    }

    private fun send(type: String, to: String? = null, payload: JSONObject? = null) {
        val envelope = baseEnvelope(type = type, to = to, payload = payload)
        safeSend(envelope)
    }

    /**
     * Adds "to" only when it is non-blank and "payload" only when it is non-null; the timestamp is
     * wall-clock milliseconds.
     */
    private fun baseEnvelope(type: String, to: String? = null, payload: JSONObject? = null): JSONObject {
        return JSONObject().apply {
            put("seq", seqGenerator.getAndIncrement())
            put("type", type)
            put("appId", config.appId)
            put("callId", config.callId)
            put("from", config.selfUserId)
            put("callType", currentCallType.code)
            put("timestamp", System.currentTimeMillis())
            if (!to.isNullOrBlank()) {
                put("to", to)
            }
            if (payload != null) {
                put("payload", payload)
            }
        }
    }

    private fun safeSend(json: JSONObject) {
        // AUTH envelopes carry the token, keep it out of the log
        val logged = if (json.optString("type") == "AUTH") "{type=AUTH, payload=<redacted>}" else json.toString()
        SdkLog.d(loggerTag, "SEND -> $logged")
        // The fallback branch runs only when no socket is held.
        webSocket?.send(json.toString()) ?: run {
            listener.onSocketError("WebSocket not connected", null)
        }
    }

    /**
     * Type matching ignores case, and a missing payload becomes an empty object. The catch also
     * covers the listener calls, so an exception from any callback reaches onSocketError with this
     * same text.
     */
    private fun handleMessage(message: String) {
        try {
            val json = JSONObject(message)
            SdkLog.d(loggerTag, "RECV <- $json")
            val type = json.optString("type", "")
            val payload = json.optJSONObject("payload") ?: JSONObject()
            val normalizedFrom = resolveSender(json, payload)

            when (type.uppercase()) {
                "JOIN_OK" -> handleJoinOk(json, payload)
                "READY" -> handleReady(json, payload)
                "OFFER" -> listener.onOffer(normalizedFrom, payload)
                "ANSWER" -> listener.onAnswer(normalizedFrom, payload)
                "ICE" -> listener.onIceCandidate(normalizedFrom, payload)
                "JOIN" -> listener.onJoin(normalizedFrom, payload)
                "LEAVE" -> listener.onLeave(normalizedFrom, payload)
                "MESSAGE_ACK" -> listener.onMessageAck(json.optLong("seq", -1), payload)
                "MESSAGE" -> {
                    val text = payload.optString("message", "")
                    listener.onMessage(normalizedFrom, text)
                }
                "CONTROL" -> listener.onControl(normalizedFrom, payload)
                "ERROR" -> {
                    val code = payload.optString("code", "unknown")
                    val msg = payload.optString("message", "Unknown error")
                    // Only errors classified FATAL end reconnecting; other codes are just passed
                    // to onSignalError.
                    if (ReconnectErrorClassifier.classify(code, msg) == ReconnectErrorClassifier.ErrorType.FATAL) {
                        terminalFailed = true
                        stopReconnectLoop()
                    }
                    listener.onSignalError(code, msg)
                }
                "PONG" -> {
                    // keep-alive
                }
                "TOKEN_WILL_EXPIRE" -> handleTokenWillExpire(payload)
                "TOKEN_EXPIRED" -> handleTokenExpired(payload)
                "AUTH_OK" -> handleAuthOk(json, payload)
                else -> SdkLog.v(loggerTag, "Unhandled signaling type=$type")
            }
        } catch (t: Throwable) {
            listener.onSocketError("Failed to parse signaling message: ${t.message}", t)
        }
    }

    /**
     * Takes the first non-blank of payload.userId, then envelope from, then envelope userId.
     * Example: payload userId "" with from "u2" gives "u2"; when none is set the result is "".
     */
    private fun resolveSender(json: JSONObject, payload: JSONObject): String {
        return payload.optStringOrNull("userId")?.takeIf { it.isNotBlank() }
            ?: json.optStringOrNull("from")?.takeIf { it.isNotBlank() }
            ?: json.optStringOrNull("userId")?.takeIf { it.isNotBlank() }
            ?: ""
    }

    /**
     * A missing or blank role keeps the previous one, and callType is read from the top-level
     * envelope, falling back to the current type. idleTimeoutSeconds is not read here.
     */
    private fun handleAuthOk(json: JSONObject, payload: JSONObject) {
        payload.optStringOrNull("role")?.takeIf { it.isNotBlank() }?.let { currentRole = it }
        val callTypeCode = if (json.has("callType")) json.optInt("callType", currentCallType.code) else currentCallType.code
        currentCallType = CallType.fromCode(callTypeCode)
        val publishUrl = payload.optStringOrNull("publishUrl")?.takeIf { it.isNotBlank() }
        val participants = parseParticipants(payload.optJSONArray("participants"))
        // Zero, negative or missing expiry values leave the stored expiry unchanged.
        val expiresAt = payload.optLong("tokenExpiresAt", 0L)
        if (expiresAt > 0) {
            tokenExpiresAtSec = expiresAt
        }
        val info = AuthOkPayload(
            role = currentRole,
            callType = currentCallType,
            publishUrl = publishUrl,
            participants = participants,
            tokenExpiresAtSec = tokenExpiresAtSec,
            message = payload.optStringOrNull("message")
        )
        listener.onAuthOk(info)
    }

    /**
     * Unlike AUTH_OK, a missing role replaces the stored role with null, and a missing callType
     * falls back to the configured type rather than the current one.
     */
    private fun handleJoinOk(json: JSONObject, payload: JSONObject) {
        currentRole = payload.optStringOrNull("role")
        currentCallType = CallType.fromCode(json.optInt("callType", config.callType.code))
        val publishUrl = payload.optStringOrNull("publishUrl")
        val participants = parseParticipants(payload.optJSONArray("participants"))
        val expiresAt = payload.optLong("tokenExpiresAt", 0L)
        if (expiresAt > 0) {
            tokenExpiresAtSec = expiresAt
        }

        // 解析服务器下发的 idleTimeoutSeconds（允许覆盖默认 30s）
        val idleTimeoutSec = payload.optLong("idleTimeoutSeconds", 0L)
        // Example: idleTimeoutSeconds 45 gives 45000 ms, used for every later reconnect deadline;
        // 0 or a missing value keeps the previous timeout.
        if (idleTimeoutSec > 0L) {
            idleTimeoutMillis = TimeUnit.SECONDS.toMillis(idleTimeoutSec)
        }

        // 标记“曾经 join_ok 成功过”，后续重连 JOIN 用 reconnect=1
        hasJoinedOnce = true

        val info = AuthOkPayload(
            role = currentRole,
            callType = currentCallType,
            publishUrl = publishUrl,
            participants = participants,
            tokenExpiresAtSec = tokenExpiresAtSec,
            message = payload.optStringOrNull("message"),
            idleTimeoutSeconds = payload.optLong("idleTimeoutSeconds", 0L).takeIf { it > 0 }
        )
        listener.onJoinOk(info)
    }

    private fun handleReady(json: JSONObject, payload: JSONObject) {
        val turn = payload.optJSONObject("turn")?.let { parseTurn(it) }
        val peerId = payload.optStringOrNull("peerId")
        // A READY without a role reports the role from the latest JOIN_OK or AUTH_OK.
        val role = payload.optStringOrNull("role") ?: currentRole
        listener.onReady(role, peerId, turn)
    }

    /**
     * Both values must be present: secondsRemaining 0 with a positive expiry is passed on, while a
     * missing field goes to onSocketError. The stored expiry is not updated here.
     */
    private fun handleTokenWillExpire(payload: JSONObject) {
        val secondsRemaining = payload.optLong("secondsRemaining", -1)
        val expiresAt = payload.optLong("tokenExpiresAt", 0L)
        if (secondsRemaining >= 0 && expiresAt > 0) {
            listener.onTokenWillExpire(secondsRemaining, expiresAt)
        } else {
            listener.onSocketError("TOKEN_WILL_EXPIRE payload invalid: $payload", null)
        }
    }

    private fun handleTokenExpired(payload: JSONObject) {
        val expiresAt = payload.optLong("tokenExpiresAt", 0L)
        // A missing or non-positive expiry is reported as -1.
        listener.onTokenExpired(if (expiresAt > 0) expiresAt else -1L)
    }

    private fun parseTurn(json: JSONObject): TurnCredentials {
        val urls = json.optJSONArray("uris")?.let { array ->
            val list = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val value = array.optString(i, "")
                if (value.isNotEmpty()) list.add(value)
            }
            list
        } ?: mutableListOf()
        val username = json.optStringOrNull("username")
        val credential = json.optStringOrNull("credential")
        return TurnCredentials(urls, username, credential)
    }

    /**
     * Entries that are not objects or have no userId are skipped, so the list may be shorter than
     * the array.
     */
    private fun parseParticipants(array: JSONArray?): List<ParticipantInfo> {
        if (array == null) return emptyList()
        val list = mutableListOf<ParticipantInfo>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i)
            val participant = parseParticipant(obj)
            if (participant != null) list.add(participant)
        }
        return list
    }

    private fun parseParticipant(obj: JSONObject?): ParticipantInfo? {
        if (obj == null) return null
        val userId = obj.optStringOrNull("userId") ?: return null
        val role = obj.optStringOrNull("role")
        val playUrl = obj.optStringOrNull("playUrl")
        val publishUrl = obj.optStringOrNull("publishUrl")
        return ParticipantInfo(userId, role, playUrl, publishUrl)
    }
}

/**
 * Gives null both for a missing key and for an explicit JSON null, which plain optString would
 * report as a string.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) {
        getString(key)
    } else {
        null
    }
