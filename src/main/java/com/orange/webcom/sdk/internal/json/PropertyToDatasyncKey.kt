package com.orange.webcom.sdk.internal.json

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * Annotation that allows to know how a property of POJO is named in webcom database.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class PropertyToDatasyncKey(val value: String)
