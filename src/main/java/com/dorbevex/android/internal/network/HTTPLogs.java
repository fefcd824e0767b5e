/*
 * Builds a POST message whose JSON body carries device and SDK details together with the pending
 * logs of a list of sessions. The constructor runs createContent before the superclass stores the
 * body. createContent calls sessionsToJSON, which maps each session through sessionToJSON; each
 * session's logs then pass through logsToJSON and logToJSON, and the last of these simply takes
 * Log.toSend(). A JSONException at any level is logged, and the partly filled object is still used
 * as the body.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPLogs extends HTTPMessage {

    private static final Ln logger = new Ln(HTTPLogs.class);

    public HTTPLogs(NorleNor.ApiMode apiMode, List<Session> sessions, URL url) {
        // createContent must be static because it runs inside the super(...) argument list, before
        // this object exists.
        super(apiMode, HTTPMethod.POST, url, new HTTPBody(createContent(sessions)));
    }

    /**
     * Create message content
     *
     * @return Content of request
     */
    private static JSONObject createContent(List<Session> sessions) {
        JSONObject jsonCampaignRequest = new JSONObject();
        JSONArray jsonSessionsArray = sessionsToJSON(sessions);

        try {
            jsonCampaignRequest.put("FAID", Configuration.getDorbeVexId());
            jsonCampaignRequest.put("deviceId", Configuration.getDeviceId());
            jsonCampaignRequest.put("sdkPlatform", Configuration.getSdkPlatform());
            jsonCampaignRequest.put("sdkVersion", NorleNor.getSDKVersion());
            // The request date is fixed when the message is built, so retries that reuse this body
            // resend the same date.
            jsonCampaignRequest.put("requestDate", DateUtils.convertDateTimeToString(new Date()));
            jsonCampaignRequest.put("packageName", Configuration.getBundleId());
            jsonCampaignRequest.put("sessions", jsonSessionsArray);
        } catch (JSONException e) {
            logger.e("Cannot write JSON for Subdomain request", e);
        }

        return jsonCampaignRequest;
    }

    static JSONArray sessionsToJSON(List<Session> sessions) {
        JSONArray jsonSessions = new JSONArray();
        // Session order is kept. An empty list gives an empty array, and a null list throws
        // NullPointerException from the for-each.
        for (Session session : sessions) {
            jsonSessions.put(sessionToJSON(session));
        }
        return jsonSessions;
    }

    static JSONObject sessionToJSON(Session session) {
        JSONObject jsonSession = new JSONObject();
        try {
            jsonSession.put("sessionId", session.getSessionId());
            jsonSession.put("logs", logsToJSON(session.getNotSentLogs()));
        } catch (JSONException e) {
            logger.e("Cannot of JSON of FASession", e);
        }

        return jsonSession;
    }

    private static JSONArray logsToJSON(List<Log> logs) {
        JSONArray jsonLogs = new JSONArray();
        for (Log log : logs) {
            jsonLogs.put(logToJSON(log));
        }
        return jsonLogs;
    }

    private static JSONObject logToJSON(Log log) {
        return log.toSend();
    }
}
