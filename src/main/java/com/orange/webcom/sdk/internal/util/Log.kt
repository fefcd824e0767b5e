package com.orange.webcom.sdk.internal.util

/**
 * Logger stub: every method ignores its arguments.
 */
object Log {
    /**
     * Every overload below returns Unit at once, so no argument formatting or throwable handling
     * happens at call sites.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun v(tag: String, message: String) = Unit

    @JvmStatic
    fun v(tag: String, template: String, vararg params: Any?) = Unit

    @JvmStatic
    fun v(tag: String, e: Throwable) = Unit

    /**
     * The methodCount overloads accept the same template and params as the others and are ignored
     * in the same way.
     */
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
