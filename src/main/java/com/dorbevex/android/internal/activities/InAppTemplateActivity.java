package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dorbevex.android.internal.logger.Name;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

/**
 * Shows a popup or fullscreen template campaign from its downloaded index page.
 */
public class InAppTemplateActivity extends FaBaseActivity implements CurrentCampaignAdapter {

    private static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    private String campaignId;

    public static void launchInAppTemplateCampaignActivity(Context context, String campaignId) {
        Intent intent = new Intent(context, InAppTemplateActivity.class);
        intent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
        // start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without the hub there is no database. The null campaign then fails the check below and
        // the activity finishes.
        Campaign campaign = hubInitialized ? database.getCampaign(getIntent().getStringExtra(EXTRA_CAMPAIGN_ID)) : null;
        if (!(campaign instanceof InAppTemplateCampaign)) {
            finish();
            return;
        }
        InAppTemplateCampaign templateCampaign = (InAppTemplateCampaign) campaign;
        // campaignId is set only once the campaign is shown, so onDestroy logs a dismissal only
        // for a displayed campaign.
        campaignId = templateCampaign.getIdentifier();
        // This activity is passed as the adapter, so the layout reads the campaign type and id
        // from it and closes through onClose.
        setContentView(new InAppLayout(this, templateCampaign.isFullScreen(), templateCampaign.getOption(),
                InAppTemplateManager.getIndexUrl(campaignId), this));
        logManager.log(Log.Type.AUTOMATIC, Name.AUTO_CAMPAIGN_DISPLAYED, campaignId);
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.IN_APP_TEMPLATE;
    }

    @Override
    public String getCampaignIdentifier() {
        return campaignId;
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null after an early finish, when logManager may also be unset.
        if (campaignId != null) {
            logManager.log(Log.Type.AUTOMATIC, Name.AUTO_CAMPAIGN_DISMISSED, campaignId);
        }
    }
}
