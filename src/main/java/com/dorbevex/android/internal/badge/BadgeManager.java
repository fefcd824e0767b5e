/*
 * Keeps an app icon badge count and pushes each change to the launcher through ShortcutBadger when
 * the launcher supports counters, and otherwise through a badge that does nothing but report
 * success. The cached number changes only after the underlying badge accepts a value, so get
 * returns the last applied count, starting from 0.
 */
package com.dorbevex.android.internal.badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeManager implements BadgeAPI {
    /**
     * No-op badge that always reports success, so set still updates the cached number on launchers
     * without counter support.
     */
    private static final Badge DUMMY_BADGE = new Badge() {
        @Override
        public boolean set(Context context, Integer value) {
            return true;
        }
    };
    private final Badge badge;
    private Context context;
    private Integer number;

    public BadgeManager(Context context) {
        this.context = context;
        this.number = 0;
        if (ShortcutBadger.isBadgeCounterSupported(context)) {
            badge = new ShortCutBadger();
        } else {
            badge = DUMMY_BADGE;
        }
    }

    @Override
    public Integer get() {
        return number;
    }

    @Override
    public BadgeManager set(Integer value) {
        // Non-positive values clamp to zero; e.g. updateBy(-5) with a count of 3 computes -2 and
        // applies 0.
        Integer newNumber = value > 0 ? value : 0;
        boolean isNumberApplied = badge.set(context, newNumber);
        if (isNumberApplied) {
            number = newNumber;
        }
        return this;
    }

    @Override
    public BadgeManager updateBy(Integer i) {
        set(number + i);

        return this;
    }
}
