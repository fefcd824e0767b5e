package com.orange.webcom.sdk.internal.json

/**
 * Only two instances exist, obtained through get, so booleans can be compared by identity.
 */
abstract class DatasyncBoolean : DatasyncScalar<Boolean>() {
    companion object {
        private val zero = DatasyncNumber(0)
        private val one = DatasyncNumber(1)
        private val DatasyncTrue = object: DatasyncBoolean() {
            override val value: Boolean = true
            override fun <T> convertTo(clazz: Class<T>): T? =
                    when {
                        // Checks run from most specific to most general; a target of Object
                        // matches the Boolean branch first and yields the Boolean.
                        clazz.isAssignableFrom(Boolean::class.java) -> true as T?
                        clazz.isAssignableFrom(Number::class.java)       -> one.convertTo(clazz)
                        clazz.isAssignableFrom(String::class.java)       -> this.toString() as T?
                        else -> null
                    }

            override fun toString(): String = "true"
        }
        private val DatasyncFalse = object: DatasyncBoolean() {
            override val value: Boolean = false
            override fun <T> convertTo(clazz: Class<T>): T? =
                    when {
                        clazz.isAssignableFrom(Boolean::class.java) -> false as T?
                        clazz.isAssignableFrom(Number::class.java)       -> zero.convertTo(clazz)
                        clazz.isAssignableFrom(String::class.java)       -> this.toString() as T?
                        else -> null
                    }

            override fun toString(): String = "false"
        }

        internal fun get(b: Boolean): DatasyncBoolean = if(b) DatasyncTrue else DatasyncFalse
    }
}
