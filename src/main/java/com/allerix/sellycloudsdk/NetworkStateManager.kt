/*
 * One shared instance registers a single default-network callback on the first successful start
 * and passes each onAvailable and onLost to every listener in the list at that moment. Listeners
 * may be added before or after start, and one that is already present is not added twice.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners when the default network comes and goes, from ConnectivityManager's
 * network callbacks.
 */
class NetworkStateManager private constructor() {

    interface NetworkStateListener {
        fun onNetworkAvailable()
        fun onNetworkLost()
    }

    private val listeners = CopyOnWriteArrayList<NetworkStateListener>()
    private var started = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Runs on the thread ConnectivityManager uses for callbacks, which is not necessarily
            // the main thread.
            listeners.forEach { it.onNetworkAvailable() }
        }

        override fun onLost(network: Network) {
            listeners.forEach { it.onNetworkLost() }
        }
    }

    @Synchronized
    fun start(context: Context) {
        if (started) return
        // Without a ConnectivityManager, started stays false, so a later start tries again.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        cm.registerDefaultNetworkCallback(callback)
        started = true
    }

    fun addNetworkStateListener(listener: NetworkStateListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeNetworkStateListener(listener: NetworkStateListener) {
        listeners.remove(listener)
    }

    companion object {
        private val instance = NetworkStateManager()

        fun getInstance(): NetworkStateManager = instance
    }
}
