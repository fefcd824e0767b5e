package com.orange.webcom.sdk

import android.content.Context
import android.util.Log

import com.orange.webcom.sdk.internal.WebcomHelper

/**
 * This class represents a config of the sdk core.
 */
object Config {

    /**
     * Current log level. Defaults to ALL.
     * @hide
     */
    @JvmStatic
    var logLevel = LogLevel.ALL

    /**
     * Sets logging by level name.
     *
     * @param name String name of a Config.LogLevel
     * @hide
     */
    @JvmStatic
    fun setLogLevel(name: String) {
        // Throws IllegalArgumentException unless the name exactly matches a constant, such as
        // "WARN".
        logLevel = LogLevel.valueOf(name)
    }

    /**
     * Log levels
     */
    enum class LogLevel(val intValue: Int) {
        /**
         * Zero is below Log.VERBOSE, so ALL lets every message through.
         */
        ALL(0),
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        /**
         * NONE uses Log.ASSERT, the highest Android priority, so ordinary logs are dropped.
         */
        NONE(Log.ASSERT)
    }

    /**
     * Method designed for internal use
     * @hide
     */
    @JvmStatic
    fun init() {
    }

    @JvmStatic
    fun onTerminate() {
    }

    @JvmStatic
    fun getContext(): Context {
        return WebcomHelper.context
    }

    @JvmStatic
    fun getMobileCountryCode(): String {
        return AuthOptions.getMobileCountryCode()
    }

    @JvmStatic
    fun getMobileNetworkCode(): String {
        return AuthOptions.getMobileNetworkCode()
    }

}
