/*
 * Holds the process-wide Webcom engine and its context, built once by setContext, and tells
 * callers when the engine has finished loading. Readiness is read from the engine's initialized
 * flag. The engine's init callback wakes threads blocked in waitForSdkReady and posts each queued
 * listener to the main looper, under one lock shared with addSdkReadyListener. The engine and
 * context getters throw until that point.
 */
package com.orange.webcom.sdk.internal

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.util.LinkedList
import kotlin.jvm.JvmStatic

object WebcomHelper {
    private var lock = Object()
    private val initListeners: MutableList<WebcomSdkReadyCallback> = LinkedList()

    private var _engine: WebcomJSEngine? = null
    private var _baseContext: Context? = null

    private val ready get() = _engine?.initialized ?: false

    fun setContext(context: Context) {
        if (_engine == null) {
            // A ContextWrapper is unwrapped to its base context, which is what the engine and the
            // context getter keep; the network monitor gets the context as passed.
            _baseContext = if (context is ContextWrapper) context.baseContext else context
            NetworkStateMonitor.init(context)
            // Only the first call builds an engine; later calls do nothing because _engine is then
            // non-null.
            _engine = WebcomJSEngine(_baseContext!!).also {
                it.init(context) {
                    synchronized(lock) {
                        lock.notifyAll()
                        for (callback in initListeners) {
                            // Posting defers each listener until after this callback has returned
                            // and the lock is released.
                            Handler(Looper.getMainLooper()).post { callback.onWebcomSdkReady() }
                        }
                        initListeners.clear()
                    }
                }
            }
        }
    }

    val engine: WebcomJSEngine
        get() {
            if (!ready) {
                throw IllegalStateException("The Webcom SDK is not ready yet. You can be notified when it is using `WebcomHelper.addSdkReadyListener()`")
            }
            return _engine!!
        }

    @JvmStatic
    val context: Context
        get() {
            if (!ready) {
                throw IllegalStateException("The Webcom SDK is not ready yet. You can be notified when it is using `WebcomHelper.addSdkReadyListener()`")
            }
            return _baseContext!!
        }

    /**
     * Calls the listener right away if the SDK is ready, otherwise once it becomes ready
     */
    @JvmStatic
    fun addSdkReadyListener(listener: WebcomSdkReadyCallback) {
        // Under the lock that the ready callback drains the list with, so a listener is either
        // drained or sees the SDK ready.
        synchronized(lock) {
            if (!ready) {
                initListeners.add(listener)
                return
            }
        }
        listener.onWebcomSdkReady()
    }

    @Throws(InterruptedException::class)
    fun waitForSdkReady() {
        with (WebcomHelper) {
            synchronized(lock) {
                // Looping rechecks the flag after each wake-up, which comes from the notifyAll in
                // the engine's init callback.
                while (!ready) lock.wait()
            }
        }
    }
}
