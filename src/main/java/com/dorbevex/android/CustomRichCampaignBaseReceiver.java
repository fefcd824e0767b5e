/*
 * Base receiver that unpacks a rich In-app campaign intent into a title, a url and custom
 * parameters, and hands them to a subclass callback. On each broadcast it asks NorleNorInternal
 * whether the SDK hub is set, and drops the broadcast when it is not.
 */
package com.dorbevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norlenor.internal.FaConstants;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;

/**
 * Extend this class to listen and process rich In-app campaign data yourself.
 */
public abstract class CustomRichCampaignBaseReceiver extends BroadcastReceiver implements FaInternalComponent {

    private static final Ln logger = new Ln(CustomRichCampaignBaseReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // componentInit returns false while no hub is set; the broadcast is then lost rather than
        // retried, and the subclass is never called.
        if (!NorleNorInternal.componentInit(this)) {

            Log.d(getClass().getName(), "NorleNor SDK not initialized...");

            return;
        }

        logger.d("Broadcast received");

        String title = intent.getStringExtra(FaConstants.EXTRA_FA_TITLE);
        String url = intent.getStringExtra(FaConstants.EXTRA_FA_URL);
        // Extras that are absent come through as null, so a subclass can get a null title, url or
        // params.
        HashMap<String,String> params = (HashMap<String, String>) intent.getSerializableExtra(FaConstants.EXTRA_FA_CUSTOM_PARAMS);
        onRichCampaignDataReceived(context, title, url, params);
    }

    /**
     * The hub is not kept; this receiver only needs componentInit to report whether the SDK is
     * ready.
     */
    @Override
    public void init(Hub norleNorInternalHub) {

        //do nothing
    }

    public abstract void onRichCampaignDataReceived(Context context, String title, String url, HashMap<String,String> params);
}
