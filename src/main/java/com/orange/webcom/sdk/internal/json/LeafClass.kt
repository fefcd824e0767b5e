/*
 * Plain target type with no element type; asClass returns the wrapped class unchanged.
 */
package com.orange.webcom.sdk.internal.json

internal data class LeafClass(val clazz: Class<*>): DeserTypeInfo() {
    override fun asClass(): Class<*> { return clazz }
}
