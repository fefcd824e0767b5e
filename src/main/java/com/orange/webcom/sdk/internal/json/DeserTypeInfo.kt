/*
 * Sealed description of a deserialization target; asClass gives its raw class.
 */
package com.orange.webcom.sdk.internal.json

sealed class DeserTypeInfo {
    abstract fun asClass(): Class<*>
}
