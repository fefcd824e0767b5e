/*
 * Combines two booleans with AND or OR. Each constant carries the neutral start value for a fold,
 * true for AND and false for OR, so folding an empty list yields that value unchanged.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

public enum BooleanLogic {
    AND("and", true),
    OR("or", false);

    private final String representation;
    private final boolean neutral;

    BooleanLogic(final String representation, final boolean neutral) {
        this.representation = representation;
        this.neutral = neutral;
    }

    public String getRepresentation() {
        return representation;
    }

    public boolean getNeutral() {
        return neutral;
    }

    public boolean process(final boolean b1, final boolean b2) {
        switch (this) {
            case AND:
                return b1 && b2;
            case OR:
            default:
                return b1 || b2;
        }
    }

    /**
     * Matches the text form ignoring case and returns null when nothing matches, so every caller
     * must handle a null logic.
     */
    public static BooleanLogic fromString(final String s) {
        for (BooleanLogic logic : values()) {
            if (logic.getRepresentation().equalsIgnoreCase(s))
                return logic;
        }
        return null;
    }
}
