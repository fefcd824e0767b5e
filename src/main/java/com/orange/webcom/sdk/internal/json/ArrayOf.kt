/*
 * Type descriptor for arrays; its class is derived once from a zero-length array of the element
 * class.
 */
package com.orange.webcom.sdk.internal.json

internal data class ArrayOf(val type: DeserTypeInfo): DeserTypeInfo() {
    private val cachedClass: Class<*> by lazy { java.lang.reflect.Array.newInstance(type.asClass(), 0).javaClass }
    override fun asClass(): Class<*> = cachedClass
}
