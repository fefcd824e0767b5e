/*
 * Wraps a JSWebcomProxy that, for descriptor-built instances, comes from the shared refCache keyed
 * by QueryDescriptor. finalize releases the entry for proxy.infos. startAt, endAt, limit and
 * equalTo never change this query: each copies the current fields from proxy.infos into a new
 * QueryDescriptor with one part replaced, then builds a new Query through the same cache. Event
 * methods and the two identifier methods forward to the proxy unchanged. ref keeps only repo and
 * path.
 */
package com.orange.webcom.sdk

import com.orange.webcom.sdk.internal.JSWebcomProxy
import com.orange.webcom.sdk.internal.QueryDescriptor
import com.orange.webcom.sdk.internal.ReferenceCountingCachingFactory
import com.orange.webcom.sdk.internal.util.Id
import java.util.Locale

open class Query(internal val proxy: JSWebcomProxy) {
    constructor(descriptor: QueryDescriptor) : this(
        proxyFor(descriptor)
    )

    val uid: Id
        get() = Id(proxy.infos)

    /**
     * Runs when the garbage collector reclaims this object, releasing the cache entry looked up
     * through proxy.infos.
     */
    protected fun finalize() {
        refCache.release(proxy.infos)
    }

    enum class Event {
        VALUE,
        CHILD_ADDED,
        CHILD_REMOVED,
        CHILD_CHANGED;

        override fun toString(): String {
            // Lower-casing uses Locale.ROOT, so CHILD_ADDED always gives "child_added" whatever
            // the device locale.
            return name.lowercase(Locale.ROOT)
        }
    }

    fun off() {
        proxy.off()
    }

    fun off(eventType: Event) {
        proxy.off(eventType)
    }

    fun off(eventType: Event, callback: OnQuery) {
        proxy.off(eventType, callback)
    }

    fun on(eventType: Event, callback: OnQuery) {
        proxy.on(eventType, callback)
    }

    @Throws(UnsupportedOperationException::class)
    @JvmOverloads
    fun endAt(name: String? = null): Query {
        return try {
            // Keeps limit and startName, sets endName, passes null as the sixth argument and
            // always true as the last one.
            val newDescriptor = QueryDescriptor(
                this.proxy.infos.repo,
                this.proxy.infos.path,
                this.proxy.infos.limit,
                this.proxy.infos.startName,
                name,
                null, true
            )
            Query(newDescriptor)
        } catch (exc: IllegalArgumentException) {
            // A descriptor rejected with IllegalArgumentException surfaces to callers as
            // UnsupportedOperationException with the same message.
            throw UnsupportedOperationException(exc.message)
        }
    }

    @Throws(UnsupportedOperationException::class)
    fun equalTo(name: String): Query {
        // The result has startName and endName both set to name, with the last flag true, because
        // endAt runs last.
        return startAt(name).endAt(name)
    }

    @Throws(UnsupportedOperationException::class)
    fun limit(lim: Int): Query {
        return try {
            // Only limit changes; the last flag is kept from proxy.infos.
            val newDescriptor = QueryDescriptor(
                proxy.infos.repo,
                proxy.infos.path,
                lim,
                proxy.infos.startName,
                proxy.infos.endName,
                null,
                proxy.infos.startFromEnd
            )
            Query(newDescriptor)
        } catch (exc: IllegalArgumentException) {
            throw UnsupportedOperationException(exc.message)
        }
    }

    @Throws(UnsupportedOperationException::class)
    @JvmOverloads
    fun startAt(name: String? = null): Query {
        return try {
            // The last flag is true only when name is non-null, so startAt() clears startName and
            // sets the flag to false.
            val newDescriptor = QueryDescriptor(
                proxy.infos.repo,
                proxy.infos.path,
                proxy.infos.limit,
                name,
                proxy.infos.endName,
                null,
                name != null
            )
            Query(newDescriptor)
        } catch (exc: IllegalArgumentException) {
            throw UnsupportedOperationException(exc.message)
        }
    }

    fun once(eventType: Event, callback: OnQuery) {
        proxy.once(eventType, callback)
    }

    fun ref(): Webcom {
        // The two-argument descriptor keeps no limit or start and end bounds.
        return Webcom(QueryDescriptor(proxy.infos.repo, proxy.infos.path))
    }

    fun queryIdentifier(): String {
        return proxy.queryIdentifier()
    }

    fun queryObject(): Map<*, *> {
        return proxy.queryObject()
    }

    companion object {
        internal val refCache = ReferenceCountingCachingFactory(
            QueryDescriptor::class.java,
            JSWebcomProxy::class.java
        )

        // Fetches the shared proxy for the descriptor, reporting failures with the underlying cause's message.
        private fun proxyFor(descriptor: QueryDescriptor): JSWebcomProxy {
            return try {
                refCache[descriptor] as JSWebcomProxy
            } catch (exc: Throwable) {
                // Uses exc itself when it has no cause; the resulting message may be null.
                val cause = exc.cause ?: exc
                throw WebcomRuntimeException(cause.message)
            }
        }
    }
}
