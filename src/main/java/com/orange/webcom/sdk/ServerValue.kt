/*
 * Exposes TIMESTAMP, a constant single-entry map, to Java as a field.
 */
package com.orange.webcom.sdk

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
