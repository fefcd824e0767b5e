package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.Ln;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST that asks for the campaigns of this app and device.
 */
class HTTPCampaign extends HTTPMessage {

    private static final Ln logger = new Ln(HTTPCampaign.class);

    HTTPCampaign(NorleNor.ApiMode apiMode, URL url) {
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(createContent()));
    }

    /**
     * Static because it is called in the super call. On a JSONException, keys written before the
     * failure stay and later ones are missing. The object is still returned.
     */
    private static JSONObject createContent() {
        JSONObject json = new JSONObject();
        try {
            json.put("FAID", Configuration.getDorbeVexId());
            json.put("deviceId", Configuration.getDeviceId());
            json.put("bundleId", Configuration.getBundleId());
            json.put("sdkPlatform", Configuration.getSdkPlatform());
            json.put("sdkVersion", NorleNor.getSDKVersion());
        } catch (JSONException e) {
            logger.e("Cannot write JSON for Campaigns request", e);
        }
        return json;
    }

    /**
     * GET of the zip file of a template campaign.
     */
    static class InAppTemplate extends HTTPMessage {
        private final InAppTemplateCampaign campaign;

        InAppTemplate(NorleNor.ApiMode apiMode, InAppTemplateCampaign campaign) {
            // GET with no body. A malformed zip URL reaches HTTPMessage as a null URL.
            super(apiMode, HTTPMethod.GET, zipUrl(campaign), null);
            this.campaign = campaign;
        }

        /**
         * Logs the bad string so the failing campaign can be found.
         */
        private static URL zipUrl(InAppTemplateCampaign campaign) {
            try {
                return new URL(campaign.getZipURL());
            } catch (MalformedURLException e) {
                logger.e("Invalid template URL " + campaign.getZipURL());
                return null;
            }
        }

        InAppTemplateCampaign getCampaign() {
            return campaign;
        }
    }
}
