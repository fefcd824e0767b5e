/*
 * Links numeric references to Java listener objects and installs matching JavaScript stubs in the
 * engine's CALLBACKS table, so results from JavaScript reach the right listener. Each register
 * method takes a new ref, stores the listener in a forward map and a reverse multimap, then
 * evaluates a script that puts a function, or a watch/cancel object, under that ref, which calls
 * back into javaCallbacks with the ref. The @JavascriptInterface methods look up the listener by
 * ref, parse the JSON payloads, and mostly post the listener call to one background HandlerThread.
 * onComplete and onValue always unregister afterwards; onWatch, onCancel and authCallback
 * unregister only when the oneShot flag given at registration is passed back as true.
 */
package com.orange.webcom.sdk.internal

import android.os.Handler
import android.os.HandlerThread
import android.webkit.JavascriptInterface

import com.orange.webcom.sdk.Callback
import com.orange.webcom.sdk.DataSnapshot
import com.orange.webcom.sdk.JSONValue
import com.orange.webcom.sdk.OnAuth
import com.orange.webcom.sdk.OnComplete
import com.orange.webcom.sdk.OnQuery
import com.orange.webcom.sdk.OnValue
import com.orange.webcom.sdk.WebcomError
import com.orange.webcom.sdk.internal.json.DatasyncValue
import com.orange.webcom.sdk.internal.json.JSONValueImpl
import com.orange.webcom.sdk.internal.util.MultiMap

import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

/**
 * Registry containing all callback objects called when the Datasync SDK answers
 */
object CallbackRegistry {
    /**
     * Refs start at 0 and are handed out by getAndIncrement, so concurrent registrations never get
     * the same ref.
     */
    private val nextCallbackRef = AtomicLong(0)
    private val callbackRegistry = ConcurrentHashMap<Long, Callback>()

    /**
     * Every registration makes a new ref, so registering the same listener twice gives two refs;
     * the multimap keeps all of them for that listener.
     */
    private val reverseRegistry = MultiMap<Callback, Long>()

    private val handlerThread = HandlerThread("webcom_callbacks")
    /**
     * The thread starts only on the first post. All posted listeners share its single looper, so
     * they run one at a time in the order they were posted.
     */
    private val defaultHandler by lazy { handlerThread.start(); Handler(handlerThread.looper) }

    /**
     * Lazy, so WebcomHelper.engine is read only the first time a script is evaluated.
     */
    private val engine by lazy { WebcomHelper.engine }

    private fun registerCallback(callback: Callback): Long {
        val callbackRef = nextCallbackRef.getAndIncrement()
        callbackRegistry[callbackRef] = callback
        this.reverseRegistry[callback] = callbackRef
        return callbackRef
    }

    private inline fun postAction(crossinline action: () -> Unit) {
        defaultHandler.post { action() }
    }

    fun unregisterCallback(callbackRef: Long) {
        // Java-side entries are dropped only after the JS entry is deleted, so a JS call arriving
        // in between still finds its callback here. A ref already removed is left as it is.
        engine.evaluate("delete CALLBACKS[$callbackRef];") {
            // Removes the ref from both maps so the reverse lookup never returns a ref that has
            // been deleted.
            callbackRegistry.remove(callbackRef)?.let { callback -> reverseRegistry.remove(callback, callbackRef) }
        }
    }

    /**
     * oneShot is written into the script as a literal, and JavaScript passes it back to onWatch
     * and onCancel. For example, true produces "..., true)", which makes onWatch unregister after
     * the first event.
     */
    fun registerOnQueryCallback(onQuery: OnQuery, oneShot: Boolean = false): Long {
        val callbackRef = registerCallback(onQuery)
        engine.evaluate("""
            var cb = {};
            cb.watch = function(snap, prev) {
                var snapRef = snap.ref();
                var snapUrl = snapRef.realBaseUrl() + snapRef.pathString();
                javaCallbacks.onWatch(
                    $callbackRef,
                    snap.name(),
                    snapUrl,
                    JSON.stringify(snap.val()),
                    prev,
                    $oneShot)
            };

            cb.cancel = function(error) {
                javaCallbacks.onCancel(
                    $callbackRef,
                    JSON.stringify(error),
                    $oneShot)
            };

            CALLBACKS[$callbackRef] = cb;
        """)
        return callbackRef
    }

