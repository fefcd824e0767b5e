package com.dorbevex.android.internal.badge;

/**
 * The badge count of the app's launcher icon.
 */
public interface BadgeAPI {
    Integer get();

    /**
     * Both setters return a BadgeAPI so calls can be chained.
     */
    BadgeAPI set(Integer value);

    /**
     * Changes the count by i rather than replacing it.
     */
    BadgeAPI updateBy(Integer i);
}
