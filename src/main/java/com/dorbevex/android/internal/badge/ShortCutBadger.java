/*
 * Adapts the Badge contract to ShortcutBadger, returning whether the launcher accepted the count.
 */
package com.dorbevex.android.internal.badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ShortCutBadger extends Badge {
    @Override
    public boolean set(Context context, Integer value) {
        return ShortcutBadger.applyCount(context, value);
    }
}
