package com.orange.webcom.sdk

import java.io.Serializable

/**
 * Options to be provided when connecting to Webcom.
 */
class WebcomOptions(
    persist: Boolean = false,
    goOnline: Boolean = true,
    wsProtocol: Int = 5
) : Serializable {
    var persist = false
    var goOnline = true
    var wsProtocol = 5

    /**
     * Copies constructor arguments into the mutable fields, so the options can still be changed
     * after construction.
     */
    init {
        this.persist = persist
        this.goOnline = goOnline
        this.wsProtocol = wsProtocol
    }
}
