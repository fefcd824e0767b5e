/*
 * Comparison operators parsed from their symbol text, used to compare a condition's count against
 * its threshold.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

public enum Operator {
    LESSER_THAN("<="),
    GREATER_THAN(">="),
    STRICT_LESSER_THAN("<"),
    STRICT_GREATER_THAN(">"),
    EQUAL("=");

    private final String representation;

    Operator(final String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }

    /**
     * Matches the symbol ignoring case. Anything unmatched, including an absent value, returns
     * GREATER_THAN (">="), never null.
     */
    public static Operator fromString(final String s) {
        for (Operator operator : values()) {
            if (operator.getRepresentation().equalsIgnoreCase(s))
                return operator;
        }
        return GREATER_THAN;
    }
}
