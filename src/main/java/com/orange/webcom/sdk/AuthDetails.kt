package com.orange.webcom.sdk

/**
 * This class represents about the user.
 *
 * @param id String user id
 * @param password String password [optional]
 * @param displayName String [optional]
 * @param profile Object [optional]
 */
class AuthDetails @JvmOverloads internal constructor(val id: String,
                               var password: String? = null,
                               var displayName: String? = null,
                               var profile: Any? = null)
