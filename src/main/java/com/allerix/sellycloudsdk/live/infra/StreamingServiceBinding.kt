/*
 * Manages one binding to the streaming service. bind starts the connection and a timeout
 * coroutine. runWhenBound either runs work at once or queues it. onServiceConnected stores the
 * service, notifies the owner and drains that queue. close cancels the timeout, drops queued work
 * and unbinds, which leaves the object ready for a fresh bind.
 */
package com.allerix.sellycloudsdk.live.infra

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.allerix.sellycloudsdk.internal.StreamingService
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Binds the SDK's [StreamingService]. Work handed to [runWhenBound] before the connection comes
 * is queued and runs in order once bound; a refused bind or one that does not connect within
 * [bindTimeoutMs] is reported through [onBindFailed].
 */
internal class StreamingServiceBinding(
    private val context: Context,
    private val bindTimeoutMs: Long,
    private val scope: CoroutineScope,
    private val onBindFailed: (LiveStreamingError) -> Unit,
    private val onServiceBound: (StreamingService) -> Unit,
    private val onServiceDisconnected: () -> Unit,
    private val tag: String,
) {
    private var service: StreamingService? = null
    private val pending = mutableListOf<(StreamingService) -> Unit>()
    private var timeoutJob: Job? = null
    /**
     * Set only after bindService succeeds; it makes bind idempotent and tells close whether
     * unbindService is needed.
     */
    private var bindRequested = false

    val isBound: Boolean get() = service != null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            timeoutJob?.cancel()
            // A binder of another type is ignored, and the service stays unset.
            val svc = (binder as? StreamingService.LocalBinder)?.service ?: return
            service = svc
            onServiceBound(svc)
            // The queue is copied and cleared before it runs. A throwing action is logged and
            // skipped without stopping the rest. An action that calls runWhenBound runs at once,
            // because service is already set.
            val actions = pending.toList()
            pending.clear()
            actions.forEach { action ->
                try {
                    action(svc)
                } catch (e: Throwable) {
                    Log.w(tag, "pending action error: ${e.message}")
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing service makes later runWhenBound calls queue again; bindRequested stays
            // true.
            service = null
            onServiceDisconnected()
        }
    }

    fun bind() {
        if (bindRequested) return
        // A thrown exception counts the same as a refused bind.
        val bound = try {
            context.bindService(Intent(context, StreamingService::class.java), connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.w(tag, "bindService failed: ${e.message}")
            false
        }
        // On refusal bindRequested stays false, so a later bind call can try again.
        if (!bound) {
            onBindFailed(LiveStreamingError.ServiceBindFailed("bindService refused"))
            return
        }
        bindRequested = true
        timeoutJob = scope.launch {
            delay(bindTimeoutMs)
            // Fires only if no connection has arrived; queued work is dropped, not run.
            if (service == null) {
                pending.clear()
                onBindFailed(LiveStreamingError.ServiceBindFailed("bind timed out after ${bindTimeoutMs}ms"))
            }
        }
    }

    fun runWhenBound(block: (StreamingService) -> Unit) {
        val svc = service
        // Before a connection, or after a disconnect, blocks wait in order for the next
        // onServiceConnected.
        if (svc != null) block(svc) else pending.add(block)
    }

    fun getServiceOrNull(): StreamingService? = service

    fun close() {
        timeoutJob?.cancel()
        pending.clear()
        // unbindService is called only for a bind that succeeded; any exception from it is
        // swallowed.
        if (bindRequested) {
            try { context.unbindService(connection) } catch (_: Exception) {}
        }
        bindRequested = false
        service = null
    }
}
