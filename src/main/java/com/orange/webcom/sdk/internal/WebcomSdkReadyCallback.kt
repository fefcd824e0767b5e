/*
 * Declares a single no-argument callback method for implementers to supply.
 */
package com.orange.webcom.sdk.internal

interface WebcomSdkReadyCallback {
    fun onWebcomSdkReady()
}
