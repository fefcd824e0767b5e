package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the data wallet message classes. The private constructor keeps it from being
 * instantiated.
 */
class HTTPDataWallet {
    private static final Ln logger = new Ln(HTTPDataWallet.class);

    private HTTPDataWallet() {
    }

    /**
     * POST that asks for the latest data wallet policy, giving the version stored here.
     */
    static class RetrievePolicy extends HTTPMessage {
        RetrievePolicy(NorleNor.ApiMode apiMode, String version, URL url) {
            super(apiMode, HTTPMethod.POST, url, new HTTPBody(createContent(version)));
        }

        /**
         * Static because it runs in the super call.
         */
        private static JSONObject createContent(String version) {
            JSONObject json = new JSONObject();
            try {
                json.put("FAID", Configuration.getDorbeVexId());
                json.put("deviceId", Configuration.getDeviceId());
                // A null version leaves the key out, since JSONObject.put with a null value
                // removes the key.
                json.put("version", version);
            } catch (JSONException e) {
                logger.e("Cannot write JSON for data wallet policy request", e);
            }
            return json;
        }
    }
}
