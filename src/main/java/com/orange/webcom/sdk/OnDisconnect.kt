package com.orange.webcom.sdk

import com.orange.webcom.sdk.internal.json.DatasyncValue

/**
 * This class represents an OnDisconnect object.
 * An OnDisconnect object allows you to set events to trigger when your client disconnects
 * from Webcom.
 *
 * @constructor
 * @param ref The reference
 */
class OnDisconnect(private val ref: Webcom) {
    /**
     * Set data at the Webcom location on the server when the client disconnects.
     * @param value The value to set
     * @param callback The callback
     */
    fun set(value: Any?, callback: OnComplete?) {
        // The value is wrapped now and stored remotely; the server applies it only when this
        // client disconnects.
        ref.proxy.onDisconnectSet(DatasyncValue.wrap(value), callback)
    }

    /**
     * Update data at the Webcom location on the server when the client disconnects.
     * @param value The value to set
     * @param callback The callback
     */
    fun update(value: Any?, callback: OnComplete?) {
        // Like set, but the value is merged into the location at disconnect rather than replacing
        // it.
        ref.proxy.onDisconnectUpdate(DatasyncValue.wrap(value), callback)
    }

    /**
     * Cancel any previously set onDisconnect events.
     * @param callback The callback
     */
    fun cancel(callback: OnComplete?) {
        // Clears every pending disconnect action for this reference, whether set, update or
        // remove.
        ref.proxy.onDisconnectCancel(callback)
    }

    /**
     * Remove the Webcom location when the client disconnects.
     * @param callback The callback
     */
    fun remove(callback: OnComplete?) {
        ref.proxy.onDisconnectRemove(callback)
    }
}
