/*
 * Gives a location in a Webcom repository a client-side handle. Its data, connection,
 * authentication and account operations forward to the JSWebcomProxy it wraps, mostly through
 * proxy.invoke with the operation's name and arguments. Every secondary constructor funnels into a
 * QueryDescriptor, which proxyFromDescriptor checks and looks up in refCache to get a proxy.
 * Navigation methods build new descriptors from the current repo and path and wrap the proxy they
 * get in a new Webcom. The companion object holds runnables until WebcomHelper reports the SDK
 * ready, then runs them.
 */
package com.orange.webcom.sdk

import android.content.Context

import com.orange.webcom.sdk.internal.Credentials
import com.orange.webcom.sdk.internal.JSWebcomProxy
import com.orange.webcom.sdk.internal.Path
import com.orange.webcom.sdk.internal.QueryDescriptor
import com.orange.webcom.sdk.internal.WebcomHelper
import com.orange.webcom.sdk.internal.WebcomSdkReadyCallback
import com.orange.webcom.sdk.internal.json.DatasyncValue
import com.orange.webcom.sdk.internal.util.Id

import java.net.URL
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

/**
 * The primary constructor takes an already obtained proxy and skips the path character check that
 * proxyFromDescriptor applies to the secondary constructors.
 */
@Suppress("LocalVariableName", "unused", "MemberVisibilityCanPrivate")
class Webcom(proxy: JSWebcomProxy) :
    Query(
        proxy
    ) {
    /**
     * Validates the descriptor before Query is built, so an illegal repo or path throws
     * WebcomRuntimeException and no instance exists.
     */
    constructor(infos: QueryDescriptor) : this(proxyFromDescriptor(infos))

    @JvmOverloads
    constructor(url: URL, options: WebcomOptions? = null) : this(QueryDescriptor(url, options))

    @JvmOverloads
    constructor(url: String, options: WebcomOptions? = null) : this(URL(url), options)
    /**
     * Treats the Id's string as a URL, so it must be a full address rather than a bare path.
     */
    constructor(id: Id) : this(id.id)

    @JvmOverloads
    constructor(application: WebcomApp, options: WebcomOptions? = null) : this(
        QueryDescriptor(
            application, options
        )
    )

    /**
     * Lazy, so the repo URL is read and converted only on first access and the same string is
     * returned afterwards.
     */
    val internalHostUrl by lazy { proxy.infos.repo.URL.toString() }

    fun goOnline() {
        proxy.invoke("goOnline")
    }

    fun goOffline() {
        proxy.invoke("goOffline")
    }

    fun root(): Webcom {
        // Goes through the validating constructor with Path.ROOT, so the result is a new handle on
        // the same repo, whatever the current path is.
        return Webcom(QueryDescriptor(proxy.infos.repo, Path.ROOT))
    }

    fun child(path: String): Webcom {
        // Appends the given path to the current one and looks the combined descriptor up in
        // refCache with the trailing fields null. The result is cast to JSWebcomProxy.
        return Webcom(refCache[QueryDescriptor(proxy.infos.repo, proxy.infos.path.plus(Path(path)), null, null, null)] as JSWebcomProxy)
    }

    fun parent(): Webcom? {
        // Returns null at the root; otherwise the descriptor uses path.parent(1) on the same repo.
        return if (proxy.infos.path.isRoot()) null else Webcom(
            refCache[QueryDescriptor(
                proxy.infos.repo,
                proxy.infos.path.parent(1),
                null, null, null
            )] as JSWebcomProxy
        )
    }

    fun push(): Webcom? {
        return proxy.push(DatasyncValue.NULL, null)
    }

    fun push(data: Any?): Webcom? {
        return proxy.push(DatasyncValue.getValue(data), null)
    }

    /**
     * Unlike push(data), this overload passes the data through DatasyncValue.wrap.
     */
    fun push(data: Any?, onComplete: OnComplete): Webcom? {
        return proxy.push(DatasyncValue.wrap(data), onComplete)
    }

    fun push(onComplete: OnComplete): Webcom? {
        return proxy.push(DatasyncValue.NULL, onComplete)
    }

    @JvmOverloads
    fun set(data: Any?, onComplete: OnComplete? = null) {
        proxy.invoke("set", DatasyncValue.wrap(data), onComplete)
    }

    @JvmOverloads
    fun remove(onComplete: OnComplete? = null) {
        proxy.invoke("remove", onComplete)
    }

    @JvmOverloads
    fun update(data: Any?, onComplete: OnComplete? = null) {
        proxy.invoke("update", DatasyncValue.wrap(data), onComplete)
    }

    fun resume() {
        proxy.invoke("resume")
    }

    @JvmOverloads
    fun logout(onComplete: OnComplete? = null) {
        proxy.invoke("logout", onComplete)
    }

    fun registerAuthCallback(onAuth: OnAuth) {
        proxy.registerAuthCallback(onAuth)
    }

    fun unregisterAuthCallback(onAuth: OnAuth) {
        proxy.unregisterAuthCallback(onAuth)
    }

    fun name(): String? {
        // Returns the last part of the current path.
        return proxy.infos.path.lastPart()
    }

    fun persist() {
        proxy.invoke("persist")
    }

    @JvmOverloads
    fun authWithOAuth(
        context: Context,
        provider: String,
        options: AuthOptions,
        listener: OnAuthWithOAuth? = null,
        forcesWebView: Boolean = false
    ) {
        // ORs the flag into the caller's options object, which is changed in place. An options
        // value of true is never turned back to false: options false with argument true gives
        // true, and options true with argument false stays true.
        options.forcesWebView = options.forcesWebView || forcesWebView
        authWithOAuth(context, provider, listener, options)
    }

    @JvmOverloads
    fun authWithOAuth(
        context: Context,
        provider: String,
        listener: OnAuthWithOAuth? = null,
        options: AuthOptions = AuthOptions.Create()
    ) {
        proxy.authWithOAuth(context, provider, options, listener)
    }

    @JvmOverloads
    fun authAnonymously(callback: OnAuth? = null) {
        proxy.invoke("authAnonymously", callback)
    }

    @JvmOverloads
    fun authWithPassword(email: String, password: String, callback: OnAuth? = null) {
        proxy.invoke("authWithPassword", Credentials(email, password), callback)
    }

    @JvmOverloads
    fun authWithCustomProvider(provider: String, token: String, callback: OnAuth? = null) {
        proxy.invoke("authWithCustomProvider", provider, token, callback)
    }

    fun authWithToken(token: String, callback: OnAuth?) {
        proxy.invoke("authWithToken", token, callback)
    }

    @JvmOverloads
    fun authWithWassup(options: AuthOptions, listener: OnAuth? = null) {
        proxy.invoke("authWithWassup", options, listener)
    }

    fun authWithWassup(listener: OnAuth?) {
        // Defaults to fresh AuthOptions with WithMCC() applied.
        authWithWassup(AuthOptions.Create().WithMCC(), listener)
    }

    @JvmOverloads
    fun authWithPhone(
        id: String,
        challenge: String,
        password: String,
        callback: OnAuth? = null
    ) {
        proxy.authWithPhone(id, challenge, password, callback)
    }

    fun sendOtp(
        provider: String,
        id: String,
        messageDetails: MessageDetails?,
        callback: OnValue
    ) {
        proxy.sendOtp(provider, id, messageDetails, callback)
    }

    fun sendOtp(provider: String, id: String, callback: OnValue) {
        // Same as the four-argument form with no MessageDetails.
        sendOtp(provider, id, null, callback)
    }

    fun changePassword(
        email: String,
        oldPassword: String,
        newPassword: String,
        callback: OnAuth?
    ) {
        proxy.invoke("changePassword", email, oldPassword, newPassword, callback)
    }

    fun createUser(email: String, password: String, callback: OnAuth?) {
        // Account creation is an addAccount call with the "password" provider, the email and
        // password as AuthDetails, and no MessageDetails.
        addAccount("password", AuthDetails(email, password), null, callback)
    }

    fun removeUser(email: String, password: String, callback: OnAuth?) {
        proxy.invoke("removeUser", email, password, callback)
    }

    fun sendConfirmationEmail(email: String, callback: OnComplete?) {
        // Adapts the OnComplete to the OnValue that sendVerificationCode expects, and drops the
        // returned value. A null callback stays null instead of being wrapped.
        sendVerificationCode("password", email, if (callback == null) null else object : OnValue {
            override fun onValue(value: JSONValue) {
                callback.onComplete()
            }

            override fun onError(error: WebcomError) {
                callback.onError(error)
            }
        })
    }

    fun sendVerificationCode(
        provider: String,
        id: String,
        messageDetails: MessageDetails? = null,
        callback: OnValue?
    ) {
        proxy.sendVerificationCode(provider, id, messageDetails, callback)
    }

    fun sendVerificationCode(provider: String, id: String, callback: OnValue?) {
        sendVerificationCode(provider, id, null, callback)
    }

    fun sendPasswordResetEmail(email: String, callback: OnAuth?) {
        // Adapts the OnAuth to an OnComplete: success calls onComplete(null) and errors are
        // forwarded unchanged. A null callback is passed on as null.
        sendPasswordResetCode("password", email, if (callback == null) null else object : OnComplete {
            override fun onComplete() {
                callback.onComplete(null)
            }

            override fun onError(error: WebcomError) {
                callback.onError(error)
            }
        })
    }

    @JvmOverloads
    fun sendPasswordResetCode(
        provider: String,
        id: String,
        messageDetails: MessageDetails? = null,
        callback: OnComplete? = null
    ) {
        proxy.sendPasswordResetCode(provider, id, messageDetails, callback)
    }

    fun sendPasswordResetCode(provider: String, id: String, callback: OnComplete?) {
        sendPasswordResetCode(provider, id, null, callback)
    }

    fun updateEmailPasswordProfile(path: String?, data: Any?, callback: OnComplete?) {
        updateIdentityProfile(path, data, callback)
    }

    fun updateEmailPasswordProfile(data: Any?, callback: OnComplete?) {
        // A null path is passed to updateIdentityProfile, the same as calling it without a path.
        updateEmailPasswordProfile(null, data, callback)
    }

    fun updateIdentityProfile(path: String?, data: Any?, callback: OnComplete?) {
        proxy.updateIdentityProfile(path, data, callback)
    }

    fun updateIdentityProfile(data: Any?, callback: OnComplete?) {
        updateIdentityProfile(null, data, callback)
    }

    fun removeAccount(callback: OnComplete) {
        proxy.removeAccount(callback)
    }

    fun removeIdentity(callback: OnComplete) {
        proxy.removeIdentity(callback)
    }

    fun addAccount(
        provider: String,
        details: AuthDetails,
        messageDetails: MessageDetails?,
        callback: OnAuth?
    ) {
        proxy.addAccount(provider, details, messageDetails, callback)
    }

    fun addAccount(
        provider: String, details: AuthDetails,
        callback: OnAuth
    ) {
        addAccount(provider, details, null, callback)
    }

    fun verifyIdentity(
        provider: String,
        id: String,
        data: VerificationData,
        callback: OnAuth
    ) {
        proxy.verifyIdentity(provider, id, data, callback)
    }

    fun wakeupSubscribe(
        id: String, mode: String, callback: OnComplete?,
    ) {
        proxy.invoke("wakeupSubscribe", id, mode, callback)
    }

    fun wakeupSubscribe(id: String, callback: OnComplete?) {
        // Subscribes with mode "value" when no mode is given.
        wakeupSubscribe(id, "value", callback)
    }

    fun wakeupUnsubscribe(id: String, callback: OnComplete?) {
        proxy.invoke("wakeupUnsubscribe", id, callback)
    }

    fun shouldBeOnline(): Boolean {
        // Synchronous call, unlike the invoke-based operations, which report through callbacks.
        val o = proxy.invokeSync("shouldBeOnline")
        // Any result that is not a Boolean is rejected, and the exception message names the class
        // that came back.
        if (o !is Boolean) {
            throw WebcomRuntimeException("unexpeted return value for shouldBeOnline() (" + o!!.javaClass.name + ")")
        }
        return o
    }

    fun onDisconnect(): OnDisconnect {
        // Builds a new OnDisconnect bound to this handle on each call.
        return OnDisconnect(this)
    }

    override fun toString(): String {
        return proxy.infos.url.toString()
    }

    private companion object {
        /**
         * Starts false and becomes true only inside the SDK-ready callback, so onReady can decide
         * whether to queue or run at once.
         */
        private val ready = AtomicBoolean(false)
        /**
         * Guarded by its own monitor for adds. It is drained only after ready is true, so onReady
         * no longer adds to it by then.
         */
        private val initListeners = LinkedList<Runnable>()

        @JvmStatic
        fun onReady(runnable: Runnable) {
            // The check and the add share one lock with the ready flip, so a runnable cannot be
            // queued after the list has been drained.
            synchronized(initListeners) {
                if (!ready.get()) {
                    initListeners.add(runnable)
                    return
                }
            }
            // Runs on the caller's thread, outside the lock, once the SDK is already ready.
            runnable.run()
        }

        @JvmStatic
        fun waitForReady() {
            // Delegates the blocking wait to WebcomHelper.
            WebcomHelper.waitForSdkReady()
        }

        /**
         * Matches a whole string with none of ".", "#", "$", "[" or "]". For example "users"
         * passes and "a.b" fails.
         */
        private val LEGAL_PATH_CHAR_REGEX = Regex("[^.#\$\\[\\]]*")

        private fun proxyFromDescriptor(infos: QueryDescriptor): JSWebcomProxy {
            // Checks the repo's application name and each path part on its own against the same
            // character rule.
            if (!LEGAL_PATH_CHAR_REGEX.matches(infos.repo.application) || !infos.path.parts.all { LEGAL_PATH_CHAR_REGEX.matches(it) }) {
                throw WebcomRuntimeException("First argument must be a valid webcom URL and the path can't contain \".\", \"#\", \"\$\", \"[\", or \"]\".")
            }
            // Builds a new descriptor with only repo, path and options copied from the given one
            // before the refCache lookup.
            return refCache[QueryDescriptor(infos.repo, infos.path, options = infos.options)] as JSWebcomProxy
        }

        init {
            // Registered when the companion object is initialised. Queued runnables run on
            // whatever thread WebcomHelper uses for onWebcomSdkReady.
            WebcomHelper.addSdkReadyListener(object : WebcomSdkReadyCallback {
                override fun onWebcomSdkReady() {
                    // Set under the list's lock, so no listener is added once the list is drained.
                    synchronized(initListeners) { ready.set(true) }
                    // Runs outside the lock, which is possible because the list no longer grows
                    // once ready is true.
                    initListeners.forEach { it.run() }
                    initListeners.clear()
                }
            })
        }
    }
}
