/*
 * Stand-in for the datasync client library (R.raw.webcom), which no registry serves: a small
 * browser client for the stubs/datasync backend, over XMLHttpRequest. Its calls answer with
 * promises. Listeners are read again after each write through this client and when it comes back
 * online; while offline, requests wait, and with persist() or the persist option reads answer from
 * the last values read.
 * Sign-in keeps the auth that the backend returns and sends its token with each request.
 */
var Webcom = (function () {
    var session = Math.random().toString(36).slice(2) + Date.now().toString(36);
    var keyCounter = 0;
    var state = {wanted: true, auth: null, authListeners: [], listeners: [], pending: [], cache: {}, persist: false, bases: {}};

    function error(code, message) {
        var e = new Error(message);
        e.code = code;
        e.toJSON = function () { return {code: code, message: message}; };
        return e;
    }

    function request(method, url, body) {
        return new Promise(function (resolve, reject) {
            var xhr = new XMLHttpRequest();
            xhr.open(method, url);
            xhr.setRequestHeader('Content-Type', 'application/json');
            if (state.auth) xhr.setRequestHeader('Authorization', 'Bearer ' + state.auth.webcomAuthToken);
            xhr.onload = function () {
                var value = xhr.responseText ? JSON.parse(xhr.responseText) : null;
                if (xhr.status < 300) resolve(value);
                else reject(error(value && value.code || 'SERVER_ERROR', value && value.message || 'HTTP ' + xhr.status));
            };
            xhr.onerror = function () { reject(error('NETWORK_ERROR', 'the datasync server cannot be reached')); };
            xhr.send(body === undefined ? null : JSON.stringify(body));
        });
    }

    function connected() {
        return state.wanted && navigator.onLine !== false;
    }

    function whenOnline(task) {
        if (connected()) return task();
        return new Promise(function (resolve, reject) {
            state.pending.push(function () { task().then(resolve, reject); });
        });
    }

    function reconnect() {
        if (!connected()) return;
        var pending = state.pending;
        state.pending = [];
        pending.forEach(function (task) { task(); });
        refresh();
    }

    window.addEventListener('online', reconnect);

    function Webcom(url, options) {
        var match = /^(https?:\/\/[^\/]+)\/base\/([^\/#?]+)(.*)$/.exec(url);
        if (!match) throw error('INVALID_URL', 'not a datasync URL: ' + url);
        this.base = match[1];
        this.app = match[2];
        this.path = match[3].split('/').filter(function (part) { return part; }).map(decodeURIComponent);
        this.query = {};
        if (options && options.persist) state.persist = true;
    }

    function at(from, path, query) {
        var ref = Object.create(Webcom.prototype);
        ref.base = from.base;
        ref.app = from.app;
        ref.path = path;
        ref.query = query || {};
        return ref;
    }

    function withQuery(ref, name, value) {
        var query = {};
        Object.keys(ref.query).forEach(function (key) { query[key] = ref.query[key]; });
        query[name] = value;
        return at(ref, ref.path, query);
    }

    function Snapshot(ref, value) {
        this._ref = ref;
        this._value = value === undefined ? null : value;
    }
    Snapshot.prototype.ref = function () { return this._ref; };
    Snapshot.prototype.name = function () { return this._ref.name(); };
    Snapshot.prototype.val = function () { return this._value; };

    Webcom.INTERNAL = {SessionStorage: {data: {}, set: function (key, value) { this.data[key] = value; }, get: function (key) { return this.data[key]; }}};

    Webcom.prototype.realBaseUrl = function () { return this.base + '/base/' + this.app; };
    Webcom.prototype.pathString = function () { return '/' + this.path.map(encodeURIComponent).join('/'); };
    Webcom.prototype.toString = function () { return this.realBaseUrl() + this.pathString(); };
    Webcom.prototype.name = function () { return this.path.length ? this.path[this.path.length - 1] : null; };
    Webcom.prototype.child = function (path) {
        return at(this, this.path.concat(String(path).split('/').filter(function (part) { return part; })));
    };
    Webcom.prototype.parent = function () { return this.path.length ? at(this, this.path.slice(0, -1)) : null; };
    Webcom.prototype.root = function () { return at(this, []); };
    Webcom.prototype.ref = function () { return at(this, this.path); };
    Webcom.prototype.startAt = function (name) { return withQuery(withQuery(this, 'startAt', name), 'fromStart', true); };
    Webcom.prototype.endAt = function (name) { return withQuery(this, 'endAt', name); };
    Webcom.prototype.limit = function (limit) { return withQuery(this, 'limit', limit); };
    Webcom.prototype.queryObject = function () {
        var object = {};
        if (this.query.startAt !== undefined) object.sp = this.query.startAt;
        if (this.query.endAt !== undefined) object.ep = this.query.endAt;
        if (this.query.limit !== undefined) object.l = this.query.limit;
        if (object.l !== undefined) object.vf = this.query.fromStart ? 'l' : 'r';
        return object;
    };
    Webcom.prototype.queryIdentifier = function () {
        var object = this.queryObject();
        return Object.keys(object).length ? JSON.stringify(object) : 'default';
    };

    function queryString(ref) {
        var q = ref.query, params = [];
        if (q.startAt === undefined && q.endAt === undefined && q.limit === undefined) return '';
        params.push('orderBy=key');
        if (q.startAt !== undefined) params.push('startAt=' + encodeURIComponent(q.startAt));
        if (q.endAt !== undefined) params.push('endAt=' + encodeURIComponent(q.endAt));
        if (q.limit !== undefined) params.push((q.fromStart ? 'limitToFirst=' : 'limitToLast=') + q.limit);
        return '?' + params.join('&');
    }

    Webcom.prototype.get = function () {
        var url = this.toString() + '.json' + queryString(this);
        if (!connected() && state.persist && url in state.cache) return Promise.resolve(state.cache[url]);
        return whenOnline(function () { return request('GET', url); }).then(function (value) {
            state.cache[url] = value;
            return value;
        });
    };

    function sortedKeys(value) {
        return value !== null && typeof value === 'object' ? Object.keys(value).sort() : [];
    }

    function update(listener) {
        var ref = listener.ref;
        ref.get().then(function (value) {
            if (state.listeners.indexOf(listener) < 0) return;
            var last = listener.last;
            listener.last = value;
            if (listener.event === 'value') {
                if (last === undefined || JSON.stringify(last) !== JSON.stringify(value)) listener.watch(new Snapshot(ref.ref(), value), null);
                return;
            }
            var before = last || {}, after = value || {}, previous = null;
            sortedKeys(before).forEach(function (key) {
                if (!(key in after) && listener.event === 'child_removed') listener.watch(new Snapshot(ref.child(key), before[key]), null);
            });
            sortedKeys(after).forEach(function (key) {
                var event = !(key in before) ? 'child_added'
                    : JSON.stringify(before[key]) !== JSON.stringify(after[key]) ? 'child_changed' : null;
                if (event === listener.event) listener.watch(new Snapshot(ref.child(key), after[key]), previous);
                previous = key;
            });
        }, function (e) {
            state.listeners = state.listeners.filter(function (other) { return other !== listener; });
            if (listener.cancel) listener.cancel(e);
        });
    }

    function refresh() {
        state.listeners.slice().forEach(update);
    }

    Webcom.prototype.on = function (event, watch, cancel) {
        var listener = {ref: this, event: String(event), watch: watch, cancel: cancel};
        state.listeners.push(listener);
        update(listener);
        return watch;
    };

    Webcom.prototype.off = function (event, watch) {
        var ref = this;
        state.listeners = state.listeners.filter(function (listener) {
            return !(listener.ref === ref && (!event || listener.event === String(event)) && (!watch || listener.watch === watch));
        });
    };

    Webcom.prototype.once = function (event, watch, cancel) {
        var ref = this;
        function first(snapshot, previous) {
            ref.off(event, first);
            watch(snapshot, previous);
        }
        this.on(event, first, cancel);
    };

    function write(ref, method, value) {
        return whenOnline(function () { return request(method, ref.toString() + '.json', value); }).then(refresh);
    }

    Webcom.prototype.set = function (value) { return write(this, 'PUT', value); };
    Webcom.prototype.update = function (value) { return write(this, 'PATCH', value); };
    Webcom.prototype.remove = function () { return write(this, 'DELETE'); };
    Webcom.prototype.push = function () {
        var time = ('000000000' + Date.now().toString(36)).slice(-9);
        return this.child(time + ('0000' + (keyCounter++).toString(36)).slice(-4) + session.slice(0, 7));
    };

    Webcom.prototype.onDisconnect = function () {
        var ref = this;
        function operation(kind, value) {
            state.bases[ref.base] = true;
            return whenOnline(function () {
                return request('POST', ref.toString() + '.json?ondisconnect=' + kind + '&session=' + session, value);
            });
        }
        return {
            set: function (value) { return operation('set', value); },
            update: function (value) { return operation('update', value); },
            remove: function () { return operation('remove'); },
            cancel: function () { return operation('cancel'); }
        };
    };

    Webcom.prototype.goOffline = function () {
        if (!state.wanted) return Promise.resolve();
        state.wanted = false;
        return Promise.all(Object.keys(state.bases).map(function (base) {
            return request('POST', base + '/.disconnect?session=' + session);
        }));
    };
    Webcom.prototype.goOnline = function () {
        state.wanted = true;
        reconnect();
    };
    Webcom.prototype.shouldBeOnline = function () { return state.wanted; };
    Webcom.prototype.persist = function () { state.persist = true; };

    Webcom.prototype.wakeupSubscribe = function (id, mode) {
        var ref = this;
        return whenOnline(function () { return request('POST', ref.toString() + '.json?wakeup=' + encodeURIComponent(id), {mode: mode}); });
    };
    Webcom.prototype.wakeupUnsubscribe = function (id) {
        var ref = this;
        return whenOnline(function () { return request('DELETE', ref.toString() + '.json?wakeup=' + encodeURIComponent(id)); });
    };

    function notifyAuth(error, auth) {
        state.authListeners.slice().forEach(function (listener) { listener(error, auth); });
    }

    function signedIn(auth) {
        state.auth = auth;
        notifyAuth(null, auth);
        return auth;
    }

    function signedOut() {
        state.auth = null;
        notifyAuth(null, null);
    }

    function auth(ref, operation, body) {
        return whenOnline(function () { return request('POST', ref.base + '/auth/' + ref.app + '/' + operation, body || {}); });
    }

    Webcom.prototype.onAuth = function (listener) { state.authListeners.push(listener); };
    Webcom.prototype.offAuth = function (listener) {
        state.authListeners = state.authListeners.filter(function (other) { return other !== listener; });
    };
    Webcom.prototype.authAnonymously = function () { return auth(this, 'anonymous').then(signedIn); };
    Webcom.prototype.authWithPassword = function (credentials) {
        return auth(this, 'password', {email: credentials.email, password: credentials.password}).then(signedIn);
    };
    Webcom.prototype.authWithCustomProvider = function (provider, token) {
        return auth(this, 'custom', {provider: provider, token: token}).then(signedIn);
    };
    Webcom.prototype.authWithToken = function (token) { return auth(this, 'token', {token: token}).then(signedIn); };
    Webcom.prototype.authWithPhone = function (details) {
        return auth(this, 'phone', {provider: 'phone', id: details.id, challenge: details.challenge, password: details.password}).then(signedIn);
    };
    Webcom.prototype.authWithOAuth = function (provider, options) {
        var oauthState = Math.random().toString(36).slice(2);
        Webcom.INTERNAL.SessionStorage.set('oauth_state', oauthState);
        window.location = this.base + '/auth/' + this.app + '/oauth/' + encodeURIComponent(provider)
            + '?redirect_uri=' + encodeURIComponent(options.to) + '&state=' + oauthState;
    };
    Webcom.prototype.resume = function () {
        var oauthState = Webcom.INTERNAL.SessionStorage.get('oauth_state');
        if (!oauthState) return Promise.resolve(state.auth);
        Webcom.INTERNAL.SessionStorage.set('oauth_state', null);
        return auth(this, 'oauth-result', {state: oauthState}).then(signedIn, function (e) {
            notifyAuth(e, null);
            throw e;
        });
    };
    Webcom.prototype.logout = function () {
        signedOut();
        return Promise.resolve();
    };
    Webcom.prototype.addAccount = function (provider, details) {
        return auth(this, 'account', {provider: provider, id: details.id, password: details.password, displayName: details.displayName})
            .then(signedIn);
    };
    Webcom.prototype.changePassword = function (email, oldPassword, newPassword) {
        return auth(this, 'change-password', {email: email, oldPassword: oldPassword, newPassword: newPassword}).then(signedIn);
    };
    Webcom.prototype.removeUser = function (email, password) {
        return auth(this, 'remove', {email: email, password: password});
    };
    Webcom.prototype.removeAccount = function () { return auth(this, 'remove').then(signedOut); };
    Webcom.prototype.removeIdentity = Webcom.prototype.removeAccount;
    Webcom.prototype.sendOtp = function (provider, id) { return auth(this, 'code', {provider: provider, id: id}); };
    Webcom.prototype.sendVerificationCode = Webcom.prototype.sendOtp;
    Webcom.prototype.sendPasswordResetCode = Webcom.prototype.sendOtp;
    Webcom.prototype.verifyIdentity = function (provider, id, data) {
        return auth(this, 'verify', {provider: provider, id: id, code: data.token, password: data.password}).then(signedIn);
    };
    Webcom.prototype.updateIdentityProfile = function (path, data) {
        return auth(this, 'profile', {path: path, data: data});
    };

    return Webcom;
})();
