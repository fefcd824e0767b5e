package com.orange.labs.mobilecarbonalyser

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.orange.webcom.sdk.DataSnapshot
import com.orange.webcom.sdk.JSONValue
import com.orange.webcom.sdk.OnAuth
import com.orange.webcom.sdk.OnAuthWithOAuth
import com.orange.webcom.sdk.OnValue
import com.orange.webcom.sdk.OnComplete
import com.orange.webcom.sdk.OnQuery
import com.orange.webcom.sdk.Query
import com.orange.webcom.sdk.WebcomError
import com.orange.webcom.sdk.internal.CallbackRegistry
import com.orange.webcom.sdk.internal.WebcomHelper
import com.orange.webcom.sdk.internal.WebcomInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.datasync.DatasyncBackend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The datasync stand-in and the host events that the datasync SDK waits for. */
object Datasync {
    const val APP = "mobilecarbonalyser"
    const val URL = "http://datasync.example:8791/base/$APP"
    private var server: DatasyncBackend? = null
    /**
     * The backend starts on first read and starts again after stop(), since stop() sets server
     * back to null.
     */
    val backend: DatasyncBackend get() = server ?: DatasyncBackend(8791).also { it.start(); server = it }

    fun stop() {
        server?.stop()
        server = null
    }

    /** A fresh engine on this test's application, as a new process starts it, with the network up. */
    fun start() {
        // Read only to start the backend before the new engine connects to it.
        backend
        // Clearing _engine makes WebcomHelper build a new engine when the provider below starts
        // it.
        WebcomHelper::class.java.getDeclaredField("_engine").apply { isAccessible = true }.set(WebcomHelper, null)
        // Queries of the earlier engine release their proxies when they are finalized, which may
        // come well after a first collection. Their cache is emptied for the new engine once the
        // only holds left are subscriptions never turned off, so no later release reaches a proxy
        // of this test.
        val refCache = Query::class.java.getDeclaredField("refCache").apply { isAccessible = true }.get(null)
        val cache = refCache.field("cache") as MutableMap<*, *>
        val lock = refCache.field("lock")
        fun released() = synchronized(lock) {
            // An entry counts as released once its refCount equals its active subscriptions summed
            // over all events, e.g. refCount 3 with one VALUE and two CHILD_ADDED subscriptions.
            cache.values.all { entry ->
                (entry!!.field("refCount") as AtomicInteger).get() ==
                    (entry.field("cached").field("activeSubscriptions") as Map<*, Map<*, *>>).values.sumOf { it.size }
            }
        }
        // At most 100 collection rounds; the cache is cleared afterwards even if some entries
        // still hold more.
        var rounds = 0
        do {
            System.gc()
            System.runFinalization()
        } while (!released() && ++rounds < 100)
        synchronized(lock) { cache.clear() }
        Robolectric.setupContentProvider(WebcomInitProvider::class.java, "com.orange.labs.mobilecarbonalyser.webcominitprovider")
        // Reported up so the new engine can connect without waiting for a network event.
        network(true)
        // CallbackRegistry keeps the engine that it first met, so it is pointed at the new one.
        val engine = CallbackRegistry.field("engine\$delegate")
        // The suffix marks the delegate of a delegated property; writing its _value replaces the
        // value it already computed.
        engine.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(engine, WebcomHelper.engine)
    }

    /** The default network as ConnectivityManager reports it to its callbacks. */
    fun network(up: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Fails at once if the ConnectivityManager has no active network to report.
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Every registered callback hears of the same network: capabilities when up, onLost when
        // down.
        for (callback in shadowOf(manager).networkCallbacks) {
            if (up) callback.onCapabilitiesChanged(network, capabilities) else callback.onLost(network)
        }
        // Runs what the callbacks posted to the main looper before returning.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads private fields by name; a renamed field throws NoSuchFieldException.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
}

/** Collects what the SDK hands to its callbacks, on its callback thread. */
open class Collected {
    /**
     * A blocking queue, as answers arrive on the SDK's thread while the test reads on the main
     * thread.
     */
    protected val answers = LinkedBlockingQueue<Any>()

    /** The next answer, running the main looper for the calls that the SDK posts to it. */
    fun next(): Any {
        // Up to 100 rounds of 50 ms, about 5 seconds; the looper is idled each round because some
        // answers follow only posted calls.
        repeat(100) {
            Datasync.idle()
            answers.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no answer")
    }

    fun isEmpty(): Boolean {
        Datasync.idle()
        // True only means nothing arrived within this 100 ms wait after idling.
        Thread.sleep(100)
        return answers.isEmpty()
    }

    /**
     * Errors queue as "code: message" strings, so tests compare them like any other answer.
     */
    fun onError(error: WebcomError) { answers.add("${error.errorCode}: ${error.message}") }
}

class Answers : Collected(), OnComplete, OnQuery, OnValue {
    override fun onComplete() { answers.add("done") }
    override fun onComplete(snapData: DataSnapshot, prevName: String?) { answers.add(snapData) }
    override fun onValue(value: JSONValue) { answers.add(value) }
    override fun onCancel(error: WebcomError) = onError(error)

    fun snapshot() = next() as DataSnapshot
}

class SignIns : Collected(), OnAuthWithOAuth {
    /**
     * LinkedBlockingQueue rejects null, so a null response is queued as "signed out".
     */
    override fun onComplete(authResponse: OnAuth.AuthResponse?) { answers.add(authResponse ?: "signed out") }
    override fun onCancel(error: WebcomError) = onError(error)
}

/** An activity whose receivers get the activity as their context, as Android hands it to them. */
class CallerActivity : Activity() {
    /**
     * Maps each receiver to its wrapper, so unregisterReceiver can remove what was actually
     * registered.
     */
    private val delivering = HashMap<BroadcastReceiver, BroadcastReceiver>()

    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?, flags: Int): Intent? {
        val outer = this
        // getOrPut reuses the wrapper when the same receiver is registered twice; a null receiver
        // throws.
        return super.registerReceiver(delivering.getOrPut(receiver!!) {
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = receiver.onReceive(outer, intent)
            }
        }, filter, flags)
    }

    /**
     * A receiver registered without this override is passed on unchanged.
     */
    override fun unregisterReceiver(receiver: BroadcastReceiver) = super.unregisterReceiver(delivering.remove(receiver) ?: receiver)
}
