/*
 * Builds a POST message whose JSON body registers a device token together with the configured
 * identifiers, bundle id and SDK platform. The helper that builds the body is static because it is
 * evaluated inside the super(...) call, before the object exists. A JSONException is logged, and
 * the partly filled object is still sent.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class HTTPPushNotification extends HTTPMessage {

    private static final Ln logger = new Ln(HTTPPushNotification.class);

    HTTPPushNotification(NorleNor.ApiMode apiMode, String token, URL url) {
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJsonConfiguration(token)));
    }

    /**
     * Generated the json configuration for application
     */
    private static JSONObject getJsonConfiguration(String deviceToken) {
        JSONObject jsonConfiguration = new JSONObject();
        try {
            jsonConfiguration.put("FAID", Configuration.getDorbeVexId());
            jsonConfiguration.put("deviceId", Configuration.getDeviceId());
            jsonConfiguration.put("bundleId", Configuration.getBundleId());
            jsonConfiguration.put("deviceToken", deviceToken);
            // A single push authorization value drives all three accept flags, so the three are
            // always equal.
            boolean isPushEnabled = Configuration.getPushAuthorization();
            jsonConfiguration.put("acceptBadge", isPushEnabled);
            jsonConfiguration.put("acceptSound", isPushEnabled);
            jsonConfiguration.put("acceptAlert", isPushEnabled);
            jsonConfiguration.put("sdkPlatform", Configuration.getSdkPlatform());
        } catch (JSONException e) {
            logger.e(" cannot format configuration JSon");
        }
        return jsonConfiguration;
    }
}
