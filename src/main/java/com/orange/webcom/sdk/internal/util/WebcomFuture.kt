/*
 * Turns callback-based Query and Webcom operations into direct calls. Each method makes its own
 * Future and passes a listener that calls set on success, or error with the WebcomError converted
 * to an exception on failure. The method then calls future.get() before returning. No Future is
 * shared between methods, so they can be called in any order.
 */
package com.orange.webcom.sdk.internal.util

import com.orange.webcom.sdk.DataSnapshot
import com.orange.webcom.sdk.OnComplete
import com.orange.webcom.sdk.OnQuery
import com.orange.webcom.sdk.Query
import com.orange.webcom.sdk.Webcom
import com.orange.webcom.sdk.WebcomError
import com.orange.webcom.sdk.internal.Future

object WebcomFuture {

    /**
     * Reads with the VALUE event by default. onCancel and onError both go to future.error, so a
     * cancelled query reaches the caller the same way as a failed one.
     */
    fun once(ref: Query, type: Query.Event = Query.Event.VALUE): DataSnapshot {
        val future = Future<Any?>()
        ref.once(type, object : OnQuery {
            override fun onComplete(snapData: DataSnapshot, prevName: String?) {
                future.set(snapData)
            }

            override fun onCancel(error: WebcomError) {
                future.error(error.toException())
            }

            override fun onError(error: WebcomError) {
                future.error(error.toException())
            }
        })
        // The listener stores the snapshot and ignores prevName, which is why the value is cast
        // back to DataSnapshot.
        return future.get() as DataSnapshot
    }

    fun set(ref: Webcom, data: Any?) {
        val future = Future<Any?>()
        ref.set(data, object : OnComplete {
            override fun onComplete() {
                // Unit only marks that the write finished. set returns nothing, so the value from
                // get is dropped.
                future.set(Unit)
            }

            override fun onError(error: WebcomError) {
                future.error(error.toException())
            }
        })
        future.get()
    }

    @Throws(Throwable::class)
    fun push(ref: Webcom, data: Any?): Webcom? {
        val future = Future<Any?>()
        // The new child reference comes back from push itself, not through the listener. It is
        // kept here and returned once get has returned.
        val result = ref.push(data, object : OnComplete {
            override fun onComplete() {
                future.set(Unit)
            }

            override fun onError(error: WebcomError) {
                future.error(error.toException())
            }
        })
        future.get()
        return result
    }

    fun update(ref: Webcom, data: Any?) {
        val future = Future<Any?>()
        ref.update(data, object : OnComplete {
            override fun onComplete() {
                future.set(Unit)
            }

            override fun onError(error: WebcomError) {
                future.error(error.toException())
            }
        })
        future.get()
    }

    fun remove(ref: Webcom) {
        val future = Future<Any?>()
        ref.remove(object : OnComplete {
            override fun onComplete() {
                future.set(Unit)
            }

            override fun onError(error: WebcomError) {
                future.error(error.toException())
            }
        })
        // Same pattern as set and update, but with no data argument.
        future.get()
    }
}
