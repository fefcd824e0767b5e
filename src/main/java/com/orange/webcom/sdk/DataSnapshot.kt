package com.orange.webcom.sdk

import com.orange.webcom.sdk.internal.Path
import com.orange.webcom.sdk.internal.plus
import com.orange.webcom.sdk.internal.json.DatasyncComposite
import com.orange.webcom.sdk.internal.json.DatasyncObject
import com.orange.webcom.sdk.internal.json.DatasyncValue
import com.orange.webcom.sdk.internal.json.JSONValueImpl

import java.net.URL

/**
 * A DataSnapshot instance contains data from a Webcom location.
 * Any time you read data from a Webcom location, you receive the data as a **DataSnapshot**.
 * A **DataSnapshot** is passed to the event callbacks you attach with *onCompleted* or *onValue*.
 *
 * A **DataSnapshot** won't change over time. It is a snapshot of the data at the time
 * a snapshot is generated. If you call *value* from the snapshot again, it will return
 * the same data.
 *
 * @hide
 * @constructor
 * @param name The location's name
 * @param url The URL of the location
 * @param data The data
 */
class DataSnapshot internal constructor(private val name: String?, private val url: URL, private val data: DatasyncValue) {
    /** The children */
    private val myChildren: List<DataSnapshot> by lazy { data.let { data ->
        when (data) {
            is DatasyncObject -> data.keys().asSequence().map({ child(it) }).toMutableList()
            else -> mutableListOf()
        }
    }}

    /** The reference */
    private val ref: Webcom by lazy { Webcom(url) }

    /** The JSON value */
    private val myJSON: JSONValue by lazy { JSONValueImpl(data) }

    /** The number of children for this snapshot */
    private val myNumChildren: Int by lazy { if (data is DatasyncComposite) data.length() else 0 }

    /**
     * Get the data as a JSON value
     * @return The JSON value
     */
    fun getJSON(): JSONValue {
        // Built once and reused, consistent with the snapshot never changing.
        return myJSON
    }

    /**
     * Returns a Webcom reference to the location that generated this snapshot.
     * @return The url ref as Webcom
     */
    fun ref(): Webcom {
        return ref
    }

    /**
     * Fetch the native data. For complex types this will convert objects with sequential integer
     * keys to arrays.
     * @param extractArrays Extract arrays
     * @return The actual data
     */
    @JvmOverloads
    fun value(extractArrays: Boolean = true): Any? {
        // With extractArrays, objects keyed 0, 1, 2... come back as arrays; pass false to keep
        // them as maps.
        return data.toNative(extractArrays)
    }

    /**
     * Reflects the data contained in this snapshot
     * @param type The type
     * @return The data
     */
    fun <T> value(type: Class<T>): T? {
        return data.convertTo(type)
    }

    /**
     * Reflects the data contained in this snapshot
     * @param type The type
     * @return The data
     */
    fun <T> valueList(type: Class<T>): List<T> = myJSON.getValueAsListOf(type)

    /**
     * Reflects the data contained in this snapshot
     * @param type The type
     * @return The data
     */
    fun <T> valueMap(type: Class<T>): Map<String, T?> = myJSON.getValueAsMapOf(type)

    /**
     * Export the value of this snapshot as a simple Java object
     * @return The value
     */
    fun exportVal(): DatasyncValue {
        return data
    }

    /**
     * Returns the key name of the location that generated this DataSnapshot.
     * @return The key
     */
    fun name(): String? {
        return name
    }

    /**
     * Gets another DataSnapshot for the location at the specified relative path. The relative path can
     * either be a simple child name (for example, "users") or a deeper slash-separated path
     * (for example, "users/name/first"). If the child location has no data, an empty DataSnapshot
     * (that is, a DataSnapshot whose value is null) is returned.
     * @param childPath Path to a child
     * @return The child snapshot
     */
    fun child(childPath: String): DataSnapshot {
        // Each path segment moves one level down; an empty path returns this snapshot itself.
        var res: DataSnapshot = this
        val path = Path(childPath)
        for (part in path.parts) {
            // A segment under a non-object value, or a missing key, yields a NULL snapshot instead
            // of throwing, so deeper segments keep resolving to NULL.
            val child = when {
                res.data is DatasyncObject -> res.data.get(part)
                else -> DatasyncValue.NULL
            }
            // The URL grows one segment per step, so "users/name" gives base/users/name, and the
            // name is the last segment.
            res = DataSnapshot(part, url + Path(part), child)
        }
        return res
    }

    /**
     * Returns a DataSnapshot enumerator that extracts child snapshots in their default order.
     * @return the children
     */
    fun children(): List<DataSnapshot> {
        // Only objects produce children; any other value gives an empty list.
        return myChildren
    }

    /**
     * Get number of children for this snapshot
     * @return The number of children
     */
    fun numChildren(): Int {
        return myNumChildren
    }

    /**
     * Does this snapshot have any children
     * @return If there are any children
     */
    fun hasChildren(): Boolean {
        return numChildren() > 0
    }

    /**
     * Whether the data contained in this snapshot has the specified child key.
     * @param key The key
     * @return Does it contain the child key
     */
    fun hasChild(key: String): Boolean {
        // Only object values have keys, so leaves and arrays always answer false.
        return when (this.data) {
            is DatasyncObject -> this.data.has(key)
            else -> false
        }
    }
}
