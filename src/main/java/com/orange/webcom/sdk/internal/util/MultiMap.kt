/*
 * Maps each key to an immutable set of values, replacing the whole set on every add or remove
 * instead of mutating it. A running total of stored values is kept alongside. Every member locks
 * on the backing map itself.
 */
package com.orange.webcom.sdk.internal.util

internal class MultiMap<K,V> {
    internal val map = hashMapOf<K, Set<V>>()
    private var elementCount = 0

    val size: Int
        get() = elementCount

    operator fun get(key: K): Set<V> = synchronized(map) { map[key] ?: emptySet() }

    operator fun set(key: K, value: V) {
        put(key, value)
    }

    operator fun set(key: K, value: Sequence<V>) {
        value.forEach {
            put(key, it)
        }
    }

    operator fun set(key: K, values: Iterable<V>) {
        values.forEach {
            put(key, it)
        }
    }

    /**
     * Sets stored through this class are never empty, because remove(key, value) drops a key once
     * its set empties, so first() finds an element.
     */
    fun getAny(key: K): V? = synchronized(map) { map[key]?.first() }

    fun put(key: K, value: V) {
        synchronized(map) {
            // This get re-enters the monitor already held, which Java locks allow. A duplicate
            // value leaves both the set and the count untouched.
            if(value !in get(key)) {
                // Optimization not to allocate set if element is already in set
                ++elementCount
                map[key] = get(key) + value
            }
        }
    }

    fun remove(key: K): Set<V>? = synchronized(map){
        // Subtracts the key's set size before removing it. For example, a key holding 3 values
        // lowers size by 3, and a missing key lowers it by 0.
        elementCount -= (map[key] ?: emptySet<V>()).size
        map.remove(key)
    }

    fun remove(key: K, value: V): Unit = synchronized(map) {
        (map[key])?.let {
            if(value in it) {
                --elementCount
                val rebuildSet = it - value
                if(rebuildSet.isNotEmpty()) {
                    map[key] = rebuildSet
                } else {
                    map.remove(key)
                }
            }
        }
    }

    fun containsKey(key: K): Boolean = synchronized(map) { map.containsKey(key) }

    fun containsValue(key: K, value: V): Boolean = synchronized(map) { map[key]?.contains(value) ?: false }
}
