/*
 * Callbacks for losing, gaining or switching the network transport.
 */
package com.orange.webcom.sdk.internal

interface NetworkStateListener {

    fun onConnectionLost()

    fun onConnectionAvailable(transport: Transport)

    fun onConnectionSwitch(from: Transport, to: Transport)

}
