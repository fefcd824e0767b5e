package com.orange.webcom.sdk.internal.json

/**
 * class wrapping a String
 */
internal class DatasyncString internal constructor(override val value : String) : DatasyncScalar<String>() {

    /**
     * convert this string into an enum constant, a primitive or boxed boolean or number, or a String;
     * other classes give null
     */
    override fun <T> convertTo(clazz: Class<T>): T {
        return when {
            // Enum constants are looked up by exact name; an unknown name throws through the
            // reflective call.
            clazz.isEnum -> clazz.getMethod("valueOf", String::class.java).invoke(null, value)
            clazz.isPrimitive -> when(clazz) {
                // Any text other than exactly "true" gives false, including "TRUE".
                java.lang.Boolean.TYPE -> value == "true"
                // Numeric conversions throw NumberFormatException on text that does not parse.
                java.lang.Long.TYPE -> value.toLong()
                java.lang.Integer.TYPE -> value.toInt()
                java.lang.Double.TYPE -> value.toDouble()
                java.lang.Byte.TYPE -> value.toByte()
                java.lang.Short.TYPE -> value.toShort()
                java.lang.Float.TYPE -> value.toFloat()
                else -> null
            }
            clazz == String::class.java -> value
            clazz == java.lang.Boolean::class.java -> value == "true"
            clazz == java.lang.Long::class.java -> value.toLong()
            clazz == java.lang.Integer::class.java -> value.toInt()
            clazz == java.lang.Double::class.java -> value.toDouble()
            clazz == java.lang.Byte::class.java -> value.toByte()
            clazz == java.lang.Short::class.java -> value.toShort()
            clazz == java.lang.Float::class.java -> value.toFloat()
            else -> null
        } as T
    }

    /**
     * String escape
     *
     * @return the escaped value of this string (especially if it contains quotes)
     */
    override fun toString() = jsEscape(value)
}
