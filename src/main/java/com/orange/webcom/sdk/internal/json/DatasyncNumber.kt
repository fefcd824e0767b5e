/*
 * Wraps a JSON number and converts it to any primitive numeric type, its boxed form, Boolean or
 * String. Values are narrowed through Number's conversions, and other targets give null.
 */
package com.orange.webcom.sdk.internal.json

class DatasyncNumber(override val value: Number) : DatasyncScalar<Number>() {
    @Suppress("UNCHECKED_CAST")
    override fun <T> convertTo(clazz: Class<T>): T? {
        // Primitive and boxed classes are distinct Class objects, so each needs its own branch,
        // and the final unchecked cast returns the boxed result.
        val res = if(clazz.isPrimitive)
            when {
                clazz == java.lang.Long.TYPE -> this.toLong()
                // Narrowing truncates, so 3.9 gives 3 and the Long 4294967297 gives 1.
                clazz == Integer.TYPE -> this.toInt()
                clazz == java.lang.Double.TYPE -> this.toDouble()
                clazz == java.lang.Byte.TYPE -> this.toByte()
                clazz == java.lang.Short.TYPE -> this.toShort()
                clazz == java.lang.Float.TYPE -> this.toFloat()
                // Any zero, whatever its number type, gives false.
                clazz == java.lang.Boolean.TYPE -> value.toDouble() != 0.0
                else -> null
            }
        else when {
            clazz == java.lang.Long::class.java -> this.toLong()
            // String has no primitive counterpart, so only this branch handles it.
            clazz == String::class.java -> this.toString()
            clazz == java.lang.Integer::class.java -> this.toInt()
            clazz == java.lang.Double::class.java -> this.toDouble()
            clazz == java.lang.Byte::class.java -> this.toByte()
            clazz == java.lang.Short::class.java -> this.toShort()
            clazz == java.lang.Float::class.java -> this.toFloat()
            clazz == java.lang.Boolean::class.java -> value.toDouble() != 0.0
            else -> null
        }

        return res as T?
    }


    override fun toString(): String = value.toString()

    fun toInt() = value.toInt()
    fun toLong() = value.toLong()
    fun toFloat() = value.toFloat()
    fun toDouble() = value.toDouble()
    fun toShort() = value.toShort()
    fun toByte() = value.toByte()
}
