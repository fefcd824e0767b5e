/*
 * Runs the Webcom JavaScript library inside a headless WebView and bridges it to Android. init
 * configures the WebView, exposes two Java objects to the page and loads an empty page. When that
 * page finishes loading, the library scripts are evaluated, the engine subscribes to network
 * changes and marks itself initialized before running the caller's callback. Script evaluations
 * and network-change handling are funnelled onto the main thread by runOnJsThread, and page
 * navigations are turned into broadcasts instead of loads.
 */
package com.orange.webcom.sdk.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.orange.webcom.sdk.Config
import com.orange.webcom.sdk.R
import java.io.InputStreamReader

class WebcomJSEngine(context: Context) : NetworkStateListener {
    private val webview: WebView = WebView(context)

    private val asyncResultTarget = WebcomJSSynchronousEvaluator(this)

    /**
     * true once the WebView page has finished loading and the webcom code has been submitted to it
     */
    internal var initialized = false
        private set

    /**
     * Maps WebView console levels to android.util.Log priorities; LOG and TIP both become INFO.
     */
    val logLevel = mapOf(
        MessageLevel.DEBUG to Log.DEBUG,
        MessageLevel.ERROR to Log.ERROR,
        MessageLevel.LOG to Log.INFO,
        MessageLevel.TIP to Log.INFO,
        MessageLevel.WARNING to Log.WARN
    )

    /**
     * Init the WebView and load our SDK inside
     */
    internal fun init(context: Context, then: () -> Unit = {}) {
        // A repeated call skips setup and runs the callback at once.
        if (initialized) {
            then()
            return
        }

        WebView.setWebContentsDebuggingEnabled(false)
        webview.settings.let {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
        }
        webview.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                msg?.let {
                    // Levels missing from the map fall back to DEBUG. A WARNING message becomes
                    // Log.WARN (5) and is printed only if 5 is at least Config.logLevel.intValue.
                    logLevel.getOrElse(it.messageLevel()) { Log.DEBUG }.let { log ->
                        if (log >= Config.logLevel.intValue) {
                            Log.println(log, "JSConsole", "[${msg.sourceId()}:${msg.lineNumber()}] ${msg.message()}")
                        }
                    }
                }
                return true
            }
        }
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // loadWebcom is given an empty callback, so the flag and then() below do not wait
                // for the script's evaluation result.
                loadWebcom(context) {}
                NetworkStateMonitor.registerListener(this@WebcomJSEngine)
                // Set before then() so that WebcomHelper's ready check inside the callback already
                // sees true.
                initialized = true

                then()
            }

            /**
             * Capture navigation requests and broadcast them as window location changes
             */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Each overload serves one API range: this one from N onward and the String one
                // below N. Each throws if it is reached on the other range.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) throw Exception("this should not happen")
                return interceptUrl(request.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) throw Exception("this should not happen")
                return interceptUrl(url)
            }

            private fun interceptUrl(url: String): Boolean {
                // broadcast the requested location, within this app, instead of loading it
                context.sendBroadcast(Intent(ACTION_SET_WINDOW_LOCATION).apply {
                    data = Uri.parse(url)
                    setPackage(context.packageName)
                })
                // Returning true stops the WebView from loading the URL, so the page stays on the
                // loaded document.
                return true
            }
        }
        webview.addJavascriptInterface(CallbackRegistry, "javaCallbacks")
        webview.addJavascriptInterface(asyncResultTarget, "asyncResultTarget")
        // Loading an empty document with this base URL gives the page an http origin and fires
        // onPageFinished, which completes init.
        webview.loadDataWithBaseURL("http://webview.datasync.example", "", "text/html", null, "about:blank")
    }

    /**
     * Internet is now available
     */
    override fun onConnectionAvailable(transport: Transport) {
        runOnJsThread {
            evaluate("window.initialEvent = {'online': true}")
            webview.setNetworkAvailable(true)
        }
    }

    /**
     * Internet is now lost
     */
    override fun onConnectionLost() {
        runOnJsThread {
            evaluate("window.initialEvent = {'online': false}")
            webview.setNetworkAvailable(false)
        }
    }

    /**
     * Internet is still available but the transport has changed
     */
    override fun onConnectionSwitch(from: Transport, to: Transport) {
        runOnJsThread {
            // Going offline and then online lets the page observe a transport change even though
            // connectivity never dropped.
            webview.setNetworkAvailable(false)
            evaluate("window.initialEvent = {'online': true}")
            webview.setNetworkAvailable(true)
        }
    }

    /**
     * Read a raw resource as a UTF-8 string
     */
    private fun rawResourceAsString(context: Context, id: Int): String =
        InputStreamReader(context.resources.openRawResource(id), "UTF8").use { it.readText() }

    /**
     * Load the webcom.js library in the webview
     */
    fun loadWebcom(context: Context, then: () -> Unit = {}) {
        val start = System.nanoTime()
        // Order matters: the online flag is preset to false, then the library runs, then a line
        // that references Webcom and so must follow the library, then the Android wrapper.
        evaluate(
            "window.initialEvent = {'online': false};" +
                rawResourceAsString(context, R.raw.webcom) +
                "Webcom.INTERNAL.SessionStorage.set(\"logging_enabled\", false);" +
                rawResourceAsString(context, R.raw.webcom_android_wrapper)
        ) {
            // load duration in nanoseconds, measured but not reported
            val duration = System.nanoTime() - start
            then()
        }
    }

    /**
     * Evaluate some Javascript code
     */
    fun evaluate(script: String, callback: ((String) -> Unit)? = null) {
        // When a Kotlin callback is given, it is wrapped as a ValueCallback that receives the
        // result as a string. With none, null is passed and the result is dropped.
        runOnJsThread {
            // Allows to receive the result of the evaluation.
            webview.evaluateJavascript(script, callback?.let { ValueCallback<String> { result -> it(result) } })
        }
    }

    private fun runOnJsThread(lambda: () -> Unit) {
        val runnable = Runnable {
            lambda()
        }
        // Runs inline when already on the main thread, keeping order with the surrounding code.
        // From any other thread it is posted to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /**
     * Evaluate a piece of Javascript code synchronously
     */
    fun evaluateSync(script: String): Any? =
        asyncResultTarget.evaluateSync(script).get()

    companion object {
        // Action of the broadcasts sent by interceptUrl; each carries the requested URL as data
        // and is limited to this app's package.
        const val ACTION_SET_WINDOW_LOCATION = "com.orange.webcom.intent.ACTION_SET_WINDOW_LOCATION"
    }
}
