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
        // Throws ClassCastException if the text parses to something other than a JSON object.
        @Throws(JSONException::class)
        constructor(json: String) : this(JSONTokener(json).nextValue() as JSONObject)

        // Key names are captured once at construction; keys added to native later are not seen by
        // the contains checks.
        private val keySet = native.keys().asSequence().toSet()

        override val uid: String
            get() = native.getString("uid")

        override val provider: String
            get() = native.getString("provider")

        override val providerUid: String
            get() = native.getString("providerUid")

        val _createdAt: Date by lazy { Date(native.getLong("createdAt")) }
        override val createdAt: Date
            get() = _createdAt

        // Unlike createdAt, expires is multiplied by 1000, so it is read as seconds: 1700 gives
        // 1700000 ms.
        val _expires: Date? by lazy { if(keySet.contains("expires")) Date(native.getLong("expires")*1000) else null }
        override val expires: Date?
            get() = _expires

        // For the password provider the providerUid is used as the email; otherwise the email
        // comes from the provider profile and may be null.
        val _email: String? by lazy { if(provider=="password") providerUid else JSONProviderProfile.getPropertyAs("email", String::class.java) }
        override val email: String?
            get() = _email

        // Falls back to providerUid when displayName is absent, so it is never null.
        override val displayName: String
            get() = if(keySet.contains("displayName")) native.getString("displayName") else providerUid

        override val accessToken: String?
            get() = if(keySet.contains("access_token")) native.getString("access_token") else null

        override val webcomAuthToken: String
            get() = native.getString("webcomAuthToken")

        val _providerProfile: Any? by lazy { if(keySet.contains("providerProfile")) native.get("providerProfile") else null }

        override val providerProfile: Any?
            get() = _providerProfile

        // A fresh wrapper is built on every read, unlike the lazily cached properties.
        override val JSONProviderProfile: JSONValue
            get() = JSONValueImpl(DatasyncValue.nativeJSONToDatasyncValue(_providerProfile))
    }

}
