// Android glue between WebcomJSEngine and the datasync client library. WEBCOM_REFS holds the query
// of each JSWebcomProxy under its ref, CALLBACKS the functions that CallbackRegistry defines, and
// each ref method hands the library's promises on to those callbacks.
var WEBCOM_REFS = {};
var CALLBACKS = {};

// Runs a script for WebcomJSSynchronousEvaluator and reports its value, as JSON, or its error.
function asynceval(id, script) {
    var value;
    try {
        value = new Function(script)();
    } catch (e) {
        asyncResultTarget.onErrorPending(id, String(e && e.message || e));
        return;
    }
    asyncResultTarget.onReturnPending(id, JSON.stringify(value === undefined ? null : value));
}

// onComplete(error) gets null on success; without a callback, a failure is logged.
function completion(promise, onComplete) {
    promise.then(function () {
        if (onComplete) onComplete(null);
    }, function (error) {
        if (onComplete) onComplete(error); else console.error(error);
    });
}

// onAuth(error, auth)
function authCompletion(promise, onAuth) {
    promise.then(function (auth) {
        if (onAuth) onAuth(null, auth || null);
    }, function (error) {
        if (onAuth) onAuth(error); else console.error(error);
    });
}

function AndroidRef(query) {
    this.query = query;
}

AndroidRef.prototype = {
    on: function (event, watch, cancel) { this.query.on(event, watch, cancel); },
    once: function (event, watch, cancel) { this.query.once(event, watch, cancel); },
    off: function (event, watch) { this.query.off(event, watch); },
    set: function (value, onComplete) { completion(this.query.ref().set(value), onComplete); },
    update: function (value, onComplete) { completion(this.query.ref().update(value), onComplete); },
    remove: function (onComplete) { completion(this.query.ref().remove(), onComplete); },
    push: function (value, onComplete) {
        var child = this.query.ref().push();
        completion(child.set(value), onComplete);
        return child;
    },
    onDisconnect: function () {
        var onDisconnect = this.query.ref().onDisconnect();
        return {
            set: function (value, onComplete) { completion(onDisconnect.set(value), onComplete); },
            update: function (value, onComplete) { completion(onDisconnect.update(value), onComplete); },
            remove: function (onComplete) { completion(onDisconnect.remove(), onComplete); },
            cancel: function (onComplete) { completion(onDisconnect.cancel(), onComplete); }
        };
    },
    goOnline: function () { this.query.goOnline(); },
    goOffline: function () { completion(this.query.goOffline()); },
    shouldBeOnline: function () { return this.query.shouldBeOnline(); },
    persist: function () { this.query.persist(); },
    resume: function () { this.query.resume().catch(function (error) { console.warn(error.message); }); },
    registerAuthCallback: function (onAuth) { this.query.onAuth(onAuth); },
    unregisterAuthCallback: function (onAuth) { this.query.offAuth(onAuth); },
    authAnonymously: function (onAuth) { authCompletion(this.query.authAnonymously(), onAuth); },
    authWithPassword: function (credentials, onAuth) { authCompletion(this.query.authWithPassword(credentials), onAuth); },
    authWithCustomProvider: function (provider, token, onAuth) {
        authCompletion(this.query.authWithCustomProvider(provider, token), onAuth);
    },
    authWithToken: function (token, onAuth) { authCompletion(this.query.authWithToken(token), onAuth); },
    authWithOAuth: function (provider, options) { this.query.authWithOAuth(provider, options); },
    changePassword: function (email, oldPassword, newPassword, onAuth) {
        authCompletion(this.query.changePassword(email, oldPassword, newPassword), onAuth);
    },
    removeUser: function (email, password, onAuth) { authCompletion(this.query.removeUser(email, password), onAuth); },
    logout: function (onComplete) { completion(this.query.logout(), onComplete); },
    // These answer with the library's promise, on which JSWebcomProxy chains then and catch.
    authWithPhone: function (details) { return this.query.authWithPhone(details); },
    sendOtp: function (provider, id, messageDetails) { return this.query.sendOtp(provider, id, messageDetails); },
    sendVerificationCode: function (provider, id, messageDetails) {
        return this.query.sendVerificationCode(provider, id, messageDetails);
    },
    sendPasswordResetCode: function (provider, id, messageDetails) {
        return this.query.sendPasswordResetCode(provider, id, messageDetails);
    },
    updateIdentityProfile: function (path, data) { return this.query.updateIdentityProfile(path, data); },
    addAccount: function (provider, details, messageDetails) { return this.query.addAccount(provider, details, messageDetails); },
    removeAccount: function () { return this.query.removeAccount(); },
    removeIdentity: function () { return this.query.removeIdentity(); },
    verifyIdentity: function (provider, id, data) { return this.query.verifyIdentity(provider, id, data); },
    wakeupSubscribe: function (id, mode, onComplete) { completion(this.query.wakeupSubscribe(id, mode), onComplete); },
    wakeupUnsubscribe: function (id, onComplete) { completion(this.query.wakeupUnsubscribe(id), onComplete); },
    queryIdentifier: function () { return this.query.queryIdentifier(); },
    queryObject: function () { return this.query.queryObject(); }
};

// A null argument arrives as undefined. The query counts its limit from the start when it has a
// start name or does not start from the end, and from the end otherwise.
function new_query(ref, url, startName, endName, limit, options, startFromEnd) {
    var query = new Webcom(url, options);
    if (startName !== undefined || !startFromEnd) query = query.startAt(startName);
    if (endName !== undefined) query = query.endAt(endName);
    if (limit !== undefined) query = query.limit(limit);
    WEBCOM_REFS[ref] = new AndroidRef(query);
}
