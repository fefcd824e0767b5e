package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.InstallationChecker;

/**
 * Opened from the norlenor.com/validator link, or at start after a test crash: shows what
 * InstallationChecker finds.
 */
public class FaSDKValidatorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity sets no content of its own. The dialog from InstallationChecker is all it
        // shows.
        InstallationChecker.displaySDKConfigurationCheckingInDialog(this);
    }
}
