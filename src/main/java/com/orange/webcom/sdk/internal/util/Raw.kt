/*
 * Wraps script text that ScriptBuilder appends verbatim, without escaping.
 */
package com.orange.webcom.sdk.internal.util

inline class Raw(val code: String) {
    override fun toString(): String = code
}
