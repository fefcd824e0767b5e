/*
 * Provides logging entry points, and only the two LOG functions reach android.util.Log. The Log
 * object's overloads and the upper-case helpers all discard their arguments. LOG compares its
 * level against Config.logLevel.intValue at call time and evaluates the message lambda only when
 * the level passes, so suppressed messages are never built. The level constants are the priorities
 * callers pass to LOG.
 */
package com.orange.webcom.sdk.internal.util

import com.orange.webcom.sdk.Config

/**
 * Logger stub: every method ignores its arguments.
 */
object Log {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun v(tag: String, message: String) = Unit

    @JvmStatic
    fun v(tag: String, template: String, vararg params: Any?) = Unit

    @JvmStatic
    fun v(tag: String, e: Throwable) = Unit

    @JvmStatic
    fun v(tag: String, methodCount: Int, template: String, vararg params: Any?) = Unit


    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun d(tag: String, message: String) = Unit

    @JvmStatic
    fun d(tag: String, template: String, vararg params: Any?) = Unit

    @JvmStatic
    fun d(tag: String, e: Throwable) = Unit

    @JvmStatic
    fun d(tag: String, methodCount: Int, template: String, vararg params: Any?) = Unit


    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun i(tag: String, message: String) = Unit

    @JvmStatic
    fun i(tag: String, template: String, vararg params: Any?) = Unit

    @JvmStatic
    fun i(tag: String, e: Throwable) = Unit

    @JvmStatic
    fun i(tag: String, methodCount: Int, template: String, vararg params: Any?) = Unit


    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun w(tag: String, message: String) = Unit

    @JvmStatic
    fun w(tag: String, template: String, vararg params: Any?) = Unit

    @JvmStatic
    fun w(tag: String, e: Throwable) = Unit

    @JvmStatic
    fun w(tag: String, methodCount: Int, template: String, vararg params: Any?) = Unit


    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun e(tag: String, message: String) = Unit

    @JvmStatic
    fun e(tag: String, template: String, vararg params: Any?) = Unit

    @JvmStatic
    fun e(tag: String, e: Throwable) = Unit

    @JvmStatic
    fun e(tag: String, methodCount: Int, template: String, vararg params: Any?) = Unit

}

/**
 * Each body is empty and the function is inline, so the lambda is never invoked and the message
 * text is never assembled at the call site.
 */
inline fun Any.VERBOSE(message: () -> String) { }
inline fun Any.DEBUG(message: () -> String) { }
inline fun Any.INFO(message: () -> String) { }
inline fun Any.WARN(message: () -> String) { }
inline fun Any.ERROR(message: () -> String) { }

inline fun VERBOSE(tag: String, message: () -> String) { }
inline fun DEBUG(tag: String, message: () -> String) { }
inline fun INFO(tag: String, message: () -> String) { }
inline fun WARN(tag: String, message: () -> String) { }
inline fun ERROR(tag: String, message: () -> String) { }

/**
 * These values match the android.util.Log priority constants, VERBOSE 2 through ERROR 6, so a
 * level can go straight to println.
 */
const val LOG_LEVEL_VERBOSE = 2
const val LOG_LEVEL_DEBUG = 3
const val LOG_LEVEL_INFO = 4
const val LOG_LEVEL_WARN = 5
const val LOG_LEVEL_ERROR = 6
/**
 * Prints only when level is at least Config.logLevel.intValue; message() runs only then.
 */
inline fun Any.LOG(level: Int, message: () -> String) {
    // With Config.logLevel.intValue at 4, LOG_LEVEL_DEBUG (3) is skipped and LOG_LEVEL_WARN (5)
    // prints.
    if (level >= Config.logLevel.intValue) {
        // The tag is the receiver's runtime simple class name, so a subclass logs under its own
        // name.
        android.util.Log.println(level, javaClass.simpleName, message())
    }
}
/**
 * Applies the same threshold as the extension form, but the caller supplies the tag.
 */
inline fun LOG(level: Int, tag: String, message: () -> String) {
    if (level >= Config.logLevel.intValue) {
        android.util.Log.println(level, tag, message())
    }
}
