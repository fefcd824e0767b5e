/*
 * Quotes a string as a JavaScript string literal, escaping characters that cannot appear raw.
 */
package com.orange.webcom.sdk.internal.json

internal fun jsEscape(str: String): String {
    // Capacity of 1.5 times the input leaves room for some escapes before reallocating; the
    // builder still grows if more are needed.
    val buf = StringBuilder(str.length + (str.length shr 1))
    jsEscape(str, buf)
    return buf.toString()
}

internal fun jsEscape(str: String, buf: StringBuilder) {
    buf.append('"')
    for (i in 0..str.length - 1) {
        when (val c = str[i]) {
            '\t' -> buf.append("\\t")
            0x0b.toChar() -> buf.append("\\v")
            '\u0000' -> buf.append("\\0")
            '\b' -> buf.append("\\b")
            0x0c.toChar() -> buf.append("\\f")
            '\n' -> buf.append("\\n")
            '\r' -> buf.append("\\r")
            '\'' -> buf.append("\\\'")
            '"' -> buf.append("\\\"")
            '\\' -> buf.append("\\\\")
            in 1.toChar()..0x1f.toChar() -> {
                @Suppress("RemoveRedundantCallsOfConversionMethods")
                val hex = String.format("\\u%04x", c.toInt())
                buf.append(hex)
            }
            else -> buf.append(c)
        }
    }
    buf.append('"')
}
