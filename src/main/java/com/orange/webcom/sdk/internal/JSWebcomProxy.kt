/*
 * Wraps one JavaScript query object that lives in a script engine, and forwards each Kotlin call
 * to it as a generated script. The constructor runs new_query with the descriptor's fields, and
 * every later call builds a method call on WEBCOM_REFS[ref] through ScriptBuilder. Kotlin
 * callbacks are stored in CallbackRegistry and handed to scripts as CALLBACKS[n] entries, so
 * results come back through those indices. Each persistent subscription is tracked per event and
 * holds one Query.refCache reference for this descriptor. When the last reference is released, the
 * script object is deleted.
 */
package com.orange.webcom.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.orange.webcom.sdk.AuthDetails
import com.orange.webcom.sdk.AuthOptions
import com.orange.webcom.sdk.MessageDetails
import com.orange.webcom.sdk.OnAuth
import com.orange.webcom.sdk.OnAuthWithOAuth
import com.orange.webcom.sdk.OnComplete
import com.orange.webcom.sdk.OnQuery
import com.orange.webcom.sdk.OnValue
import com.orange.webcom.sdk.Query
import com.orange.webcom.sdk.R
import com.orange.webcom.sdk.VerificationData
import com.orange.webcom.sdk.Webcom
import com.orange.webcom.sdk.WebcomError
import com.orange.webcom.sdk.WebcomRuntimeException
import com.orange.webcom.sdk.internal.json.DatasyncValue
import com.orange.webcom.sdk.internal.oauth.OAuthAuthenticationActivity
import com.orange.webcom.sdk.internal.util.Raw
import com.orange.webcom.sdk.internal.util.ScriptBuilder
import java.util.concurrent.atomic.AtomicLong

/**
 * This class acts as a proxy to the javascript webcom sdk.
 */
class JSWebcomProxy(internal val infos: QueryDescriptor) : ReferenceCounted {

    /**
     * Every script this proxy builds runs on this shared engine.
     */
    private val engine = WebcomHelper.engine

    companion object {

        /**
         * Shared by all instances and incremented once per construction, so proxies get distinct
         * slots: the first gets 0, the second gets 1, and so on.
         */
        private val refCounter = AtomicLong(0)
    }

    /**
     * Holds one map per Query.Event value, built up front so getValue in off never misses. Keys
     * are CallbackRegistry refs and values are the callbacks added by on. Callbacks added by once
     * are not recorded here.
     */
    private val activeSubscriptions = Query.Event.values().associate { it to HashMap<Long, OnQuery>() }

    internal val ref = refCounter.getAndIncrement()

    private val jsTarget: String

    /**
     * new_query gets this instance's ref, and jsTarget names the same WEBCOM_REFS slot, so the two
     * must use the same value.
     */
    init {
        ScriptBuilder("new_query")
                .invoke(ref, infos.url.toString(), infos.startName, infos.endName, infos.limit, infos.options, infos.startFromEnd)
                .evaluate(engine)
        jsTarget = "WEBCOM_REFS[$ref]"
    }

    /**
     * Discards any result; use invokeSync when the caller needs the value returned by
     * evaluateSync.
     */
    fun invoke(methodName: String, vararg args: Any?) {
        ScriptBuilder(jsTarget)
                .get(methodName)
                .invoke(*args)
                .evaluate(engine)
    }

    fun invokeSync(methodName: String, vararg args: Any?): Any? {
        return ScriptBuilder(jsTarget)
                .get(methodName)
                .invoke(*args)
                .evaluateSync(engine)
    }

    /**
     * Runs synchronously and discards the result, but turns a JsEvaluationException into a
     * WebcomRuntimeException with the same message.
     */
    @Throws(WebcomRuntimeException::class)
    fun invokeCatching(methodName: String, vararg args: Any?) {
        try {
            ScriptBuilder(jsTarget)
                    .get(methodName)
                    .invoke(*args)
                    .evaluateSync(engine)
        } catch (e: JsEvaluationException) {
            throw WebcomRuntimeException(e.message)
        }
    }

    fun goOffline() {
        invoke("goOffline")
    }

