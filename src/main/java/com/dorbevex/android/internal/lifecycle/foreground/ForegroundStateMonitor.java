/*
 * Base for foreground monitors: subclasses report changes through foregroundStateChanged, which
 * records the state for isForeground and forwards it to the listener. choose is the factory and
 * returns the default monitor.
 */
package com.dorbevex.android.internal.lifecycle.foreground;

import android.content.Context;

public abstract class ForegroundStateMonitor {
    final ForegroundStateListener listener;
    /**
     * False until a subclass first reports a change.
     */
    private boolean foregroundState;

    ForegroundStateMonitor(ForegroundStateListener listener) {
        this.listener = listener;
    }

    public static ForegroundStateMonitor choose(Context context, ForegroundStateListener listener) {
        return new DefaultForegroundStateMonitor(context, listener);
    }

    public abstract void start();

    /**
     * The state is stored before the listener runs, so isForeground called inside the callback
     * already returns the new value.
     */
    void foregroundStateChanged(boolean newForegroundStateValue) {
        this.foregroundState = newForegroundStateValue;
        listener.foregroundStateChanged(foregroundState);
    }

    public boolean isForeground() {
        return foregroundState;
    }

    public interface ForegroundStateListener {
        void foregroundStateChanged(boolean nowForeground);
    }
}
