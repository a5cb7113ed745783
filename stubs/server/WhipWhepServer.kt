// Stand-in server for the project's tests and example: a WHIP/WHEP endpoint over plain HTTP
// (JDK com.sun.net.httpserver) that answers SDP offers with a computed SDP answer. No media flows.
package com.allerix.sellycloudsdk.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * POST (any path) with Content-Type application/sdp and an SDP offer: 201 Created, Location
 * /resource/<id>, body the SDP answer. Empty or non-SDP body, or another content type: 400.
 * DELETE /resource/<id>: 200 and the resource is forgotten, 404 when unknown.
 */
class WhipWhepServer {
    /** One received request. [sdp] is the body as sent (for POST the offer). */
    data class Request(val method: String, val path: String, val query: String?, val contentType: String?, val sdp: String)

    /** A reply, also used by [SignalingServer] when it forwards plain HTTP requests here. */
    data class Reply(val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap())

    private data class Override(var remaining: Int, val status: Int, val body: String)

    /** Every POST received, in order (including those answered by [respondNext] or 400). */
    val offers: MutableList<Request> = CopyOnWriteArrayList()
    /** Every request received (any method), in order. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()
    /** Live resources: id -> the POST that created it. */
    private val resources = ConcurrentHashMap<String, Request>()
    private val overrides = ArrayDeque<Override>()
    private val ids = AtomicLong(1)
    private val random = SecureRandom()
    private var server: HttpServer? = null

    @Volatile
    var port: Int = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port"
    val liveResourceCount: Int get() = resources.size
    fun resourceIds(): Set<String> = resources.keys.toSet()

    /** The next [times] POSTs answer [status] with [body] (e.g. 404, or 201 with an empty body). */
    fun respondNext(times: Int, status: Int, body: String = "") {
        synchronized(overrides) { overrides.addLast(Override(times, status, body)) }
    }

    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "WhipWhepServer").apply { isDaemon = true } }
        http.createContext("/") { exchange -> serve(exchange) }
        http.start()
        server = http
        this.port = http.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = handle(
                exchange.requestMethod, exchange.requestURI.rawPath, exchange.requestURI.rawQuery,
                exchange.requestHeaders.getFirst("Content-Type"), body
            )
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    /** Handles one request; [path] without query, [query] raw or null. */
    fun handle(method: String, path: String, query: String?, contentType: String?, body: String): Reply {
        val request = Request(method.uppercase(), path, query, contentType, body)
        requests.add(request)
        return when (request.method) {
            "POST" -> {
                offers.add(request)
                nextOverride()?.let { return it }
                val sdpType = contentType?.substringBefore(';')?.trim()?.equals("application/sdp", true) == true
                if (!sdpType || !isSdp(body)) return Reply(400, "expected an application/sdp offer\n")
                val id = "r" + ids.getAndIncrement()
                resources[id] = request
                Reply(201, answerFor(body), mapOf("Content-Type" to "application/sdp", "Location" to "/resource/$id"))
            }
            "DELETE" -> {
                val id = path.removePrefix("/resource/")
                if (path.startsWith("/resource/") && resources.remove(id) != null) Reply(200) else Reply(404)
            }
            "OPTIONS" -> Reply(204, headers = mapOf("Accept-Post" to "application/sdp"))
            else -> Reply(405)
        }
    }

    private fun nextOverride(): Reply? = synchronized(overrides) {
        val o = overrides.firstOrNull() ?: return null
        if (--o.remaining <= 0) overrides.removeFirst()
        Reply(o.status, o.body, if (o.body.isEmpty()) emptyMap() else mapOf("Content-Type" to "application/sdp"))
    }

    private fun isSdp(body: String): Boolean {
        val text = body.trim()
        return text.startsWith("v=0") && text.lines().any { it.startsWith("m=") }
    }

    /** Builds the answer: same m-lines and mids in order, direction flipped, first codec only. */
    fun answerFor(offer: String): String {
        val lines = offer.lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
        val sections = mutableListOf<MutableList<String>>()
        for (line in lines) {
            if (line.startsWith("m=")) sections.add(mutableListOf(line))
            else sections.lastOrNull()?.add(line)
        }
        val ufrag = token(8)
        val pwd = token(24)
        val fingerprint = (1..32).joinToString(":") { "%02X".format(random.nextInt(256)) }
        val mids = sections.mapIndexed { i, s -> s.attr("mid") ?: i.toString() }
        val out = StringBuilder()
        fun add(l: String) { out.append(l).append("\r\n") }
        add("v=0")
        add("o=- ${1000000L + random.nextInt(1_000_000)} 2 IN IP4 127.0.0.1")
        add("s=-")
        add("t=0 0")
        add("a=group:BUNDLE ${mids.joinToString(" ")}")
        add("a=msid-semantic: WMS *")
        sections.forEachIndexed { i, s ->
            val m = s[0].split(" ")
            val kind = m[0].removePrefix("m=")
            val proto = m.getOrElse(2) { "UDP/TLS/RTP/SAVPF" }
            val pt = m.getOrNull(3)
            val rejected = m.getOrNull(1) == "0"
            add("m=$kind ${if (rejected) 0 else 9} $proto${if (pt != null) " $pt" else ""}")
            add("c=IN IP4 127.0.0.1")
            add("a=mid:${mids[i]}")
            add("a=ice-ufrag:$ufrag")
            add("a=ice-pwd:$pwd")
            add("a=fingerprint:sha-256 $fingerprint")
            add("a=setup:passive")
            val direction = when (s.firstOrNull { it in DIRECTIONS }?.removePrefix("a=")) {
                "sendonly" -> "recvonly"
                "recvonly" -> "sendonly"
                "inactive" -> "inactive"
                else -> "sendrecv"
            }
            add("a=$direction")
            add("a=rtcp-mux")
            if (kind == "application") {
                s.filter { it.startsWith("a=sctp-port:") || it.startsWith("a=max-message-size:") }.forEach { add(it) }
            } else if (pt != null) {
                s.filter { it.startsWith("a=rtpmap:$pt ") || it.startsWith("a=fmtp:$pt ") || it.startsWith("a=rtcp-fb:$pt ") }
                    .forEach { add(it) }
                if (direction == "sendonly" || direction == "sendrecv") {
                    val ssrc = 10000000L + random.nextInt(90000000)
                    add("a=msid:whipwhep-stream $kind-${mids[i]}")
                    add("a=ssrc:$ssrc cname:whipwhep")
                }
            }
            add("a=candidate:1 1 udp 2130706431 127.0.0.1 $port typ host")
            add("a=end-of-candidates")
        }
        return out.toString()
    }

    private fun List<String>.attr(name: String): String? =
        firstOrNull { it.startsWith("a=$name:") }?.substringAfter(":")?.trim()

    private fun token(length: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return String(CharArray(length) { chars[random.nextInt(chars.length)] })
    }

    companion object {
        private val DIRECTIONS = setOf("a=sendonly", "a=recvonly", "a=sendrecv", "a=inactive")

        /** Starts the server on the port given as first argument (0 or none: any free port). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = WhipWhepServer()
            val port = server.start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println("WhipWhepServer listening on port $port")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            CountDownLatch(1).await()
        }
    }
}