    fun goOnline() {
        invoke("goOnline")
    }

    /**
     * Registers the callback, attaches its watch and cancel members in the script, records it,
     * then takes one refCache reference. Registering the same callback twice yields two refs, two
     * entries and two references, and each off removal releases exactly one.
     */
    @Synchronized
    fun on(event: Query.Event, callback: OnQuery) {
        val ref = CallbackRegistry.registerOnQueryCallback(callback)
        invoke("on", event, Raw("CALLBACKS[$ref].watch"), Raw("CALLBACKS[$ref].cancel"))
        activeSubscriptions[event]?.put(ref, callback)
        Query.refCache.ref(infos)
    }

    /**
     * Uses a one-shot registration. It is never added to activeSubscriptions and takes no refCache
     * reference, so none of the off methods can detach it.
     */
    @Synchronized
    fun once(event: Query.Event, callback: OnQuery) {
        val ref = CallbackRegistry.registerOnQueryCallback(callback, oneShot = true)
        ScriptBuilder(jsTarget)
                .get("once")
                .invoke(event, Raw("CALLBACKS[$ref].watch"), Raw("CALLBACKS[$ref].cancel"))
                .evaluate(engine)
    }

    //region resources
    override fun onReferenceAcquired(currentRefCount: Int) {
    }

    /**
     * Only the last release deletes the script slot; after that, calls through jsTarget address a
     * deleted entry.
     */
    override fun onReferenceReleased(remainingRefs: Int) {
        if (remainingRefs == 0) {
            engine.evaluate("delete WEBCOM_REFS[$ref]")
        }
    }
    //endregion

    fun off() {
        // Clears every event type in turn, releasing one refCache reference per recorded
        // subscription.
        for (event in Query.Event.values()) off(event)
    }

    @Synchronized
    fun off(eventType: Query.Event) {
        // Entries are removed through the iterator because the internal off below leaves the map
        // untouched; removing them any other way inside the loop would break the iteration.
        val iterator = activeSubscriptions.getValue(eventType).entries.iterator()
        while (iterator.hasNext()) {
            val (ref) = iterator.next()
            off(eventType, ref)
            iterator.remove()
            Query.refCache.release(infos)
        }
    }

    @Synchronized
    fun off(eventType: Query.Event, callback: OnQuery) {
        // Matches with equals and stops after the first hit, so a callback registered twice needs
        // two calls.
        val iterator = activeSubscriptions.getValue(eventType).entries.iterator()
        while (iterator.hasNext()) {
            val (ref, cb) = iterator.next()
            if (cb == callback) {
                off(eventType, ref)
                iterator.remove()
                Query.refCache.release(infos)
                break
            }
        }
    }

    /**
     * Detaches by the watch function and drops the registry entry, but leaves activeSubscriptions
     * and refCache to the caller.
     */
    @Synchronized internal fun off(eventType: Query.Event, callbackRef: Long) {
        invoke("off", eventType, Raw("CALLBACKS[$callbackRef].watch"))
        CallbackRegistry.unregisterCallback(callbackRef)
    }

    /**
     * Each wrapper unregisters itself before forwarding, so a result reaches the listener once per
     * registration, even when the listener is null.
     */
    private fun wrapOnAuthWithOAuth(listener: OnAuthWithOAuth?) = object : OnAuth {
        override fun onComplete(response: OnAuth.AuthResponse?): Unit = run {
            unregisterAuthCallback(this)
            listener?.onComplete(response)
        }

        override fun onError(error: WebcomError): Unit = run {
            unregisterAuthCallback(this)
            listener?.onError(error)
        }
    }

