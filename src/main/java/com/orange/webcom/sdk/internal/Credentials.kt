/*
 * Holds an email and password login with an optional profile, and writes it as a JSON object into
 * a buffer the caller supplies.
 */
package com.orange.webcom.sdk.internal

import com.orange.webcom.sdk.internal.json.DatasyncValue
import com.orange.webcom.sdk.internal.json.jsEscape

internal data class Credentials(
    val email: String,
    val password: String,
    val profile: Any? = null
) {
    fun toJSON(buf: StringBuilder) {
        buf.append("""{"email":""")
        jsEscape(email, buf)
        buf.append(""","password":""")
        jsEscape(password, buf)
        // When profile is null the key is left out entirely; otherwise it is serialised through
        // DatasyncValue.
        if(profile != null) {
            buf.append(""","profile":""")
            buf.append(DatasyncValue.wrap(profile).toString())
        }
        buf.append('}')
    }
}
