package com.orange.webcom.sdk

/**
 * Object designed for on request callbacks
 */
interface Callback {
    /**
     * Error reporting is shared by every request callback interface.
     */
    fun onError(error: WebcomError)
}