    /**
     * An error is forwarded only when it is a JS Error. A falsy auth is sent as null, and
     * authCallback turns that into onComplete(null).
     */
    fun registerOnAuthCallback(onAuth: OnAuth, oneShot: Boolean = false): Long {
        val callbackRef = registerCallback(onAuth)
        engine.evaluate("""
            CALLBACKS[$callbackRef] = function(error, auth) {
                javaCallbacks.authCallback(
                    $callbackRef,
                    error instanceof Error ? JSON.stringify(error) : null,
                    auth ? JSON.stringify(auth) : null,
                    $oneShot
                )
            };
        """)
        return callbackRef
    }

    /**
     * Takes no oneShot flag because onComplete always unregisters after the first delivery.
     */
    fun registerOnCompleteCallback(onComplete: OnComplete): Long {
        val callbackRef = registerCallback(onComplete)
        engine.evaluate("""
            CALLBACKS[$callbackRef] = function(error) {
                javaCallbacks.onComplete(
                        $callbackRef,
                        error != null ? JSON.stringify(error) : null
                    )
            };
        """)
        return callbackRef
    }

    /**
     * A JS null is still stringified to "null" and parsed; only undefined arrives as null and
     * becomes JSONValue.NULL.
     */
    fun registerOnValueCallback(onValue: OnValue): Long {
        val callbackRef = registerCallback(onValue)
        engine.evaluate("""
            CALLBACKS[$callbackRef] = function(error, value) {
                javaCallbacks.onValue(
                    $callbackRef,
                    error instanceof Error ? JSON.stringify(error) : null,
                    value !== undefined ? JSON.stringify(value) : null
                )
            };
        """)
        return callbackRef
    }

    /**
     * Lets a caller that holds only the listener find a ref to pass to unregisterCallback.
     */
    fun getCallbackRef(callback: Callback): Long? {
        return this.reverseRegistry.getAny(callback)
    }

    // Called from the JavaScript engine

    @Suppress("unused")
    @JavascriptInterface
    fun onWatch(ref: Long, name: String?, url: String, jsonData: String, previous: String?, removeCallback: Boolean) {
        // The as? cast treats a ref registered for another listener type the same as a missing
        // ref.
        val onQuery = callbackRegistry[ref] as? OnQuery
            ?: TODO("log error")

        // The snapshot is parsed here, on the bridge thread, before being posted, so the listener
        // receives a fully built object.
        val value = DatasyncValue.newInstance(jsonData)
        val snapshot = DataSnapshot(name, URL(url), value)

        postAction {
            onQuery.onComplete(snapshot, previous)
        }

        // The posted lambda has already captured onQuery, so removing the map entry does not
        // affect the pending delivery.
        if (removeCallback)
            unregisterCallback(ref)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onCancel(ref: Long, error: String, removeCallback: Boolean) {
        val onQuery = callbackRegistry[ref] as? OnQuery
            ?: TODO("log error")

        postAction {
            onQuery.onCancel(WebcomError.parseJsonError(error))
        }

        if (removeCallback)
            unregisterCallback(ref)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onComplete(ref: Long, error: String?) {
        val complete = callbackRegistry[ref] as? OnComplete
            ?: TODO("log error")

        if (error != null) postAction {
            complete.onError(WebcomError.parseJsonError(error))
        } else postAction {
            complete.onComplete()
        }

        // Unregistering is unconditional, so each completion listener fires at most once.
        unregisterCallback(ref)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun authCallback(ref: Long, error: String?, auth: String?, removeCallback: Boolean) {
        val onAuth = callbackRegistry[ref] as? OnAuth
            ?: TODO("log error")

        // An error takes precedence, and any auth payload sent with it is ignored.
        if (error != null) {
            val e = WebcomError.parseJsonError(error)
            postAction { onAuth.onError(e) }
        }
        else if (auth != null) {
            val authResponse = OnAuth.AuthResponse(JSONObject(auth))
            postAction {
                onAuth.onComplete(authResponse)
            }
        } else {
            postAction {
                onAuth.onComplete(null)
            }
        }

        if (removeCallback)
            unregisterCallback(ref)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onValue(ref: Long, error: String?, jsonData: String?) {
        val onValue = callbackRegistry[ref] as? OnValue
            ?: TODO("log error")

        // Unlike the other entry points, these calls are not posted, so they run on the thread
        // that made the bridge call.
        if (error != null) {
            onValue.onError(WebcomError.parseJsonError(error))
        } else if (jsonData != null) {
            onValue.onValue(JSONValueImpl(DatasyncValue.newInstance(jsonData)))
        } else {
            onValue.onValue(JSONValue.NULL)
        }

        unregisterCallback(ref)
    }
}
