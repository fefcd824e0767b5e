/*
 * Holds the analytics opt-in flag in memory and mirrors it into a private SharedPreferences file.
 * The constructor reads the stored value and falls back to the configuration default when none was
 * saved; each set updates the field and then persists it.
 */
package com.norlenor.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlenor.NorleNor;

public final class OptInAnalyticsState {
    private SharedPreferences preferences;
    private final String PREFERENCES_NAME = "norlenor.configuration";
    final String PERSISTENT_SETTINGS_OPTOUT_KEY = "norlenor.configuration.optout";

    private boolean optInAnalytics;

    public OptInAnalyticsState(Context context, NorleNor.Configuration configuration) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Read once here, so later changes to this preference made outside this instance are not
        // seen by it.
        optInAnalytics = preferences.getBoolean(PERSISTENT_SETTINGS_OPTOUT_KEY, configuration.getOptInAnalyticsDefault());
    }

    public boolean getOptInAnalytics() {
        return optInAnalytics;
    }

    public void setOptInAnalytics(boolean optInAnalytics) {
        this.optInAnalytics = optInAnalytics;
        // apply() writes in the background, so getOptInAnalytics returns the new value at once,
        // even before it reaches disk.
        preferences.edit().putBoolean(PERSISTENT_SETTINGS_OPTOUT_KEY, this.optInAnalytics).apply();
    }
}
