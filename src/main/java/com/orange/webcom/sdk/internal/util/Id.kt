/*
 * Wraps a query descriptor in a serializable holder whose descriptor is visible only within the
 * module.
 */
package com.orange.webcom.sdk.internal.util

import com.orange.webcom.sdk.internal.QueryDescriptor

import java.io.Serializable

class Id(internal val id: QueryDescriptor) : Serializable
