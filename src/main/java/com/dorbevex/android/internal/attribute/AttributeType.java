/*
 * Lists attribute value types; the constructor discards each constant's text argument.
 */
package com.dorbevex.android.internal.attribute;

public enum AttributeType {

    DOUBLE("double"),
    INTEGER("integer"),
    LONG("long"),
    BOOLEAN("boolean"),
    STRING("string");


    AttributeType(final String type) {
    }
}
