/*
 * List target whose element type is held in type; asClass always reports List.
 */
package com.orange.webcom.sdk.internal.json

internal data class ListOf(val type: DeserTypeInfo): DeserTypeInfo() {
    override fun asClass(): Class<*> { return List::class.java }
}
