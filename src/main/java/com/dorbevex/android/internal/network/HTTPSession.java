/*
 * Builds a POST message describing one session. The body has a top-level FAID and a nested
 * sessionData object. That object mixes values from the Session (app version, timeout, OS,
 * language, time zone, SDK version, mobile codes) with device values from Configuration. It is
 * filled completely before being attached, so if any put throws a JSONException the whole
 * sessionData key is missing and the body holds only FAID.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class HTTPSession extends HTTPMessage {

    private static final Ln logger = new Ln(HTTPSession.class);

    HTTPSession(NorleNor.ApiMode apiMode, Session session, URL url) {
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(getJsonConfiguration(session)));
    }

    /**
     * Generated the json configuration for application
     *
     * @return the json configuration
     */
    private static JSONObject getJsonConfiguration(Session session) {
        JSONObject jsonConfiguration = new JSONObject();
        try {
            jsonConfiguration.put("FAID", Configuration.getDorbeVexId());
            // session data object
            JSONObject jsonContent = new JSONObject();

            jsonContent.put("bundleId", Configuration.getBundleId());
            jsonContent.put("deviceId", Configuration.getDeviceId());
            jsonContent.put("deviceType", Configuration.getDeviceType());
            jsonContent.put("bundleVersion", session.getAppVersion());
            jsonContent.put("sessionTimeout", session.getSessionTimeOut());
            jsonContent.put("deviceModel", Configuration.getDeviceModel());
            jsonContent.put("buildNumber", session.getBuildNumber());
            jsonContent.put("OS", session.getOsVersion());
            jsonContent.put("lang", session.getLanguageCode());
            jsonContent.put("interfaceIdiom", Configuration.getInterfaceIdiom());
            // The session's country code wins, and Configuration's is used only when the session
            // has none. In org.json, putting a null value removes the key, so if both are null,
            // countryCode is left out of the body.
            String countryCode = session.getCountryCode();
            if (countryCode == null) {
                countryCode = Configuration.getCountryCode();
            }
            jsonContent.put("countryCode", countryCode);
            jsonContent.put("timezone", session.getTimeZoneOffset());
            jsonContent.put("timezoneName", session.getTimeZoneName());
            jsonContent.put("sdkVersion", session.getSdkVersion());
            jsonContent.put("sdkPlatform", Configuration.getSdkPlatform());
            jsonContent.put("MCC", session.getMobileCountryCode());
            jsonContent.put("MNC", session.getMobileNetworkCode());
            jsonContent.put("jailbroken", Configuration.isJailbroken());
            jsonConfiguration.put("sessionData", jsonContent);

        } catch (JSONException e) {
            logger.e(" cannot format configuration to json");
        }
        return jsonConfiguration;
    }
}
