package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of a GDPR request to the collect URL for ACCESS_DATA, to the erasure URL for DELETE_DATA.
 */
class HTTPGDPR extends HTTPMessage {

    private static final Ln logger = new Ln(HTTPGDPR.class);

    HTTPGDPR(NorleNor.ApiMode apiMode, GDPR gdpr, URL collectUrl, URL deleteUrl) {
        // Any request type other than ACCESS_DATA goes to the delete URL.
        super(apiMode, HTTPMethod.POST, gdpr.getTypeOfRequests() == GDPR.TYPE.ACCESS_DATA ? collectUrl : deleteUrl,
                new HTTPBody(createContent(gdpr)));
    }

    private static JSONObject createContent(GDPR gdpr) {
        JSONObject json = new JSONObject();
        try {
            json.put("FAID", Configuration.getDorbeVexId());
            json.put("deviceId", Configuration.getDeviceId());
            // A null user id is sent as an empty string so the key is always present; put with
            // null would drop it.
            json.put("userId", gdpr.getUserId() == null ? "" : gdpr.getUserId());
            json.put("date", gdpr.getDate());
            json.put("token", gdpr.getToken());
        } catch (JSONException e) {
            logger.e("Cannot write JSON for GDPR request", e);
        }
        return json;
    }
}
