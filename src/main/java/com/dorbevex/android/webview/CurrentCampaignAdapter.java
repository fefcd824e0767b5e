package com.dorbevex.android.webview;

import com.dorbevex.android.internal.object.campaigns.Campaign;

/**
 * The view or activity that shows a campaign, as the campaign's web page reaches it through the
 * CurrentCampaign JavaScript interface.
 */
public interface CurrentCampaignAdapter {

    Campaign.CampaignType getCampaignInAppType();

    String getCampaignIdentifier();

    /**
     * Reached when the page calls CurrentCampaign.close(); the implementer ends the display.
     */
    void onClose();
}
