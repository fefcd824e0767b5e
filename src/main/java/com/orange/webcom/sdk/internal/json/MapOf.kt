/*
 * Describes a map target type with a nested type, reporting Map as its class.
 */
package com.orange.webcom.sdk.internal.json

internal data class MapOf(val type: DeserTypeInfo) : DeserTypeInfo() {
    override fun asClass(): Class<*> = Map::class.java
}
