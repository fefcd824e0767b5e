package com.orange.webcom.sdk.internal

import java.lang.reflect.Constructor
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

internal class ReferenceCountingCachingFactory<K, V : ReferenceCounted>(constructorParamType:Class<K>, objType: Class<V>) {
    private val lock = Any()
    val constructor: Constructor<V> = objType.getConstructor(constructorParamType)

    private data class CacheEntry<T>(val cached:T, val refCount: AtomicInteger = AtomicInteger(1))
    private val cache = HashMap<K, CacheEntry<V>>()

    /**
     * Get a reference if already cached
     * @param key key
     * @return a Reference counted object
     */
    fun tryGet(key: K): V? {
        synchronized(lock) {
            cache[key]?.apply {
                return cached
            } ?: run {
                return null
            }
        }
    }

    /**
     * Get a cached reference or create one if it does not exist
     * @param key key
     * @return a Reference counted object
     */
    operator fun get(key: K): V {
        // A cached entry is counted under the lock, so a concurrent release cannot drop it first.
        val existing : CacheEntry<V>? = synchronized(lock) {
             cache[key]?.apply { refCount.incrementAndGet() }
        }
        if(existing == null) {
            val newValue : V = constructor.newInstance(key)
            return synchronized(lock) {
                val existingLater = cache[key]
                if (existingLater != null) {
                    val count = existingLater.refCount.incrementAndGet()
                    existingLater.cached.onReferenceAcquired(count)
                    existingLater.cached
                } else {
                    cache[key] = CacheEntry(newValue)
                    newValue
                }
            }
        } else {
            existing.cached.onReferenceAcquired(existing.refCount.get())
            return existing.cached
        }
    }

    /**
     * Ref an existing value
     *
     * @param key key
     * @return number of refs
     */
    fun ref(key: K): Int? {
        return synchronized(lock) {
            cache[key]?.let {
                it.refCount.incrementAndGet()
            }
        }
    }

    /**
     * Release a reference
     *
     * @param key key
     */
    fun release(key: K)  {
        synchronized(lock) {
            cache[key]?.apply {
                val count = refCount.decrementAndGet()
                if (count == 0) {
                    cache.remove(key)
                }
                cached.onReferenceReleased(count)
            } ?: throw IllegalStateException("trying to release a non cached reference")
        }
    }
}
