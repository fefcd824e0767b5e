/*
 * Lets callers wait on script results: evaluateSync registers a Future under a new integer id,
 * then asks the engine to run asynceval with that id. The JavaScript side later calls back through
 * onReturnPending or onErrorPending, which remove the entry and complete it.
 */
package com.orange.webcom.sdk.internal

import android.webkit.JavascriptInterface
import com.orange.webcom.sdk.internal.json.jsEscape
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONTokener

class WebcomJSSynchronousEvaluator(private val engine: WebcomJSEngine) {
    private val pendingResults = ConcurrentHashMap<Int, Future<Any>>()
    private val nextResultId = AtomicInteger(0)

    @Throws(JSONException::class)
    @JavascriptInterface
    fun onReturnPending(id: Int, value: String) {
        // Parsing runs before the lookup, so malformed JSON throws JSONException and the entry
        // stays registered.
        val nativeRawValue = JSONTokener(value).nextValue()
        pendingResults.remove(id)?.set(nativeRawValue)
    }

    @JavascriptInterface
    fun onErrorPending(id: Int, value: String?) {
        pendingResults.remove(id)?.error(JsEvaluationException(value))
    }

    fun evaluateSync(script: String): Future<Any> {
        val id = nextResultId.andIncrement
        val result = Future<Any>()
        // The Future is registered before the script runs, so even an immediate callback finds it.
        pendingResults[id] = result

        engine.evaluate("asynceval($id, ${jsEscape(script)})")

        return result
    }

}
