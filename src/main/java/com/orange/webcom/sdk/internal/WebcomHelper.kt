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
            _baseContext = if (context is ContextWrapper) context.baseContext else context
            NetworkStateMonitor.init(context)
            _engine = WebcomJSEngine(_baseContext!!).also {
                it.init(context) {
                    synchronized(lock) {
                        lock.notifyAll()
                    }
                    for (callback in initListeners) {
                        Handler(Looper.getMainLooper()).post { callback.onWebcomSdkReady() }
                    }
                    initListeners.clear()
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
        if (ready) {
            listener.onWebcomSdkReady()
        } else {
            initListeners.add(listener)
        }
    }

    @Throws(InterruptedException::class)
    fun waitForSdkReady() {
        with (WebcomHelper) {
            synchronized(lock) {
                if (!ready) lock.wait()
            }
        }
    }
}
