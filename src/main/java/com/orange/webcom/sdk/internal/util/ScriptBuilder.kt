/*
 * Builds JavaScript source text by appending property accesses and calls to one buffer, then hands
 * the text to a WebcomJSEngine. Each get and invoke appends and returns the same builder, so
 * chained calls yield text of the form x.name(arg,arg). Arguments are converted by runtime type.
 * Callbacks are registered in CallbackRegistry and referenced by id, strings are escaped, and
 * other objects are serialized as JSON.
 */
package com.orange.webcom.sdk.internal.util

import com.orange.webcom.sdk.AuthOptions
import com.orange.webcom.sdk.MessageDetails
import com.orange.webcom.sdk.OnAuth
import com.orange.webcom.sdk.OnComplete
import com.orange.webcom.sdk.Query
import com.orange.webcom.sdk.internal.CallbackRegistry
import com.orange.webcom.sdk.internal.Credentials
import com.orange.webcom.sdk.internal.WebcomJSEngine
import com.orange.webcom.sdk.internal.json.DatasyncValue
import com.orange.webcom.sdk.internal.json.jsEscape

import org.json.JSONObject

internal class ScriptBuilder(private val buf: StringBuilder) {
    constructor(init: String) : this(StringBuilder(init))

    /**
     * Appends a dot and the name without escaping, so the name must already be a valid JavaScript
     * property name.
     */
    fun get(name: String) : ScriptBuilder {
        buf.append('.').append(name)
        return this
    }

    override fun toString(): String = buf.toString()

    /**
     * Branch order matters because a value takes the first matching type. For example, a
     * ScriptBuilder or Raw is inlined as code rather than serialized.
     */
    private fun addParam(param: Any?) {
        when(param) {
            null -> buf.append("undefined")
            is OnComplete -> {
                // The script reaches the Kotlin callback only through the registry id, written as
                // CALLBACKS[id].
                val id = CallbackRegistry.registerOnCompleteCallback(param)
                buf.append("CALLBACKS[").append(id).append("]")
            }
            is OnAuth -> {
                // This callback is registered with oneShot = true, unlike the OnComplete branch,
                // which passes no such flag.
                val id = CallbackRegistry.registerOnAuthCallback(param, oneShot = true)
                buf.append("CALLBACKS[").append(id).append("]")
            }
            is String -> jsEscape(param, this.buf)
            is Query.Event -> jsEscape(param.toString(), this.buf)
            is ScriptBuilder ->buf.append(param)
            is Raw ->buf.append(param)
            is Number -> buf.append(param) // Number and Booleans do not require JSON processing
            is Boolean -> buf.append(param)
            is DatasyncValue -> buf.append(param)
            is AuthOptions -> buf.append(JSONObject(param.GetOptions()).toString())
            is Credentials -> param.toJSON(buf)
            // The locale goes out as its string, e.g. "fr_FR"; unset fields are left out.
            is MessageDetails -> buf.append(JSONObject().putOpt("template", param.template)
                    .putOpt("sender", param.sender).putOpt("locale", param.returnLocaleAsString()))
            is Map<*, *> -> {
                // Keys are turned into strings with templates, so a key 1 becomes "1", while
                // values pass to JSONObject unchanged.
                val jsonValue = param.mapKeys { (key, _) -> "$key"}
                buf.append(JSONObject(jsonValue as Map<String, Any>).toString())
            }
            else -> buf.append(DatasyncValue.pojoToNativeJson(param).toString())
        }
    }

    /**
     * Arguments are separated by commas with no spaces. For example, invoke(1, null) appends
     * (1,undefined).
     */
    operator fun invoke(vararg args: Any?) : ScriptBuilder {
        buf.append('(')
        for(i in args.indices) {
            if(i!=0) {
                buf.append(',')
            }
            addParam(args[i])
        }
        buf.append(')')
        return this
    }

    fun evaluate(engine: WebcomJSEngine, result: ((String) -> Unit)? = null) {
        engine.evaluate(this.toString(), result)
    }

    /**
     * Prefixes return so the engine gets a statement whose result is the built expression, for
     * example return x.val().
     */
    fun evaluateSync(engine: WebcomJSEngine) : Any? = engine.evaluateSync("return ${this}")
}
