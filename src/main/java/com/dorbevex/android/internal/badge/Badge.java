package com.dorbevex.android.internal.badge;

import android.content.Context;

/**
 * A way to show a count on the app's launcher icon.
 */
public abstract class Badge {
    /**
     * @return true when the count was applied
     */
    public abstract boolean set(Context context, Integer value);
}
