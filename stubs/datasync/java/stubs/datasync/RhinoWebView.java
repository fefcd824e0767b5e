/*
 * Stand-in for the WebView's browser engine under Robolectric, whose own WebView runs no
 * JavaScript: a shadow that runs a page's scripts on rhino. It gives scripts a window with
 * navigator.onLine, online/offline events, console (to the WebChromeClient), location (a navigation
 * that asks the WebViewClient) and a synchronous XMLHttpRequest. It answers evaluateJavascript with
 * the JSON of the result, exposes the @JavascriptInterface methods of addJavascriptInterface objects
 * from the next page load, calls onPageFinished after
 * loadDataWithBaseURL, and loads an http page from this machine in loadUrl, following its redirect
 * through shouldOverrideUrlLoading. Pages elsewhere are only recorded, as Robolectric does.
 * Registered in robolectric.properties.
 */
package stubs.datasync;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {
    private static final String WINDOW = "var window = this, self = this, __listeners = {};"
            + "var navigator = {onLine: true, userAgent: 'Robolectric'};"
            + "function addEventListener(type, listener) { (__listeners[type] = __listeners[type] || []).push(listener); }"
            + "function __dispatch(type) { (__listeners[type] || []).forEach(function (l) { l({type: type}); }); }"
            + "Object.defineProperty(this, 'location', {get: function () { return {href: __host.url()}; },"
            + "  set: function (url) { __host.navigate(String(url)); }});"
            + "function __bridge(object, names) { var bridge = {}; names.split(',').forEach(function (name) {"
            + "  bridge[name] = function () { return object[name].apply(object, arguments); }; }); return bridge; }"
            + "var console = {};"
            + "['log', 'debug', 'info', 'warn', 'error'].forEach(function (level) {"
            + "  console[level] = function () { __host.log(level, Array.prototype.join.call(arguments, ' ')); }; });"
            + "function XMLHttpRequest() { this.headers = {}; this.readyState = 0; }"
            + "XMLHttpRequest.prototype.open = function (method, url) { this.method = method; this.url = url; this.readyState = 1; };"
            + "XMLHttpRequest.prototype.setRequestHeader = function (name, value) { this.headers[name] = value; };"
            + "XMLHttpRequest.prototype.send = function (body) {"
            + "  var response;"
            + "  try { response = __host.http(this.method, this.url, JSON.stringify(this.headers), body == null ? null : String(body)); }"
            + "  catch (e) { this.readyState = 4; this.status = 0; if (this.onerror) this.onerror(e); return; }"
            + "  this.readyState = 4; this.status = Number(response[0]); this.responseText = String(response[1]);"
            + "  if (this.onload) this.onload(); };";

    @RealObject
    private WebView webView;
    private final Map<String, Object> interfaces = new HashMap<>();
    private ScriptableObject scope;
    private String url = "about:blank";

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // As on Android, the page sees it from the next page load.
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        url = baseUrl;
        scope = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(webView, baseUrl);
        });
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Uri uri = Uri.parse(url);
        if (!"http".equals(uri.getScheme()) || !onThisMachine(uri.getHost())) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient() == null ? new WebViewClient() : getWebViewClient();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                String location = connection.getHeaderField("Location");
                connection.getInputStream().close();
                if (location != null) {
                    navigate(location);
                } else {
                    this.url = url;
                    client.onPageFinished(webView, url);
                }
            } catch (IOException e) {
                client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
            }
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The callback runs here, before evaluateJavascript returns; Android's WebView calls it
        // later, on the main thread.
        super.evaluateJavascript(script, callback);
        Context cx = Context.enter();
        try {
            Object result = Undefined.instance;
            try {
                result = cx.evaluateString(scope(cx), script, url, 1, null);
                cx.processMicrotasks();
            } catch (RhinoException e) {
                log("error", e.details() + " at " + e.lineSource() + "\n" + e.getScriptStackTrace());
            }
            Object json = result instanceof Undefined ? null : NativeJSON.stringify(cx, scope, result, null, null);
            if (callback != null) callback.onReceiveValue(json instanceof String ? (String) json : "null");
        } finally {
            Context.exit();
        }
    }

    @Implementation
    protected void setNetworkAvailable(boolean available) {
        evaluateJavascript("navigator.onLine = " + available + "; __dispatch('" + (available ? "online" : "offline") + "')", null);
    }

    private ScriptableObject scope(Context cx) {
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        if (scope == null) {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "__host", Context.javaToJS(new Host(), scope));
            cx.evaluateString(scope, WINDOW, "window", 1, null);
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) bridge(cx, entry.getKey(), entry.getValue());
        }
        return scope;
    }

    /** As Android does, a page sees a plain object with the object's @JavascriptInterface methods. */
    private void bridge(Context cx, String name, Object object) {
        StringBuilder names = new StringBuilder();
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) names.append(names.length() == 0 ? "" : ",").append(method.getName());
        }
        Function bridge = (Function) scope.get("__bridge", scope);
        scope.put(name, scope, bridge.call(cx, scope, scope, new Object[]{Context.javaToJS(object, scope), names.toString()}));
    }

    /** A navigation, which the WebViewClient may take over, as Android asks it. */
    private void navigate(String location) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(webView, request(location))) loadUrl(location);
        });
    }

    private void log(String level, String message) {
        ConsoleMessage.MessageLevel messageLevel = ConsoleMessage.MessageLevel.valueOf(level.equals("info") ? "LOG" : level.toUpperCase());
        if (getWebChromeClient() == null
                || !getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, url, 0, messageLevel))) {
            System.out.println("[WebView " + level + "] " + message);
        }
    }

    private static boolean onThisMachine(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** What the window's scripts reach of the browser. */
    public class Host {
        public String url() {
            return url;
        }

        public void navigate(String location) {
            RhinoWebView.this.navigate(location);
        }

        public void log(String level, String message) {
            RhinoWebView.this.log(level, message);
        }

        public String[] http(String method, String target, String headers, String body) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            // HttpURLConnection refuses PATCH as a method, so it goes out as POST with
            // X-HTTP-Method-Override, which DatasyncBackend reads; a browser would send PATCH
            // itself.
            connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
            if (method.equals("PATCH")) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            JSONObject headerObject = new JSONObject(headers);
            for (Iterator<String> names = headerObject.keys(); names.hasNext(); ) {
                String name = names.next();
                connection.setRequestProperty(name, headerObject.getString(name));
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new String[]{String.valueOf(status), text};
        }
    }
}
