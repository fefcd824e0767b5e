/*
 * Defines the abstract Webcom value type and companion helpers that turn Kotlin or Java objects
 * and JSON text into it. Arbitrary objects are first reduced by toNativeJSON to org.json-native
 * values: JSONObject, JSONArray, strings, booleans, numbers and JSONObject.NULL. For a POJO it
 * falls back to reading public getters by reflection. nativeJSONToDatasyncValue then picks the
 * matching DatasyncValue subclass. The reflected getter list for each class is cached in one
 * concurrent map shared by all threads, while wrap takes its own recursive path and reports cyclic
 * input as a WebcomRuntimeException.
 */
package com.orange.webcom.sdk.internal.json

import com.orange.webcom.sdk.WebcomRuntimeException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Represents a value in Webcom.
 */
abstract class DatasyncValue {
    abstract override fun toString(): String

    /**
     * Returns a native representation of the Webcom value.
     */
    abstract fun toNative(extractArrays: Boolean = true): Any?

    abstract fun <T> convertTo(clazz: Class<T>): T?

    companion object {
        // Shared singleton for JSON null; nativeJSONToDatasyncValue returns it for both Kotlin
        // null and JSONObject.NULL, and @JvmField exposes it to Java as a static field.
        @JvmField
        val NULL = object : DatasyncValue() {
            override fun toString(): String { return "null" }
            override fun toNative(extractArrays: Boolean): Any? { return null }
            override fun <T> convertTo(clazz: Class<T>): T? { return null }
        }

        // Filled lazily per class; reads outside the lock rely on the double-check in getGetters
        // below, on a map that is safe to read while another thread writes.
        private val pojoGettersCache = ConcurrentHashMap<Class<*>, List<Pair<Method, String>>>()

        // Returns (method, key) pairs for public, non-static methods declared on clazz itself,
        // since getDeclaredMethods skips inherited ones. A PropertyToDatasyncKey annotation
        // supplies the key as is. Otherwise the prefix is stripped and the next character
        // lowercased, e.g. getFirstName gives firstName and isActive gives active. Methods with
        // neither an annotation nor a prefix are dropped.
        private fun getGetters(clazz: Class<*>): List<Pair<Method, String>> {
            val cached = pojoGettersCache[clazz]
            if (cached != null) {
                return cached
            } else {
                synchronized(pojoGettersCache) {
                    // Re-read under the lock so that two threads missing the cache at the same
                    // time compute the list only once.
                    val cached = pojoGettersCache[clazz]
                    if (cached != null) {
                        return cached
                    } else {
                        val result = clazz.declaredMethods.filter { !Modifier.isStatic(it.modifiers) && Modifier.isPublic(it.modifiers) }.mapNotNull {
                            val annotation = it.getAnnotation(PropertyToDatasyncKey::class.java)
                            if (annotation != null) {
                                it to annotation.value
                            } else {
                                val name = it.name
                                when {
                                    name.startsWith("get") && name.length > 3 -> {
                                        it to (name[3].toLowerCase() + name.substring(4))
                                    }
                                    name.startsWith("is") && name.length > 2 -> {
                                        it to (name[2].toLowerCase() + name.substring(3))
                                    }
                                    else -> {
                                        null
                                    }
                                }
                            }
                        }
                        pojoGettersCache[clazz] = result
                        return result
                    }
                }
            }
        }

        // Reduces any value to something org.json can store: native values pass through unchanged,
        // lists are converted element by element, map keys become strings through toString, enums
        // become their name, and everything else is treated as a POJO.
        private fun toNativeJSON(o: Any?): Any? {
            return when (o) {
                null, JSONObject.NULL, is JSONObject, is JSONArray, is String, is Boolean, is Number -> o
                is Array<*> -> throw NotImplementedError()
                is List<*> -> JSONArray(o.map { toNativeJSON(it) })
                is Map<*, *> -> {
                    JSONObject(o.entries.map { it.key.toString() to it.value }.toMap())
                }
                is Enum<*> -> {
                    o.name
                }
                else -> {
                    pojoToNativeJson(o)
                }
            }
        }

        fun pojoToNativeJson(pojo: Any): JSONObject {
            // JSONObject.put returns the same object, so the fold fills a single JSONObject; each
            // getter is invoked with no arguments and its result is reduced recursively, so nested
            // POJOs become nested objects.
            return getGetters(pojo.javaClass).fold(JSONObject()) { jsonAcc, (getter, name) ->
                jsonAcc.put(name, toNativeJSON(getter.invoke(pojo)))
            }
        }

        @JvmStatic
        fun nativeJSONToDatasyncValue(json: Any?): DatasyncValue {
            return when (json) {
                // Anything outside the org.json value types is rejected here, which is why
                // getValue runs toNativeJSON first.
                null, JSONObject.NULL -> NULL
                is JSONArray -> DatasyncArray(json)
                is JSONObject -> DatasyncObject(json)
                is String -> DatasyncString(json)
                is Boolean -> DatasyncBoolean.get(json)
                is Number -> DatasyncNumber(json)
                else -> throw IllegalArgumentException("${json.javaClass.canonicalName} is not a native JSON type")
            }
        }

        @JvmStatic
        fun getValue(o: Any?): DatasyncValue {
            return nativeJSONToDatasyncValue(toNativeJSON(o))
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun newInstance(json: String): DatasyncValue {
            // nextValue reads one JSON value, so input such as 42 or "text" yields a scalar and
            // not only an object or array; malformed text surfaces as JSONException.
            return JSONTokener(json).nextValue().let { nativeJSONToDatasyncValue(it) }
        }

        @JvmStatic
        fun wrap(o: Any?): DatasyncValue {
            return try {
                // Map and list elements are wrapped recursively and turned back with toNative, so
                // nested POJOs and enums are converted before the container is built.
                when (o) {
                    is Map<*, *> -> DatasyncObject(JSONObject(o.map { it.key.toString() to wrap(it.value).toNative() }.toMap()))
                    is List<*> -> DatasyncArray(JSONArray(o.map { wrap(it).toNative() }))
                    is String, is Number, is Boolean -> nativeJSONToDatasyncValue(JSONObject.wrap(o))
                    is Enum<*> -> DatasyncString(o.name)
                    null -> NULL
                    else -> DatasyncObject(pojoToNativeJson(o))
                }
            } catch (e: StackOverflowError) {
                // Recursing through an object that refers back to itself exhausts the stack; that
                // error is turned into the SDK's exception.
                throw WebcomRuntimeException("First argument contains a cyclic object value")
            }
        }
    }
}
