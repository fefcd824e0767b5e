/*
 * Wraps an org.json JSONArray as a composite value that exposes each element by index as a
 * DatasyncValue. It converts the whole array into Java arrays, lists, index-keyed maps or plain
 * native collections. Conversions recurse through the inherited deserialize, which picks each
 * element's target from a DeserTypeInfo.
 */
package com.orange.webcom.sdk.internal.json

import org.json.JSONArray

class DatasyncArray(private val native: JSONArray): DatasyncComposite(), Iterable<Pair<Int, DatasyncValue>> {
    override fun iterator(): Iterator<Pair<Int, DatasyncValue>> =
            (0 until length()).iterMap { it to get(it) }

    override fun length(): Int = native.length()
    override fun values(): Iterator<DatasyncValue> = (0 until length()).iterMap { get(it) }
    override fun toString() = native.toString()

    operator fun get(idx: Int): DatasyncValue {
        val len = length()
        if (idx < 0 || len <= idx) {
            throw IndexOutOfBoundsException(idx.toString())
        }

        // JSON null maps to the shared NULL value instead of going through the native conversion.
        return if(native.isNull(idx)) DatasyncValue.NULL else DatasyncValue.nativeJSONToDatasyncValue(native.get(idx))
    }

    override fun <T> convertTo(clazz: Class<T>): T? =
            if(!clazz.isArray) {
                throw IllegalArgumentException("cannot convert a DatasyncArray to " + clazz.simpleName)
            } else
                convertToArrayOf(LeafClass(clazz.componentType!!)) as T?

    override fun convertToListOf(type: DeserTypeInfo): List<*> =
            this.map { deserialize(it.second, type) }

    /**
     * Indices become string keys, so [a, b] maps to {"0": a, "1": b}.
     */
    override fun convertToMapOf(type: DeserTypeInfo): Map<String, *> =
            this.map { (idx, value) -> idx.toString() to deserialize(value, type) }.toMap()

    override fun convertToArrayOf(type: DeserTypeInfo): Any {
        val arr = java.lang.reflect.Array.newInstance(type.asClass(), this.length())
        forEach { (idx, value) ->
            java.lang.reflect.Array.set(arr, idx, deserialize(value, type)) }
        return arr
    }

    /**
     * With extractArrays the result is a List, otherwise a Map keyed by the Int index.
     */
    override fun toNative(extractArrays: Boolean): Any =
            if(extractArrays) values().map { it.toNative(true) }.asSequence().toList()
            else values().withIndex().map { it.index to it.value.toNative(false) }.asSequence().toMap()
}
