package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.storage.Database;

/**
 * Base of the SDK's activities: they get the hub's database and log manager when the SDK is
 * initialised, and hubInitialized tells whether it is.
 */
public abstract class FaBaseActivity extends Activity implements FaInternalComponent {

    /**
     * Subclasses must call super.onCreate before reading it.
     */
    protected boolean hubInitialized;
    /**
     * database and logManager are set only through init. Read them only when hubInitialized is
     * true.
     */
    protected Database database;
    protected LogManager logManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hubInitialized = NorleNorInternal.componentInit(this);
    }

    @Override
    public void init(Hub hub) {
        this.database = hub.getDatabase();
        this.logManager = hub.getLogManager();
    }
}
