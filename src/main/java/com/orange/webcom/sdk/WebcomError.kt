/*
 * Builds a WebcomError from a JSON error body; malformed JSON makes JSONObject throw
 * JSONException.
 */
package com.orange.webcom.sdk

import java.util.Locale
import org.json.JSONObject

class WebcomError(val errorCode: String, val message: String?) {

    fun toException(): WebcomException {
        return WebcomException(this)
    }

    companion object {
        fun parseJsonError(json: String): WebcomError {
            val jsonObject = JSONObject(json)
            val code = (jsonObject.opt("code") as String?)
                ?.let {
                    // Upper-cases the code and turns each whitespace character into an underscore:
                    // "permission denied" gives "PERMISSION_DENIED".
                    it.uppercase(Locale.getDefault())
                        .replace("\\s".toRegex(), "_")
                }
                ?: "UNKNOWN_ERROR"
            // An absent message falls back to the normalised code.
            val messageCode = jsonObject.opt("message")
                ?.toString()
                ?: code
            return WebcomError(code, messageCode)
        }
    }

}
