/*
 * Implements the public JSONValue interface over one DatasyncValue and converts on demand: raw
 * getters go through toNative, and typed getters go through convertTo. Property access works only
 * when the wrapped value is a DatasyncObject and otherwise yields null. The property variants wrap
 * the child value in a new JSONValueImpl and reuse the value-level methods.
 */
package com.orange.webcom.sdk.internal.json

import com.orange.webcom.sdk.JSONValue

public class JSONValueImpl(
        val data: DatasyncValue
) : JSONValue {
    override public fun stringify(): String {
        // Scalars print their native value, so a string gives its raw text, while objects and
        // arrays use their own toString serialization.
        return if (data is DatasyncScalar<*>) data.toNative().toString() else data.toString()
    }

    override public fun getValue(): Any? {
        return data.toNative()
    }

    internal operator fun get(property: String): DatasyncValue? {
        // Null both when data is not an object and when the key is absent, so callers cannot tell
        // those cases apart.
        return (data as? DatasyncObject)?.let { if (it.has(property)) it[property] else null }
    }

    override public fun getProperty(property: String): Any? {
        return get(property)?.toNative()
    }

    override public fun <T: Any> getValueAs(type: Class<T>): T? {
        return data.convertTo(type)
    }

    override public fun <T: Any> getPropertyAs(property: String, type: Class<T>): T? {
        return (data as? DatasyncObject)?.get(property)?.convertTo(type)
    }

    override public fun <T: Any> getValueAsListOf(type: Class<T>): List<T>? {
        // Arrays keep element order and objects are read in sortedKeys order; elements whose
        // conversion yields null are dropped instead of failing the whole list.
        return when (data) {
            is DatasyncArray -> data.values().asSequence().map { it.convertTo(type) }.filterNotNull().toMutableList()
            is DatasyncObject -> data.sortedKeys.map { data[it].convertTo(type) }.filterNotNull().toMutableList()
            else -> null
        }
    }

    override public fun <T: Any> getPropertyAsListOf(property: String, type: Class<T>): List<T>? {
        return get(property)?.let { JSONValueImpl(it).getValueAsListOf(type) }
    }

    override public fun <T: Any> getValueAsMapOf(type: Class<T>): Map<String, T>? {
        return when (data) {
            is DatasyncObject -> data.asSequence().map { it.first to it.second.convertTo(type) }.fold(HashMap<String, T>()) { acc, (str, t) ->
                acc.apply {
                    // Unlike the list variant, one entry that fails to convert makes the whole
                    // result null, because this return leaves the method from inside the fold.
                    if (t != null) {
                        this[str] = t
                    } else {
                        return null
                    }
                }
            }
            else -> null
        }
    }

    override public fun <T: Any> getPropertyAsMapOf(property: String, type: Class<T>): Map<String, T>? {
        return get(property)?.let { JSONValueImpl(it).getValueAsMapOf(type) }
    }
}
