/*
 * Maps each attribute action to the text it carries, and parses that text back case-insensitively,
 * falling back to NONE.
 */
package com.dorbevex.android.internal.attribute;

/**
 * {@link FAAttribute} single value action type.
 */
public enum Action {
    SET_ADD("ADD"),
    SET_REMOVE("REMOVE"),
    SET_EMPTY("DEL"),
    NONE("none");
    final String action;

    Action(final String action) {
        this.action = action;
    }

    /**
     * Null, blank or unmatched text yields NONE; for example "add" matches SET_ADD.
     */
    static Action fromString(final String action) {
        if (action == null || action.trim().length() == 0) {
            return NONE;
        }
        for (final Action action_enum : Action.values()) {
            if (action.equalsIgnoreCase(action_enum.action)) {
                return action_enum;
            }
        }
        return NONE;
    }

    public String getAction() {
        return action;
    }
}
