package com.orange.webcom.sdk.internal

/**
 * Super simple "boxed" object to share values between threads
 */
class Future<T> {

    private val lock = java.lang.Object()
    private var state: InternalState = InternalState.WAITING
    private var exception: Throwable? = null
    private var value: T? = null

    /**
     * Sets the result value.
     */
    fun set(value: T) {
        // Value is written before state under the same lock, so readers seeing FINISHED also see
        // the value.
        synchronized(lock) {
            this.value = value
            this.state = InternalState.FINISHED
            lock.notifyAll()
        }
    }

    /**
     * Records a failure; tryGet and get rethrow this same Throwable to every caller.
     */
    fun error(exception: Throwable) {
        synchronized(lock) {
            this.exception = exception
            this.state = InternalState.ERROR
            lock.notifyAll()
        }
    }

    /**
     * Tries to get the value now, non-blocking, returns null if value current undefined
     */
    fun tryGet() : T?
    = synchronized(lock) {
        when(state) {
            // Null means no outcome yet; an error is thrown rather than returned as null.
            InternalState.WAITING -> null
            InternalState.FINISHED -> value!!
            InternalState.ERROR -> throw exception!!
        }
    }

    /**
     * Blocking get
     */
    fun get() : T
            = synchronized(lock) {
        // Waits again after a spurious wakeup, until set or error is called.
        while(state==InternalState.WAITING) lock.wait()
        when(state) {
            InternalState.FINISHED -> value!!
            InternalState.ERROR -> throw exception!!
            else -> throw Exception("WTF")
        }
    }

    private enum class InternalState {
        WAITING, FINISHED, ERROR
    }

}