    /**
     * Starts the authentication activity, registers the location and resume/abort receivers, then
     * asks the script to start OAuth with the app's redirect URI.
     */
    fun authWithOAuth(context: Context, provider: String, options: AuthOptions, listener: OnAuthWithOAuth?) {
        val authenticationActivityIntent = Intent(context, OAuthAuthenticationActivity::class.java)
        authenticationActivityIntent.putExtra("com.orange.webcom.intent.extra.EXTRA_FORCES_WEB_VIEW", options.forcesWebView)
        context.startActivity(authenticationActivityIntent)

        val setLocationIntentFilter = IntentFilter("com.orange.webcom.intent.ACTION_SET_WINDOW_LOCATION")
        // The filter only matches intents whose data uses an http or https scheme.
        setLocationIntentFilter.addDataScheme("http")
        setLocationIntentFilter.addDataScheme("https")

        val setLocationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, data: Intent) {
                // Unregistering first means only the first location broadcast is forwarded.
                // setClass retargets that same intent, with its data and extras, at the activity.
                context.unregisterReceiver(this)
                data.setClass(context, OAuthAuthenticationActivity::class.java)
                context.startActivity(data)
            }
        }
        registerAppReceiver(context, setLocationReceiver, setLocationIntentFilter)

        val eventReceiverIntentFilter = IntentFilter("com.orange.webcom.intent.broadcast.ACTION_RESUME_AUTHENTICATION")
        eventReceiverIntentFilter.addAction("com.orange.webcom.intent.broadcast.ACTION_AUTHENTICATION_ABORTED")

        val eventReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, data: Intent?) {
                // Either action ends this receiver's life after a single broadcast.
                context.unregisterReceiver(this)
                when (data?.action) {
                    "com.orange.webcom.intent.broadcast.ACTION_AUTHENTICATION_ABORTED" -> {
                        // Aborted before any location was set: that receiver goes too.
                        runCatching { context.unregisterReceiver(setLocationReceiver) }
                        // Falls back to the localized cancellation message when the broadcast
                        // carries no reason.
                        val reason = data.getStringExtra("com.orange.webcom.intent.EXTRA_AUTHENTICATION_ABORTION_REASON")
                                ?: context.getString(R.string.webcom_err_auth_cancelled)
                        listener?.onCancel(WebcomError("AUTHENTICATION_ABORTED", reason))
                    }
                    "com.orange.webcom.intent.broadcast.ACTION_RESUME_AUTHENTICATION" -> {
                        // The wrapped callback is registered before resume runs, so the script has
                        // a callback in place when it reports the result.
                        registerAuthCallback(wrapOnAuthWithOAuth(listener))
                        resume()
                    }
                }
            }
        }
        registerAppReceiver(context, eventReceiver, eventReceiverIntentFilter)

        val applicationContext = context.applicationContext
        val authOptions = options.setRedirectTo("webcom://android-" + applicationContext.packageName)

        invoke("authWithOAuth", provider, authOptions)
    }

    private fun registerAppReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // On API 33 and above the receivers are registered as not exported, so only broadcasts
        // from this app reach them; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun registerAuthCallback(callback: OnAuth) {
        // Passes the registry entry CALLBACKS[n] itself as the callback, not a watch or cancel
        // member.
        invoke("registerAuthCallback", Raw("CALLBACKS[${CallbackRegistry.registerOnAuthCallback(callback)}]"))
    }

    fun unregisterAuthCallback(callback: OnAuth) {
        // A null ref means the callback is not, or no longer, registered, so a second
        // unregistration does nothing.
        val ref = CallbackRegistry.getCallbackRef(callback)
        if (ref != null) {
            invoke("unregisterAuthCallback", Raw("CALLBACKS[$ref]"))
            CallbackRegistry.unregisterCallback(ref)
        }
    }

    fun resume() {
        invoke("resume")
    }

    fun push(value: DatasyncValue, onComplete: OnComplete?): Webcom = run {
        // Synchronously evaluates push(value, onComplete).name(), which yields the new child's
        // key.
        val key = ScriptBuilder(jsTarget)
                .get("push")
                .invoke(value, onComplete)
                .get("name")
                .invoke()
                .evaluateSync(engine)

        if (key is String) {
            // Builds the child descriptor by appending the key to this path with null bounds, and
            // takes its proxy from refCache.
            val query = Query.refCache.get(QueryDescriptor(infos.repo, infos.path.plus(key), null, null, null))
            Webcom(query as JSWebcomProxy)
        } else {
            // Any non-string key throws IllegalStateException.
            error("you should not be here")
        }
    }

    /**
     * Each onDisconnect method fetches the handler and calls one operation on it, passing the
     * callback to ScriptBuilder as a plain argument rather than as a CALLBACKS entry.
     */
    fun onDisconnectSet(value: DatasyncValue, callback: OnComplete?) {
        ScriptBuilder(jsTarget)
                .get("onDisconnect")
                .invoke()
                .get("set")
                .invoke(value, callback)
                .evaluate(engine)
    }

    /**
     * Same chain as onDisconnectSet, calling update with the value.
     */
    fun onDisconnectUpdate(value: DatasyncValue, callback: OnComplete?) {
        ScriptBuilder(jsTarget)
                .get("onDisconnect")
                .invoke()
                .get("update")
                .invoke(value, callback)
                .evaluate(engine)
    }

    /**
     * Takes no value; only the callback is passed to cancel.
     */
    fun onDisconnectCancel(callback: OnComplete?) {
        ScriptBuilder(jsTarget)
                .get("onDisconnect")
                .invoke()
                .get("cancel")
                .invoke(callback)
                .evaluate(engine)
    }

    /**
     * Takes no value; only the callback is passed to remove.
     */
    fun onDisconnectRemove(callback: OnComplete?) {
        ScriptBuilder(jsTarget)
                .get("onDisconnect")
                .invoke()
                .get("remove")
                .invoke(callback)
                .evaluate(engine)
    }

    /**
     * The builder is extended in place, so then and catch chain onto the value that authWithPhone
     * returns. Without a callback, no handlers are attached.
     */
    fun authWithPhone(id: String, challenge: String, password: String, callback: OnAuth? = null) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("authWithPhone")
                .invoke(mapOf("id" to id, "challenge" to challenge, "password" to password))
        if (callback != null) {
            val ref = CallbackRegistry.registerOnAuthCallback(callback, true)
            // Success calls CALLBACKS[ref](null, value) and failure calls CALLBACKS[ref](error),
            // the error-first form the registry entries receive.
            scriptBuilder
                    .get("then")
                    .invoke(Raw("function(value) {CALLBACKS[$ref](null, value)}"))
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {CALLBACKS[$ref](error)}"))
        }
        scriptBuilder.evaluate(engine)
    }

    /**
     * The callback is mandatory here, so then and catch are always attached.
     */
    fun sendOtp(provider: String, id: String, messageDetails: MessageDetails?, callback: OnValue) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("sendOtp")
                .invoke(provider, id, messageDetails)
        val ref = CallbackRegistry.registerOnValueCallback(callback)
        scriptBuilder
                .get("then")
                .invoke(Raw("function(value) {CALLBACKS[$ref](null, value)}"))
        scriptBuilder
                .get("catch")
                .invoke(Raw("function(error) {CALLBACKS[$ref](error)}"))
        scriptBuilder.evaluate(engine)
    }

    /**
     * With no callback, a catch handler still logs failures to the script console.
     */
    fun sendPasswordResetCode(provider: String, id: String, messageDetails: MessageDetails? = null, callback: OnComplete? = null) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("sendPasswordResetCode")
                .invoke(provider, id, messageDetails)
        if (callback != null) {
            val ref = CallbackRegistry.registerOnCompleteCallback(callback)
            scriptBuilder
                    .get("then")
                    .invoke(Raw("function(value) {CALLBACKS[$ref](null, value)}"))
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {CALLBACKS[$ref](error)}"))
        } else {
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {console.error(error)}"))
        }
        scriptBuilder.evaluate(engine)
    }

    /**
     * Follows the same pattern as sendPasswordResetCode, but registers an OnValue callback.
     */
    fun sendVerificationCode(provider: String, id: String, messageDetails: MessageDetails? = null, callback: OnValue?) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("sendVerificationCode")
                .invoke(provider, id, messageDetails)
        if (callback != null) {
            val ref = CallbackRegistry.registerOnValueCallback(callback)
            scriptBuilder
                    .get("then")
                    .invoke(Raw("function(value) {CALLBACKS[$ref](null, value);}"))
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {CALLBACKS[$ref](error);}"))
        } else {
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {console.error(error);}"))

        }
        scriptBuilder.evaluate(engine)
    }

    /**
     * A null path is sent as an empty string, and the data is converted through
     * DatasyncValue.getValue first.
     */
    fun updateIdentityProfile(path: String?, data: Any?, callback: OnComplete?) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("updateIdentityProfile")
                .invoke(path ?: "", DatasyncValue.getValue(data))
        if (callback != null) {
            val ref = CallbackRegistry.registerOnCompleteCallback(callback)
            scriptBuilder
                    .get("then")
                    .invoke(Raw("function(value) {CALLBACKS[$ref](null, value)}"))
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {CALLBACKS[$ref](error)}"))
        } else {
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {console.error(error)}"))
        }
        scriptBuilder.evaluate(engine)
    }

    /**
     * On success, the auth result is passed as the second argument to the registered callback.
     */
    fun addAccount(provider: String, details: AuthDetails, messageDetails: MessageDetails?, callback: OnAuth?) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("addAccount")
                .invoke(provider, details, messageDetails)
        if (callback != null) {
            val ref = CallbackRegistry.registerOnAuthCallback(callback, true)
            scriptBuilder
                    .get("then")
                    .invoke(Raw("function(auth) {CALLBACKS[$ref](null, auth)}"))
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {CALLBACKS[$ref](error)}"))
        } else {
            scriptBuilder
                    .get("catch")
                    .invoke(Raw("function(error) {console.error(error)}"))
        }
        scriptBuilder.evaluate(engine)
    }

    /**
     * The success handler passes only null, so the callback receives no value.
     */
    fun removeAccount(callback: OnComplete) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("removeAccount")
                .invoke()
        val ref = CallbackRegistry.registerOnCompleteCallback(callback)
        scriptBuilder.get("then").invoke(Raw("function() {CALLBACKS[$ref](null)}"))
        scriptBuilder.get("catch").invoke(Raw("function(error) {CALLBACKS[$ref](error)}"))
        scriptBuilder.evaluate(engine)
    }

    /**
     * Same shape as removeAccount, calling removeIdentity.
     */
    fun removeIdentity(callback: OnComplete) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("removeIdentity")
                .invoke()
        val ref = CallbackRegistry.registerOnCompleteCallback(callback)
        scriptBuilder.get("then").invoke(Raw("function() {CALLBACKS[$ref](null)}"))
        scriptBuilder.get("catch").invoke(Raw("function(error) {CALLBACKS[$ref](error)}"))
        scriptBuilder.evaluate(engine)
    }

    /**
     * The callback is always registered with the same true flag used in authWithPhone and
     * addAccount.
     */
    fun verifyIdentity(provider: String, id: String, data: VerificationData, callback: OnAuth) {
        val scriptBuilder = ScriptBuilder(jsTarget)
                .get("verifyIdentity")
                .invoke(provider, id, data)
        val ref = CallbackRegistry.registerOnAuthCallback(callback, true)
        scriptBuilder
                .get("then")
                .invoke(Raw("function(auth) {CALLBACKS[$ref](null, auth)}"))
        scriptBuilder
                .get("catch")
                .invoke(Raw("function(error) {CALLBACKS[$ref](error)}"))
        scriptBuilder.evaluate(engine)
    }

    /**
     * Synchronous; a null result becomes the string "null" through Kotlin's toString on nullable
     * values.
     */
    fun queryIdentifier(): String {
        return ScriptBuilder(jsTarget)
                .get("queryIdentifier")
                .invoke()
                .evaluateSync(engine)
                .toString()
    }

    /**
     * Converts the script's native JSON to a DatasyncValue and then to Kotlin types; a result that
     * is not a map throws ClassCastException.
     */
    fun queryObject(): Map<*, *> {
        return DatasyncValue.nativeJSONToDatasyncValue(
                ScriptBuilder(jsTarget)
                        .get("queryObject")
                        .invoke()
                        .evaluateSync(engine)
        ).toNative() as Map<*, *>
    }
}
