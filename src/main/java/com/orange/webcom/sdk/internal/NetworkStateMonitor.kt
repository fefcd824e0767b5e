/*
 * Tracks the device's current network transport and its doze (device idle) state, and forwards
 * every change to registered listeners. init connects the platform sources. On newer API levels a
 * default-network callback feeds switchToTransport, and on older ones the connectivity broadcast
 * does. A separate device-idle broadcast toggles the idle flag. switchToTransport reports
 * available, lost or switch events, but it stays silent while idle and still records the new
 * transport, so waking can announce the latest one. A listener can register before or after init
 * and is given the current state when it registers.
 */
package com.orange.webcom.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.PowerManager
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

internal object NetworkStateMonitor {
    /**
     * The copy-on-write list lets platform callbacks iterate over listeners while others are being
     * added, without any locking.
     */
    private val listeners = CopyOnWriteArrayList<NetworkStateListener>()
    /**
     * Volatile because system callbacks write these fields while registerListener may read them
     * from another thread.
     */
    @Volatile private var transport: Transport = Transport.NONE
    @Volatile private var idle = false

    fun registerListener(listener: NetworkStateListener) {
        listeners.add(listener)
        // A new listener is told the current state at once, so it does not wait for the next
        // change; while idle, the connection counts as lost.
        when {
            idle || transport == Transport.NONE -> listener.onConnectionLost()
            else -> listener.onConnectionAvailable(transport)
        }
    }

    /**
     * Only real transitions are reported. NONE to X gives available, X to NONE gives lost, and X
     * to Y gives a switch; for example, WIFI then CELLULAR calls onConnectionSwitch(WIFI,
     * CELLULAR). Setting the same transport twice does nothing.
     */
    internal fun switchToTransport(newTransport: Transport) {
        if (transport != newTransport) {
            // While idle, listeners have already been told of a loss, so nothing is sent here; the
            // assignment below still runs, so waking reports the current transport.
            if (!idle) {
                if (transport == Transport.NONE) {
                    for (listener in listeners) {
                        listener.onConnectionAvailable(newTransport)
                    }
                } else if (newTransport == Transport.NONE) {
                    for (listener in listeners) {
                        listener.onConnectionLost()
                    }
                } else {
                    for (listener in listeners) {
                        listener.onConnectionSwitch(transport, newTransport)
                    }
                }
            }
            transport = newTransport
        }
    }

    /**
     * The first block uses a bare return, which exits init, so a missing ConnectivityManager also
     * skips the idle setup; the second block's return@run leaves only that block.
     */
    fun init(context: Context) {
        run {
            val manager =
                runCatching { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }.getOrNull() ?: return

            // The check is strictly greater than N, so API 24 itself takes the broadcast branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {

                    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                        val info = manager.getNetworkInfo(network)
                        // Only connected networks change the transport; losing the default network
                        // is handled by onLost, as is a network gone before this callback.
                        if (info?.isConnected == true) {
                            when {
                                // Wifi is checked before cellular, so a network that reports both
                                // counts as WIFI; any other transport maps to OTHER.
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> switchToTransport(Transport.WIFI)
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> switchToTransport(Transport.CELLULAR)
                                else -> switchToTransport(Transport.OTHER)
                            }
                        }
                    }

                    override fun onLosing(network: Network, maxMsToLive: Int) {
                        super.onLosing(network, maxMsToLive)
                    }

                    // Any loss of the default network reports NONE; the next default network
                    // arrives through onCapabilitiesChanged.
                    override fun onLost(network: Network) {
                        switchToTransport(Transport.NONE)
                    }
                })
            } else {
                // Detect network by broadcast event
                val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                            if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                                val info = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
                                val newTransport = when {
                                    // Type names are matched by lowercase prefix with Locale.ROOT,
                                    // so the device locale cannot alter the comparison; "WIFI"
                                    // maps to WIFI and "MOBILE" to CELLULAR.
                                    info.typeName.lowercase(Locale.ROOT).startsWith("wifi") -> Transport.WIFI
                                    info.typeName.lowercase(Locale.ROOT).startsWith("mobile") -> Transport.CELLULAR
                                    else -> Transport.OTHER
                                }

                                // A disconnect clears the state only if it concerns the current
                                // transport kind, so a lost-cellular broadcast while on wifi
                                // leaves WIFI in place.
                                if (info.isConnected) {
                                    switchToTransport( newTransport)
                                } else if (transport == newTransport) {
                                    switchToTransport(Transport.NONE)
                                }
                            }
                        }
                    }
                }
                // A registration failure is swallowed, and the monitor then stays at its last
                // state.
                runCatching {
                    context.registerReceiver(receiver, filter)
                }
            }
        }

        run {
            val pm = runCatching {
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            }.getOrNull() ?: return@run

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Seeding idle before listening lets registerListener report the right state
                // straight away.
                idle = pm.isDeviceIdleMode

                val filter = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Acting only when the mode differs from the stored flag means repeated
                        // broadcasts send nothing.
                        if (intent.action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED && pm.isDeviceIdleMode != idle) {
                            if (pm.isDeviceIdleMode) {
                                for (listener in listeners) {
                                    listener.onConnectionLost()
                                }
                            } else {
                                // On waking with no network nothing is sent, since listeners
                                // already got a loss when idle began.
                                if (transport != Transport.NONE) {
                                    for (listener in listeners) {
                                        listener.onConnectionAvailable(transport)
                                    }
                                }
                            }

                            idle = pm.isDeviceIdleMode
                        }
                    }
                }
                runCatching {
                    context.registerReceiver(receiver, filter)
                }
            }
        }
    }
}
