/*
 * Holds either a token alone or raw auth data with a password; each public constructor leaves the
 * other fields null.
 */
package com.orange.webcom.sdk

import org.json.JSONObject

class VerificationData {
    val token: String?
    val auth: JSONObject?
    val password: String?

    private constructor(token: String?, auth: JSONObject?, password: String?) {
        this.token = token
        this.auth = auth
        this.password = password
    }

    constructor(token: String) {
        this.token = token
        auth = null
        password = null
    }

    constructor(auth: OnAuth.AuthResponse, password: String) {
        // Only the response's rawData is kept.
        this.auth = auth.rawData
        this.password = password
        token = null
    }
}
