package com.orange.webcom.sdk

import java.util.Locale

/**
 * This class represents about the message and header.
 *
 * @param template String
 * @param sender String [optional]
 * @param locale Locale [optional]
 */
class MessageDetails(
        var template: String? = null,
        var sender: String? = null,
        var locale: Locale? = null) {
    /**
     * Null when no locale is set; otherwise Locale.toString, for example "fr_FR".
     */
    fun returnLocaleAsString(): String? {
        var output: String? = null
        locale?.let {
            output = locale.toString()
        }
        return output
    }
}
