package com.orange.webcom.sdk.internal.json

/**
 * abstract class for scalar wrappers
 */
abstract class DatasyncScalar<out T> : DatasyncValue() {

    /**
     * Returned unchanged by toNative.
     */
    abstract val value : T

    /**
     * deserialize the scalar into a native singleton value
     */
    override fun toNative(extractArrays: Boolean) = value
}
