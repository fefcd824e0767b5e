/*
 * Represents JSON booleans with two shared instances, and get returns one of them. Each converts
 * itself to a Boolean, to a primitive or number by delegating to a DatasyncNumber of one or zero,
 * or to its string form. Any other target gives null.
 */
package com.orange.webcom.sdk.internal.json

abstract class DatasyncBoolean : DatasyncScalar<Boolean>() {
    companion object {
        private val zero = DatasyncNumber(0)
        private val one = DatasyncNumber(1)
        private val DatasyncTrue = object: DatasyncBoolean() {
            override val value: Boolean = true
            override fun <T> convertTo(clazz: Class<T>): T? =
                    when {
                        // Checks run from most specific to most general; the primitive boolean,
                        // a boxed Boolean and a target of Object match the Boolean branch first.
                        clazz == Boolean::class.java || clazz.isAssignableFrom(Boolean::class.javaObjectType) -> true as T?
                        clazz.isPrimitive || Number::class.java.isAssignableFrom(clazz) -> one.convertTo(clazz)
                        // Reached for String or CharSequence, since Object, Serializable and
                        // Comparable already matched the Boolean branch.
                        clazz.isAssignableFrom(String::class.java)       -> this.toString() as T?
                        else -> null
                    }

            override fun toString(): String = "true"
        }
        private val DatasyncFalse = object: DatasyncBoolean() {
            override val value: Boolean = false
            override fun <T> convertTo(clazz: Class<T>): T? =
                    when {
                        clazz == Boolean::class.java || clazz.isAssignableFrom(Boolean::class.javaObjectType) -> false as T?
                        clazz.isPrimitive || Number::class.java.isAssignableFrom(clazz) -> zero.convertTo(clazz)
                        clazz.isAssignableFrom(String::class.java)       -> this.toString() as T?
                        else -> null
                    }

            override fun toString(): String = "false"
        }

        internal fun get(b: Boolean): DatasyncBoolean = if(b) DatasyncTrue else DatasyncFalse
    }
}
