package com.norlenor.internal;

import android.util.Log;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Hub;

/**
 * This class is used to initialize components which depend on the NorleNor Sdk by handing
 * them the internal hub once it is available.
 */
public final class NorleNorInternal {

    /**
     * The internal hub handed to components, null until it is set.
     */
    private static Hub hub;

    private NorleNorInternal() {
    }

    /**
     * Tries to initialize a component which requires the NorleNor Sdk.
     *
     * @param component The component to initialize once the NorleNor is initialized.
     * @return True if the NorleNor sdk is initialized, false otherwise.
     */
    public static synchronized boolean componentInit(FaInternalComponent component) {

        // A component asking before setHub is not queued; it gets false and must call again later.
        if (hub == null) {
            Log.d(NorleNor.class.getName(), "NorleNor is not initialised yet...");

            return false;
        }

        // init runs while the class lock is held, so a component's init must not wait on another
        // thread calling componentInit.
        component.init(hub);

        return true;
    }

    /**
     * Sets the internal hub of NorleNor
     *
     * @param hub NorleNor internal Hub
     */
    public static void setHub(Hub hub) {
        // Passing null makes later componentInit calls return false again.
        NorleNorInternal.hub = hub;
    }
}
