/*
 * Pairs a reflected setter method with a deserialization type description as one value.
 */
package com.orange.webcom.sdk.internal.json

import java.lang.reflect.Method

internal data class SetterInfos(val method: Method, val typeInfos: DeserTypeInfo)
