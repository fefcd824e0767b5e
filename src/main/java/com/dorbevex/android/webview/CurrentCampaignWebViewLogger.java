/*
 * Lets page script in a web view record actions for the current campaign and close it. Each
 * constructor stores the result of NorleNorInternal.componentInit in hubInitialized, and init(Hub)
 * keeps the hub's LogManager for later logging. logAction reads the campaign identifier from the
 * adapter and writes an automatic log entry. close only forwards to the adapter's onClose. The
 * adapter can be passed to the constructor or set later with setCurrentCampaignAdapter; until then
 * both bridge methods do nothing.
 */
package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Map;

public class CurrentCampaignWebViewLogger
        implements FaInternalComponent {

    private static final Ln logger =
            new Ln(CurrentCampaignWebViewLogger.class);

    private LogManager logManager;

    private boolean hubInitialized;

    private CurrentCampaignAdapter currentCampaignAdapter;

    public CurrentCampaignWebViewLogger(CurrentCampaignAdapter currentCampaignAdapter) {
        this.currentCampaignAdapter = currentCampaignAdapter;
        hubInitialized = NorleNorInternal.componentInit(this);
    }

    public CurrentCampaignWebViewLogger() {
        hubInitialized = NorleNorInternal.componentInit(this);
    }

    public void setCurrentCampaignAdapter(CurrentCampaignAdapter currentCampaignAdapter) {
        this.currentCampaignAdapter = currentCampaignAdapter;
    }

    @JavascriptInterface
    public void logAction(String actionName) {
        // Reads the field once into a local, so the null check and the later calls use the same
        // adapter even if setCurrentCampaignAdapter replaces it meanwhile.
        CurrentCampaignAdapter currentCampaignAdapter = this.currentCampaignAdapter;
        if (currentCampaignAdapter == null) {
            return;
        }
        // A missing adapter returns silently, but a null identifier or an empty or null action
        // name returns after a debug message; for example, logAction("") never reaches the log.
        String campaignIdentifier = currentCampaignAdapter.getCampaignIdentifier();
        if (campaignIdentifier == null) {
            logger.d("Found campaign identifier null");
            return;
        }
        if (actionName == null || actionName.isEmpty()) {
            logger.d("Found empty value for action name variable.");
            return;
        }
        // If component registration returned false, valid input is still accepted but nothing is
        // logged.
        if (hubInitialized) {
            // Builds the event payload, for example campaign "c1" and action "tap" give
            // campaign_id=c1 and action=tap under the name FALogNameCampaignAction.
            Map data = new HashMap<>();
            data.put("campaign_id", campaignIdentifier);
            data.put("action", actionName);
            logManager.log(Log.Type.AUTOMATIC,
                    "FALogNameCampaignAction",
                    data);
        }
    }

    @JavascriptInterface
    public void close() {
        logger.d(" CurrentCampaign  close");
        // Same single read of the adapter field as in logAction, so a concurrent change cannot
        // slip in between the check and onClose.
        CurrentCampaignAdapter currentCampaignAdapter = this.currentCampaignAdapter;
        if (currentCampaignAdapter != null) {
            currentCampaignAdapter.onClose();
        }
    }

    @Override
    public void init(Hub hub) {
        // Stores the LogManager that logAction writes to.
        this.logManager = hub.getLogManager();
    }

}
