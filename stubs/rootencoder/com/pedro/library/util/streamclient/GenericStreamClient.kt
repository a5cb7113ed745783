// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.library.util.streamclient

import com.pedro.common.ConnectChecker
import com.pedro.common.socket.base.SocketType
import com.pedro.rtmp.flv.SellyStreamCipher
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The stream's connection: a TCP socket to the URL's host and port (no RTMP handshake or codec).
 * Payloads queued by the stream (at most [getCacheSize], more are dropped) are written as
 * packets of type byte (8 audio, 9 video, as FLV tags), 4-byte big-endian length and the
 * payload, XORed by [SellyStreamCipher] while a key is enabled.
 */
class GenericStreamClient internal constructor(private val checker: ConnectChecker) {
    private class Packet(val type: Int, val payload: ByteArray)

    private val queue = LinkedBlockingQueue<Packet>(CACHE_SIZE)
    private val retryTimer = Executors.newSingleThreadScheduledExecutor { Thread(it, "rtmp-retry").apply { isDaemon = true } }
    private var pendingRetry: ScheduledFuture<*>? = null
    @Volatile private var session: Session? = null
    @Volatile private var url: String? = null
    @Volatile private var reTries = 0
    @Volatile private var audioKbps = 0L
    @Volatile private var videoKbps = 0L
    @Volatile private var rttMs = 0L
    var socketType = SocketType.KTOR; private set
    @Volatile var onlyAudio = false; private set
    var logs = true; private set

    /**
     * The socket type is only stored, and every connection uses a plain java.net.Socket, whereas
     * RootEncoder picks its socket implementation from this value.
     */
    fun setSocketType(type: SocketType) { socketType = type }
    fun setOnlyAudio(onlyAudio: Boolean) { this.onlyAudio = onlyAudio }
    fun setLogs(enabled: Boolean) { logs = enabled }
    fun setReTries(reTries: Int) { this.reTries = reTries }
    fun getItemsInCache(): Int = queue.size
    fun getCacheSize(): Int = CACHE_SIZE
    fun getSentAudioBitrateKbps(): Long = audioKbps
    fun getSentVideoBitrateKbps(): Long = videoKbps
    /** Duration of the last TCP connect, in ms. */
    fun getRttMs(): Long = rttMs

    /** Reconnects to [backupUrl] (else the last URL) after [delay] ms while retries are left. */
    @Synchronized
    fun reTry(delay: Long, reason: String, backupUrl: String? = null): Boolean {
        val target = backupUrl ?: url ?: return false
        if (reTries <= 0) return false
        reTries--
        session?.close()
        pendingRetry = retryTimer.schedule({ if (url != null) connect(target) }, delay, TimeUnit.MILLISECONDS)
        return true
    }

    @Synchronized
    internal fun connect(url: String) {
        this.url = url
        session?.close()
        queue.clear()
        session = Session(url).also { s -> Thread(s::run, "rtmp-connection").apply { isDaemon = true }.start() }
    }

    @Synchronized
    internal fun disconnect() {
        url = null
        pendingRetry?.cancel(false)
        session?.close()
        session = null
        queue.clear()
        audioKbps = 0
        videoKbps = 0
    }

    internal fun release() { disconnect(); retryTimer.shutdownNow() }

    internal fun send(type: Int, payload: ByteArray) {
        if (session?.connected == true) queue.offer(Packet(type, payload))
    }

    private inner class Session(private val url: String) {
        @Volatile var connected = false
        private val closed = AtomicBoolean(false)
        @Volatile private var socket: Socket? = null

        fun close() {
            closed.set(true)
            connected = false
            runCatching { socket?.close() }
        }

        private fun fail(reason: String) {
            if (closed.compareAndSet(false, true)) {
                connected = false
                runCatching { socket?.close() }
                checker.onConnectionFailed(reason)
            }
        }

        fun run() {
            checker.onConnectionStarted(url)
            if (!url.startsWith("rtmp://")) return fail("Unsupported protocol. Only support rtmp, rtsp and srt")
            val match = URL_REGEX.matchEntire(url)
                ?: return fail("Endpoint malformed, should be: rtmp://ip:port/appname/streamname")
            val s = Socket().also { socket = it }
            try {
                val start = System.nanoTime()
                s.connect(InetSocketAddress(match.groupValues[1], match.groupValues[2].toIntOrNull() ?: 1935), 5000)
                rttMs = (System.nanoTime() - start) / 1_000_000
            } catch (e: IOException) {
                return fail("Error configure stream, ${e.javaClass.simpleName}" + (e.message?.let { ": $it" } ?: ""))
            }
            if (closed.get()) return run { s.close() }
            connected = true
            // Success is reported right after the TCP connect, and onAuthSuccess and onAuthError
            // are never called, whereas RootEncoder reports them after the RTMP handshake when the
            // server asks for credentials.
            checker.onConnectionSuccess()
            Thread({ readUntilClosed(s) }, "rtmp-reader").apply { isDaemon = true }.start()
            writeLoop(DataOutputStream(BufferedOutputStream(s.getOutputStream())))
        }

        private fun readUntilClosed(s: Socket) {
            val buffer = ByteArray(4096)
            try {
                while (s.getInputStream().read(buffer) >= 0) Unit
                fail("Connection closed by server, unexpected end of stream")
            } catch (e: IOException) {
                fail("Error receive packet, ${e.message}")
            }
        }

        private fun writeLoop(out: DataOutputStream) {
            var windowStart = System.currentTimeMillis()
            var audioBytes = 0L
            var videoBytes = 0L
            try {
                while (!closed.get()) {
                    queue.poll(50, TimeUnit.MILLISECONDS)?.let { p ->
                        out.writeByte(p.type)
                        out.writeInt(p.payload.size)
                        out.write(SellyStreamCipher.transform(p.payload))
                        if (queue.isEmpty()) out.flush()
                        if (p.type == AUDIO) audioBytes += p.payload.size + 5 else videoBytes += p.payload.size + 5
                    }
                    val elapsed = System.currentTimeMillis() - windowStart
                    if (elapsed >= 1000 && !closed.get()) {
                        audioKbps = audioBytes * 8 / elapsed
                        videoKbps = videoBytes * 8 / elapsed
                        checker.onNewBitrate((audioBytes + videoBytes) * 8 * 1000 / elapsed)
                        audioBytes = 0
                        videoBytes = 0
                        windowStart = System.currentTimeMillis()
                    }
                }
            } catch (e: IOException) {
                fail("Error send packet, ${e.message}")
            }
        }
    }

    internal companion object {
        const val AUDIO = 8
        const val VIDEO = 9
        const val CACHE_SIZE = 200
        private val URL_REGEX = Regex("""rtmp://([^/:?#]+)(?::(\d+))?/([^/?#]+)/(.+)""")
    }
}
