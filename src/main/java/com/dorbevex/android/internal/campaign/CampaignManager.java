/*
 * Chooses in-app template campaigns for display and records views. Each lookup reloads the full
 * list from Database and returns the first campaign, in list order, that has the requested kind
 * and that InAppTemplateManager reports ready for display. If none matches, the lookup returns
 * null. updateCampaign writes a viewed mark for one-off campaigns only.
 */
package com.dorbevex.android.internal.campaign;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;

import java.util.List;

public class CampaignManager {
    private final Database database;

    public CampaignManager(Hub hub) {
        this.database = hub.getDatabase();
    }

    /**
     * Returns null both when the database gives no list and when no embedded campaign is ready, so
     * callers cannot tell the two apart.
     */
    public InAppTemplateCampaign getEmbeddedCampaign() {
        List<InAppTemplateCampaign> inAppTemplateCampaigns = this.database.loadInAppTemplateCampaigns();
        if (inAppTemplateCampaigns == null) {
            return null;
        }

        for (InAppTemplateCampaign campaign : inAppTemplateCampaigns) {
            if (campaign.isEmbedded() && InAppTemplateManager.isReadyForDisplay(campaign)) {
                return campaign;
            }
        }

        return null;
    }

    /**
     * Same selection as the embedded lookup, but for banners; a campaign that is both kinds can be
     * returned by either method.
     */
    public InAppTemplateCampaign getBannerCampaign() {
        List<InAppTemplateCampaign> inAppTemplateCampaigns = this.database.loadInAppTemplateCampaigns();
        if (inAppTemplateCampaigns == null) {
            return null;
        }
        for (InAppTemplateCampaign inAppTemplateCampaign : inAppTemplateCampaigns) {
            if (inAppTemplateCampaign.isBanner() && InAppTemplateManager.isReadyForDisplay(inAppTemplateCampaign)) {
                return inAppTemplateCampaign;
            }
        }
        return null;
    }

    public void updateCampaign(InAppTemplateCampaign campaign) {
        // Embedded and every-time campaigns return before the database is touched, so they never
        // get a viewed mark here.
        if (campaign.isEmbedded() || campaign.isEveryTime()) {
            return;
        }
        this.database.markCampaignAsViewed(campaign);
    }
}
