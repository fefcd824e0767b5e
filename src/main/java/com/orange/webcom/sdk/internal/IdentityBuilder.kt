/*
 * Exposes a JSON object describing an authenticated identity through the OnAuth.Identity getters.
 * The string entry parses the text with JSONTokener before wrapping it, so both entries end in
 * IdentityImpl. Most getters read the stored JSONObject on every call, while the dates, email and
 * provider profile are computed once, lazily. Optional keys are checked against a key set captured
 * at construction.
 */
package com.orange.webcom.sdk.internal

import com.orange.webcom.sdk.JSONValue
import com.orange.webcom.sdk.OnAuth
import com.orange.webcom.sdk.internal.json.DatasyncValue
import com.orange.webcom.sdk.internal.json.JSONValueImpl

import java.util.Date

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Builds a [OnAuth.Identity] object from its underlying [JSONObject]
 */
object IdentityBuilder {

    @JvmStatic
    fun buildIdentity(data: JSONObject): OnAuth.Identity
            = IdentityImpl(data)

    @JvmStatic
    @Throws(JSONException::class)
    internal fun buildIdentity(data: String): OnAuth.Identity
            = IdentityImpl(data)

    class IdentityImpl(private val native: JSONObject): OnAuth.Identity {
        // The parsed top-level value must be a JSON object, or the cast fails.
        @Throws(JSONException::class)
        constructor(json: String) : this(JSONTokener(json).nextValue() as JSONObject)

        private val keySet = native.keys().asSequence().toSet()

        override fun getUid(): String = native.getString("uid")

        override fun getProvider(): String = native.getString("provider")

        override fun getProviderUid(): String = native.getString("providerUid")

        val _createdAt: Date by lazy { Date(native.getLong("createdAt")) }
        override fun getCreatedAt(): Date = _createdAt

        // Expires is scaled by 1000 while createdAt is not, so expires 60 becomes 60000
        // milliseconds after the epoch.
        val _expires: Date? by lazy { if(keySet.contains("expires")) Date(native.getLong("expires")*1000) else null }
        override fun getExpires(): Date? = _expires

        // Password identities use providerUid as the email; other identities read "email" from the
        // provider profile.
        val _email: String? by lazy { if(provider=="password") providerUid else getJSONProviderProfile().getPropertyAs("email", String::class.java) }
        override fun getEmail(): String? = _email

        // Falls back to providerUid when no displayName key exists.
        override fun getDisplayName(): String = if(keySet.contains("displayName")) native.getString("displayName") else providerUid

        override fun getAccessToken(): String? = if(keySet.contains("access_token")) native.getString("access_token") else null

        override fun getWebcomAuthToken(): String = native.getString("webcomAuthToken")

        val _providerProfile: Any? by lazy { if(keySet.contains("providerProfile")) native.get("providerProfile") else null }

        override fun getProviderProfile(): Any? = _providerProfile

        override fun getJSONProviderProfile(): JSONValue = JSONValueImpl(DatasyncValue.nativeJSONToDatasyncValue(_providerProfile))
    }

}
