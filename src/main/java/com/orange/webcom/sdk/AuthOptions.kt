package com.orange.webcom.sdk

import android.content.Context
import android.telephony.TelephonyManager

import com.orange.webcom.sdk.internal.WebcomHelper

/**
 * This class sets optional additional parameters as authentication role.
 */
class AuthOptions private constructor() {

    /** Whether authentication is forced through a WebView */
    var forcesWebView: Boolean = false

    /**
     * Insertion order is not kept, so toString and the endpoint parameters may list entries in any
     * order.
     */
    private val options: MutableMap<String, Any> = HashMap()

    @Deprecated("replaced by setMCC()")
    @Throws(WebcomException::class)
    fun WithMCC(): AuthOptions {
        return setMCC()
    }
    /**
     * Adds a **mcc** parameter to oauth2 authorize endpoint. If mobile country code cannot be get,
     * throws an exception.
     *
     * @return AuthOptions added MCC
     */
    fun setMCC(): AuthOptions {
        // An empty code means no SIM is ready; setMCC throws rather than sending an empty mcc.
        val mcc = getMobileCountryCode()
        if (mcc.isEmpty()) {
            throw WebcomError("NO_SIM_CARD_FOUND", "It seems you have no SIM card activated on this device.").toException()
        }
        return WithCustomParameter(MCC_KEY, mcc)
    }

    /**
     * Adds a **mcc** parameter to oauth2 authorize endpoint.
     *
     * @return AuthOptions added MCC
     */
    @Deprecated("replaced by setMCC(mcc: String)")
    fun WithMCC(mcc: String): AuthOptions {
        return setMCC(mcc)
    }

    /**
     * Adds a **mcc** parameter to oauth2 authorize endpoint.
     *
     * @return AuthOptions added MCC
     */
    fun setMCC(mcc: String): AuthOptions {
        return WithCustomParameter(MCC_KEY, mcc)
    }

    /**
     * Adds a **scope** parameter to oauth2 authorize endpoint.
     *
     * @return AuthOptions added scope
     */
    @Deprecated("replaced by setScope(scope: String?)")
    fun WithScope(scope: String?): AuthOptions {
        return setScope(scope)
    }
    /**
     * Adds a **scope** parameter to oauth2 authorize endpoint.
     *
     * @return AuthOptions added scope
     */
    fun setScope(scope: String?): AuthOptions {
        return WithCustomParameter(SCOPE_KEY, scope)
    }

    /**
     * Adds any custom parameter to oauth2 authorize endpoint. A null value removes the parameter.
     *
     * @param key   String parameter name
     * @param value Object the parameter value
     * @return AuthOptions added custom parameter
     */
    fun WithCustomParameter(key: String, value: Any?): AuthOptions {
        // A null value removes the key, so the map never holds nulls and GetOptions can promise
        // Map<String, Any>.
        if (value == null) {
            options.remove(key)
        } else {
            options[key] = value
        }
        // Returns the same instance so calls can be chained; nothing is copied.
        return this
    }

    /**
     * Adds any custom parameter to oauth2 authorize endpoint.
     *
     * @param key   String parameter name
     * @param value Object the parameter value
     * @return AuthOptions updated with custom parameter value
     */
    fun setCustomParameter(key: String, value: Any?): AuthOptions {
        return WithCustomParameter(key, value)
    }

    /**
     * Renders as "[scope:profile; mcc:208]", with "[]" when no option is set.
     */
    override fun toString(): String {
        // The separator goes before every entry but the first, so there is no trailing "; ".
        var first = true
        val builder = StringBuilder("[")
        for ((key, value) in options) {
            if (!first) {
                builder.append("; ")
            } else {
                first = false
            }
            builder.append(key).append(":").append(value)
        }
        builder.append("]")
        return builder.toString()
    }

    internal fun setRedirectTo(to: String): AuthOptions {
        // Both keys are set together; the "to" target is only sent along with mode "redirect".
        return WithCustomParameter(MODE_KEY, REDIRECT_VALUE).WithCustomParameter(TO_KEY, to)
    }

    /**
     * Gets  authOptions.
     *
     * @return Map<String, Object> the AuthOptions
     */
    internal fun GetOptions(): Map<String, Any> {
        // Returns the live backing map, so later setter calls show up in any map already handed
        // out.
        return options
    }

    companion object {
        private const val SCOPE_KEY = "scope"
        private const val MODE_KEY = "mode"
        private const val TO_KEY = "to"
        private const val MCC_KEY = "mcc"
        private const val REDIRECT_VALUE = "redirect"

        /**
         * Create a new AuthOptions instance
         *
         * @return new AuthOptions instance without additional parameters.
         */
        @Deprecated("replaced by AuthOptions.create()")
        @JvmStatic
        fun Create(): AuthOptions {
            return create()
        }

        /**
         * Create a new AuthOptions instance
         *
         * @return new AuthOptions instance without additional parameters.
         */
        @JvmStatic
        fun create(): AuthOptions {
            return AuthOptions()
        }

        /**
         * Gets MCC value (mobile country code)
         *
         * @return String, "" if it cannot get mcc
         */
        @JvmStatic
        fun getMobileCountryCode(): String {
            val mcc_mnc = getMCC_MNC()
            // The operator string starts with the three-digit MCC; for "20801" this gives "208".
            return if (mcc_mnc.isEmpty()) "" else mcc_mnc.substring(0, 3)
        }

        /**
         * Gets MNC value (mobile network code)
         *
         * @return String, "" if it cannot get mnc
         */
        @JvmStatic
        fun getMobileNetworkCode(): String {
            val mcc_mnc = getMCC_MNC()
            // The MNC is whatever follows the MCC, two or three digits; for "20801" this gives
            // "01".
            return if (mcc_mnc.isEmpty()) "" else mcc_mnc.substring(3)
        }

        private fun getMCC_MNC(): String {
            val telephonyManager = WebcomHelper.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var mcc_mnc = ""
            // The operator is read only when the SIM is ready; otherwise "" is returned and both
            // getters yield "".
            if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                mcc_mnc = telephonyManager.simOperator
            }
            return mcc_mnc
        }
    }
}
