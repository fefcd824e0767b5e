/*
 * Tracks whether the app is in the foreground by counting activities that are started and not yet
 * stopped, through the application's lifecycle callbacks. A count going from zero to one reports
 * foreground, and a stop that leaves it at zero reports background. start must be called to
 * register; before that no callback arrives.
 */
package com.dorbevex.android.internal.lifecycle.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

public class DefaultForegroundStateMonitor extends ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {
    private static final Ln logger = new Ln(DefaultForegroundStateMonitor.class);
    private final Context context;
    /**
     * Number of activities between onActivityStarted and onActivityStopped.
     */
    private int activityCount = 0;

    public DefaultForegroundStateMonitor(Context context, ForegroundStateListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public void start() {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);

        //If we're a cordova app, count an activity as already started
        if (Configuration.getPlatform().equals(Configuration.Platform.CORDOVA)) {
            activityStarted();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        activityStarted();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        logger.d("onActivitySResumed(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so an extra stop cannot make it negative; such a stop still reports
        // background again.
        if (activityCount > 0) {
            activityCount--;
        }
        logger.d("onActivityStopped(" + activity + ") : " + activityCount);
        if (activityCount == 0) {
            foregroundStateChanged(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    public void activityStarted() {
        activityCount++;
        // Only the step from zero to one reports foreground, so a second activity starting before
        // the first stops reports nothing.
        if (activityCount == 1) {
            foregroundStateChanged(true);
        }
    }
}
