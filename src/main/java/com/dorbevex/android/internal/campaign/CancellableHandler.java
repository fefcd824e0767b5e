/*
 * Runs delayed runnables on the main looper and remembers each one under a campaign identifier, so
 * a pending run can be withdrawn by that key.
 */
package com.dorbevex.android.internal.campaign;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class CancellableHandler extends Handler {
    private final Map<String, Runnable> cancellableRunnables = new HashMap<>();

    public CancellableHandler() {
        super(Looper.getMainLooper());
    }

    public void postCancellableDelayed(Runnable runnable, long delayMillis, String campaignIdentifier) {
        // A second post under the same identifier replaces the stored runnable, so cancelDelayed
        // removes only the latest one and the earlier one still runs.
        cancellableRunnables.put(campaignIdentifier, runnable);

        postDelayed(runnable, delayMillis);
    }

    /**
     * Unknown keys are ignored. Otherwise the queued callback is removed and the key is forgotten.
     */
    public void cancelDelayed(String type) {
        Runnable mRunnable = cancellableRunnables.get(type);
        if (mRunnable == null) {
            return;
        }
        removeCallbacks(mRunnable);

        cancellableRunnables.remove(type);
    }

    /**
     * Forgets the key only; a runnable that is still queued will run, and cancelDelayed can no
     * longer reach it.
     */
    public void removeReference(String type) {
        cancellableRunnables.remove(type);
    }
}
