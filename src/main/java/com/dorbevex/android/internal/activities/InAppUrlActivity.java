package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

/**
 * Activity used to show an {@link InAppUrlCampaign}.
 */
public class InAppUrlActivity extends FaBaseActivity implements CurrentCampaignAdapter {

    private static final Ln logger = new Ln(InAppUrlActivity.class);
    public static final String FA_SDK = "FASDK";
    public static final String FA_DELEGATE = "FADelegate";
    private InAppLayout screenView;
    private String campaignId = null;

    /**
     * Generates the default intent from the default handler for the provided {@link InAppUrlCampaign}.
     * @param context The Context to be added in the intent.
     * @param campaign The {@link InAppUrlCampaign} to load in the webview.
     * @return The filled Intent.
     */
    public static Intent getIntent(final Context context, final InAppUrlCampaign campaign) {
        // The target component comes from the campaign, so the intent may open a handler other
        // than this activity. The extras are still filled the same way.
        final Intent intent = new Intent(campaign.getIntentTargetHandlerForDisplay(context));
        fillIntentExtras(intent, campaign);
        return intent;
    }

    /**
     * Add data to the provided {@link Intent}.
     * @param intent The intent on which to put the data.
     * @param campaign The {@link InAppUrlCampaign} extracting the data.
     */
    public static void fillIntentExtras(final Intent intent, final InAppUrlCampaign campaign) {
        // These extra keys must match the ones read back elsewhere. onCreate reads only the
        // campaign id and reloads the URL from the database.
        intent.putExtra("EXTRA_FA_URL", campaign.getUrl());
        intent.putExtra("EXTRA_FA_TITLE", campaign.getTitle());
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaign.getIdentifier());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, which onCreate calls further down. Window features
        // cannot be requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Intent intent = this.getIntent();
        // If the hub is not initialized, no content view is set and campaignId stays null. The
        // dismiss log in onDestroy is also skipped.
        if (hubInitialized) {
            // The cast assumes the stored campaign for this id is an in-app URL campaign. A
            // missing campaign makes the next line throw.
            final InAppUrlCampaign campaign = (InAppUrlCampaign) database.getCampaign(intent.getStringExtra("com.dorbevex.internal.CAMPAIGN_ID"));
            this.campaignId = campaign.getIdentifier();
            screenView = new InAppLayout(this, true, campaign.getDisplayOption(), campaign.getUrl(), this);
            setContentView(screenView);
            logger.d("InAppUrlActivity#onCreate");
            //Log In App displayed with shared log manager
            logManager.log(Log.Type.AUTOMATIC, "FALogNameInAppDisplayed", campaign.getIdentifier());

        }
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.IN_APP_URL;
    }

    @Override
    public String getCampaignIdentifier() {
        // This is null until onCreate has loaded a campaign.
        return this.campaignId;
    }

    @Override
    public void onClose() {
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This mirrors the guard in onCreate, so a dismissal is only logged when a display could
        // have been logged.
        if (hubInitialized) {
            //Log dismiss of in app
            logManager.log(Log.Type.AUTOMATIC, "FALogNameInAppDismissed", this.campaignId);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first steps back through the web view's history. Only when there is nothing to go
        // back to does it close the activity. Both paths consume the event.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // screenView is only set when the hub was initialized; without it, back closes.
            if (screenView != null && screenView.getWebView().canGoBack()) {
                screenView.getWebView().goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
