package com.orange.webcom.sdk

/**
 * Object designed for on request callbacks
 */
interface OnValue : Callback {
    /**
     * Method designed to handle operation on value complete
     */
    fun onValue(value: JSONValue)
}
