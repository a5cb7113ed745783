// Stand-in server for the project's tests and example: a WebSocket signaling server (okhttp3
// MockWebServer with a WebSocket upgrade) speaking the SDK's interactive signaling protocol.
package com.allerix.sellycloudsdk.stubs.server

import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rooms are keyed by appId and callId. Envelopes are JSON objects with seq, type, appId, callId,
 * from, callType, timestamp, optional to and payload, as the client sends them.
 *
 * @param whipBaseUrl base of the WHIP/WHEP server (e.g. "http://127.0.0.1:8081") used for the
 *   publishUrl and playUrl of GROUP calls; null gives none.
 * @param groupCallType the callType code the client sends for GROUP calls.
 * @param http optional WHIP/WHEP server that answers plain HTTP requests reaching this port (the
 *   SDK sends WHEP to the proxy address, which is also where signaling lives).
 */
class SignalingServer(
    private val whipBaseUrl: String? = null,
    private val groupCallType: Int = 2,
    private val http: WhipWhepServer? = null,
) {
    /** One connection: member of a room after its JOIN. */
    class Member(val socket: WebSocket, val path: String, val authorization: String?) {
        @Volatile var appId: String = ""
        @Volatile var callId: String = ""
        @Volatile var userId: String = ""
        @Volatile var callType: Int = 0
        @Volatile var role: String = ""
        val roomKey: String get() = "$appId/$callId"
    }

    /** Thread-safe log of envelopes (raw text) with a wait helper. */
    class EnvelopeLog {
        private val entries = mutableListOf<Pair<String, String>>()
        private val lock = Object()

        fun add(type: String, text: String) = synchronized(lock) { entries.add(type to text); lock.notifyAll() }
        fun all(): List<JSONObject> = synchronized(lock) { entries.map { JSONObject(it.second) } }
        fun ofType(type: String): List<JSONObject> =
            synchronized(lock) { entries.filter { it.first.equals(type, true) }.map { JSONObject(it.second) } }
        fun count(type: String): Int = synchronized(lock) { entries.count { it.first.equals(type, true) } }
        fun types(): List<String> = synchronized(lock) { entries.map { it.first } }

        /** Waits until at least [count] envelopes of [type] are logged; true when they are. */
        fun await(type: String, count: Int = 1, timeoutMs: Long = 5000): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMs
            synchronized(lock) {
                while (entries.count { it.first.equals(type, true) } < count) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) return false
                    lock.wait(left)
                }
                return true
            }
        }
    }

    /** Everything received from clients, and everything this server sent. */
    val received = EnvelopeLog()
    val sent = EnvelopeLog()
    /** WebSocket handshakes: request path (with query) and Authorization header. */
    val handshakes: MutableList<Pair<String, String?>> = java.util.concurrent.CopyOnWriteArrayList()

    /** Put into JOIN_OK / AUTH_OK payloads when positive. */
    @Volatile var tokenExpiresAt: Long = 0
    @Volatile var idleTimeoutSeconds: Long = 0

    private val lock = Any()
    private val rooms = mutableMapOf<String, LinkedHashMap<String, Member>>()
    private val connections = mutableSetOf<Member>()
    private val seq = AtomicLong(1)
    private var server: MockWebServer? = null

    @Volatile
    var port: Int = 0
        private set

    val url: String get() = "ws://127.0.0.1:$port/ws/signaling"

    fun start(port: Int = 0): Int {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val mock = MockWebServer()
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        mock.start(InetAddress.getByName("127.0.0.1"), port)
        server = mock
        this.port = mock.port
        return this.port
    }

    fun stop() {
        val open = synchronized(lock) { connections.toList().also { connections.clear(); rooms.clear() } }
        open.forEach { runCatching { it.socket.close(1001, "server_stop") } }
        runCatching { server?.shutdown() }
        server = null
    }

    /** User ids in a room, in join order. */
    fun members(appId: String, callId: String): List<String> =
        synchronized(lock) { rooms["$appId/$callId"]?.keys?.toList() ?: emptyList() }

    // ---- test hooks ----

    /** Sends an envelope of [type] with [payload] to the member(s) [userId] (optionally in [callId]). */
    fun sendTo(userId: String, type: String, payload: JSONObject = JSONObject(), callId: String? = null): Int {
        val targets = synchronized(lock) {
            rooms.values.flatMap { it.values }.filter { it.userId == userId && (callId == null || it.callId == callId) }
        }
        targets.forEach { send(it, envelope(it, type, payload)) }
        return targets.size
    }

    fun sendTokenWillExpire(userId: String, secondsRemaining: Long, tokenExpiresAt: Long, callId: String? = null) =
        sendTo(userId, "TOKEN_WILL_EXPIRE", JSONObject().put("secondsRemaining", secondsRemaining).put("tokenExpiresAt", tokenExpiresAt), callId)

    fun sendTokenExpired(userId: String, tokenExpiresAt: Long, callId: String? = null) =
        sendTo(userId, "TOKEN_EXPIRED", JSONObject().put("tokenExpiresAt", tokenExpiresAt), callId)

    fun sendError(userId: String, code: String, message: String, callId: String? = null) =
        sendTo(userId, "ERROR", JSONObject().put("code", code).put("message", message), callId)

    /** Closes the member's socket from the server side (code 1001); the client sees it closed. */
    fun dropMember(userId: String, callId: String? = null): Int {
        val targets = synchronized(lock) {
            rooms.values.flatMap { it.values }.filter { it.userId == userId && (callId == null || it.callId == callId) }
        }
        targets.forEach { it.socket.close(1001, "dropped_by_server") }
        return targets.size
    }

    // ---- protocol ----

    private fun route(request: RecordedRequest): MockResponse {
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            val path = request.path ?: "/"
            val auth = request.getHeader("Authorization")
            handshakes.add(path to auth)
            return MockResponse().withWebSocketUpgrade(listenerFor(path, auth))
        }
        val target = http ?: return MockResponse().setResponseCode(404)
        val url = request.requestUrl
        val reply = target.handle(
            request.method ?: "GET", url?.encodedPath ?: "/", url?.encodedQuery,
            request.getHeader("Content-Type"), request.body.readUtf8()
        )
        val response = MockResponse().setResponseCode(reply.status).setBody(reply.body)
        reply.headers.forEach { (k, v) -> response.setHeader(k, v) }
        return response
    }

    private fun listenerFor(path: String, auth: String?) = object : WebSocketListener() {
        private var member: Member? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            member = Member(webSocket, path, auth).also { synchronized(lock) { connections.add(it) } }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = member ?: return
            val json = runCatching { JSONObject(text) }.getOrNull() ?: return
            val type = json.optString("type", "").uppercase()
            received.add(type, text)
            handle(m, type, json, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            val m = member ?: return
            member = null
            synchronized(lock) { connections.remove(m) }
            removeMember(m, JSONObject().put("userId", m.userId).put("reason", "disconnect"), null)
        }
    }

    private fun handle(m: Member, type: String, json: JSONObject, text: String) {
        when (type) {
            "JOIN" -> join(m, json)
            "PING" -> send(m, envelope(m, "PONG", null))
            "AUTH" -> send(m, envelope(m, "AUTH_OK", authPayload(m).put("message", "ok")))
            "LEAVE" -> {
                val payload = (json.optJSONObject("payload") ?: JSONObject()).put("userId", m.userId)
                removeMember(m, payload, json)
            }
            "OFFER", "ANSWER", "ICE", "CONTROL", "MESSAGE" -> {
                val to = json.optString("to", "")
                val targets = synchronized(lock) {
                    val room = rooms[m.roomKey]?.values?.filter { it !== m && it.userId != m.userId } ?: emptyList()
                    if (to.isNotEmpty()) room.filter { it.userId == to } else room
                }
                targets.forEach { send(it, text, type) }
                if (type == "MESSAGE") {
                    val ack = envelope(m, "MESSAGE_ACK", JSONObject().put("delivered", targets.size).apply { if (to.isNotEmpty()) put("to", to) })
                    send(m, ack.put("seq", json.optLong("seq", -1)))
                }
            }
        }
    }

    private fun join(m: Member, json: JSONObject) {
        val replaced: Member?
        val others: List<Member>
        synchronized(lock) {
            m.appId = json.optString("appId", "")
            m.callId = json.optString("callId", "")
            m.userId = json.optString("from", "")
            m.callType = json.optInt("callType", 0)
            val room = rooms.getOrPut(m.roomKey) { LinkedHashMap() }
            replaced = room.remove(m.userId)?.takeIf { it !== m }
            others = room.values.toList()
            m.role = if (others.isEmpty()) "CALLER" else "CALLEE"
            room[m.userId] = m
        }
        replaced?.let { runCatching { it.socket.close(1000, "replaced") } }
        val group = m.callType == groupCallType
        val joinOk = authPayload(m).put("reconnect", json.optJSONObject("payload")?.optInt("reconnect", 0) ?: 0)
        send(m, envelope(m, "JOIN_OK", joinOk))
        // Relayed JOIN: the client's envelope, its payload extended with who joined.
        val payload = (json.optJSONObject("payload") ?: JSONObject()).put("userId", m.userId).put("role", m.role)
        if (group) playUrl(m)?.let { payload.put("playUrl", it) }
        val relayed = JSONObject(json.toString()).put("payload", payload).toString()
        others.forEach { send(it, relayed, "JOIN") }
        if (!group && others.isNotEmpty()) {
            send(m, envelope(m, "READY", JSONObject().put("role", "CALLEE").put("peerId", others.first().userId)))
        }
    }

    private fun removeMember(m: Member, payload: JSONObject, original: JSONObject?) {
        val others = synchronized(lock) {
            val room = rooms[m.roomKey] ?: return
            if (room[m.userId] !== m) return
            room.remove(m.userId)
            if (room.isEmpty()) rooms.remove(m.roomKey)
            room.values.toList()
        }
        val leave = (original?.let { JSONObject(it.toString()) } ?: envelope(m, "LEAVE", null).put("from", m.userId))
            .put("payload", payload)
        leave.remove("to")
        others.forEach { send(it, leave.toString(), "LEAVE") }
    }

    /** JOIN_OK / AUTH_OK payload: role, participants (with playUrl for GROUP), publishUrl. */
    private fun authPayload(m: Member): JSONObject {
        val group = m.callType == groupCallType
        val payload = JSONObject().put("role", m.role)
        val participants = JSONArray()
        synchronized(lock) { rooms[m.roomKey]?.values?.filter { it !== m }?.toList() ?: emptyList() }.forEach { o ->
            val p = JSONObject().put("userId", o.userId).put("role", o.role)
            if (group) playUrl(o)?.let { p.put("playUrl", it) }
            participants.put(p)
        }
        payload.put("participants", participants)
        if (group) publishUrl(m)?.let { payload.put("publishUrl", it) }
        if (tokenExpiresAt > 0) payload.put("tokenExpiresAt", tokenExpiresAt)
        if (idleTimeoutSeconds > 0) payload.put("idleTimeoutSeconds", idleTimeoutSeconds)
        return payload
    }

    /** Stream "<callId>_<userId>" under app "live", as the SDK's group publisher names it. */
    fun publishUrl(m: Member): String? = whipBaseUrl?.let { "${it.trimEnd('/')}/live/${m.callId}_${m.userId}" }
    fun playUrl(m: Member): String? = publishUrl(m)

    private fun envelope(m: Member, type: String, payload: JSONObject?): JSONObject = JSONObject().apply {
        put("seq", seq.getAndIncrement())
        put("type", type)
        put("appId", m.appId)
        put("callId", m.callId)
        put("from", "server")
        put("callType", m.callType)
        put("timestamp", System.currentTimeMillis())
        if (m.userId.isNotEmpty()) put("to", m.userId)
        if (payload != null) put("payload", payload)
    }

    private fun send(m: Member, json: JSONObject) = send(m, json.toString(), json.optString("type"))

    private fun send(m: Member, text: String, type: String) {
        sent.add(type, text)
        m.socket.send(text)
    }

    companion object {
        /** Args: port [whipBaseUrl [groupCallType]]. Prints the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SignalingServer(args.getOrNull(1), args.getOrNull(2)?.toIntOrNull() ?: 2)
            val port = server.start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println("SignalingServer listening on port $port (ws://127.0.0.1:$port/ws/signaling)")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            CountDownLatch(1).await()
        }
    }
}
