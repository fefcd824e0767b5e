/*
 * Each public method builds one HTTP message type, sends it through the shared HttpRequester, and
 * reads the reply. A JSON reply counts as successful only when it carries "success": true, with
 * any payload under "result". callAuth feeds its result into the hub's country code and the
 * UrlManager redirection token. getInAppTemplate hands downloaded archives to
 * InAppTemplateManager's zip and output paths, where they are unzipped. JSON reading errors are
 * logged and reported as false, null or an empty list.
 */
package com.dorbevex.android.internal.network;

import android.text.TextUtils;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.DataWallet;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.UnzipUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle the network statement of the SDK: build / send and analyze the requests sent and received by the sdk
 */
public class RequestManager {

    private static final Ln logger = new Ln(RequestManager.class);

    private final UrlManager urlManager;
    private final DataWallet dataWallet;
    private final MessageHandler messageHandler;
    private final HttpRequester httpRequester;
    /**
     * Passed into every request this class builds.
     */
    private final NorleNor.ApiMode apiMode;
    private final Hub hub;

    public RequestManager(UrlManager urlManager, DataWallet dataWallet,
                          MessageHandler messageHandler, HttpRequester httpRequester, Hub hub, NorleNor.ApiMode apiMode) {
        this.urlManager = urlManager;
        this.dataWallet = dataWallet;
        this.messageHandler = messageHandler;
        this.httpRequester = httpRequester;
        this.apiMode = apiMode;
        this.hub = hub;
    }

    /**
     * Request to the hub servers to get the correct subdomain for the current project
     * @return boolean if the request have been a success or not
     */
    public boolean callAuth() {

        HTTPMessage request = new HTTPAuthorization(apiMode, urlManager.getAuthUrl());
        HTTPResponse response = httpRequester.send(request);

        // A null response means send produced nothing. Otherwise the reply is cast to
        // HTTPResponse.JSON, so the auth endpoint is expected to answer with JSON.
        if (response != null) {
            HTTPResponse.JSON jsonResponse = ((HTTPResponse.JSON) response);
            JSONObject result = jsonResponse.getResult();
            if (result != null) {
                try {
                    // A missing "success", "result" or string field throws JSONException, which is
                    // caught and turned into false.
                    if (result.getBoolean("success")) {
                        JSONObject jsonResult = result.getJSONObject("result");
                        String countryCode = jsonResult.getString("countryCode");
                        String serviceDomain = jsonResult.getString("service_domain");
                        // Empty values leave the existing country code or token untouched, yet the
                        // call still returns true.
                        if(!TextUtils.isEmpty(countryCode)) {
                            hub.setCountryCode(countryCode);
                        }
                        if (!TextUtils.isEmpty(serviceDomain)) {
                            urlManager.setRedirectionToken(serviceDomain);
                        }
                        return true;
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for Subdomain request", e);
                }
            }
        }
        return false;
    }

    /**
     * Request to get Session id
     * @param session Session of the end user
     * @return boolean if the request have been a success or not
     */
    public boolean getSessionId(Session session) {
        HTTPMessage request = new HTTPSession(apiMode, session, urlManager.getSessionIdUrl());
        HTTPResponse response = httpRequester.send(request);
        if (response != null) {
            HTTPResponse.JSON jsonResponse = ((HTTPResponse.JSON) response);
            JSONObject result = jsonResponse.getResult();
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        JSONObject jsonResult = result.getJSONObject("result");
                        // Writes the id into the caller's Session object; the boolean only reports
                        // whether that happened.
                        session.setSessionId(jsonResult.getString("sessionId"));
                        return true;
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for SessionId request", e);
                }
            }
        }
        return false;
    }

    /**
     * Request to send format attributes to servers
     * @param attributes List<FAAttribute>, some FAAttribute to be formatted
     * @param sor String, the SOR that tells the origin of the upload
     * @return boolean if the request have been a success or not
     */
    public boolean upload(List<FAAttribute> attributes, String sor) {
        HTTPMessage request = new HTTPAttribute(apiMode, attributes, urlManager.getUploadAttributeUrl(), sor);
        HTTPResponse response = httpRequester.send(request);
        if (response != null) {
            JSONObject jsonResult = ((HTTPResponse.JSON) response).getResult();
            if (jsonResult != null) {
                try {
                    // The broad catch turns a missing or non-boolean "success" into a logged
                    // false.
                    return jsonResult.getBoolean("success");
                } catch (Exception e) {
                    logger.e("Cannot read attributes upload responses : " + jsonResult.toString());
                }
            }
        }
        return false;
    }

    /**
     * Returns the whole reply JSON without checking "success", so callers must inspect it. Null
     * means only that no response arrived.
     */
    public JSONObject registerDevice(String token) {

        HTTPMessage request = new HTTPDevice.Register(apiMode, token, urlManager.getDeviceRegistrationURL());

        HTTPResponse response = httpRequester.send(request);
        if (response != null) {
            return ((HTTPResponse.JSON) response).getResult();
        }
        return null;
    }

    /**
     * Request to send format logs to servers
     * @param sessions List<Session>, all sessions to send
     * @return boolean if the request have been a success or not
     */
    public boolean sendLogsToServer(List<Session> sessions) {
        // An empty list counts as success without any network call; a null list would throw here.
        if (sessions.size() == 0) {
            logger.d("No session to send, skipping");
            return true;
        }
        HTTPMessage request = new HTTPLogs(apiMode, sessions, urlManager.getSendLogsUrl());
        HTTPResponse response = httpRequester.send(request);
        if (response != null) {
            HTTPResponse.JSON jsonResponse = ((HTTPResponse.JSON) response);
            JSONObject result = jsonResponse.getResult();
            if (result != null) {
                try {
                    return result.getBoolean("success");
                } catch (JSONException e) {
                    logger.d("Cannot read JSON for SessionId request " + e);
                }
            }
        }
        return false;
    }

    /**
     * Request to send the push notification token to the servers
     * @param token String, notification token to send
     * @return boolean if the request have been a success or not
     */
    public boolean sendNotificationToken(String token) {
        logger.d("sendNotificationToken for (token = " + token + ")");
        HTTPMessage request = new HTTPPushNotification(apiMode, token, urlManager.getNotificationsUrl());
        HTTPResponse response = httpRequester.send(request);
        if (response != null) {
            HTTPResponse.JSON jsonResponse = ((HTTPResponse.JSON) response);
            JSONObject result = jsonResponse.getResult();
            if (result != null) {
                try {
                    return result.getBoolean("success");
                } catch (JSONException e) {
                    logger.e("Cannot read JSON result for Notification token", e);
                }
            }
        }
        return false;
    }

    /**
     * Request to get campaigns
     * @return List<Campaign>, the parsed campaigns, empty if the request failed
     */
    public List<Campaign> getCampaigns() {
        // Starts empty and is replaced only on a successful reply. If parseList throws
        // JSONException, the empty list is returned.
        List<Campaign> campaigns = new ArrayList<>();
        HTTPMessage request = new HTTPCampaign(apiMode, urlManager.getCampaignsUrl());
        HTTPResponse response = httpRequester.send(request);
        if (response != null) {
            HTTPResponse.JSON jsonResponse = ((HTTPResponse.JSON) response);
            JSONObject result = jsonResponse.getResult();
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        JSONObject jsonResult = result.getJSONObject("result");
                        campaigns = Campaign.parseList(jsonResult, messageHandler);
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for Campaigns request", e);
                }
            }
        }
        return campaigns;
    }

    public int getSessionsByteSize(List<Session> sessions) {
        // getBytes() uses the platform default charset, UTF-8 on Android, so a character such as
        // "é" counts as two bytes in the serialized size.
        return HTTPLogs.sessionsToJSON(sessions).toString().getBytes().length;
    }

    public int getSessionByteSize(Session session) {
        // Same measure as above, for a single session serialized on its own.
        return HTTPLogs.sessionToJSON(session).toString().getBytes().length;
    }

    public void getInAppTemplate(List<InAppTemplateCampaign> campaigns) {

        // Downloads run one after another, one request per campaign. A campaign whose download or
        // rename fails is skipped, and the rest continue.
        for (InAppTemplateCampaign campaign : campaigns) {
            HTTPMessage request = new HTTPCampaign.InAppTemplate(apiMode, campaign);
            HTTPResponse.File response = (HTTPResponse.File) httpRequester.send(request);
            if (response != null) {
                File downloadedFile = response.getResult();
                if (downloadedFile != null) {
                    File newFile = InAppTemplateManager.getZipFile(campaign.getIdentifier());
                    // The unzip runs only when the rename succeeds. It fills the output folder
                    // whose index.html isReadyForDisplay looks for.
                    if (downloadedFile.renameTo(newFile)) {
                        File outFile = InAppTemplateManager.getOutFolder(campaign.getIdentifier());
                        UnzipUtility unzipper = new UnzipUtility(newFile.getAbsolutePath(), outFile.getAbsolutePath());
                        unzipper.unzip();
                    }
                }
            }
        }
    }

    public void retrieveDataWalletPolicy(Database database) {
        String version = database.getPolicyVersion();
        // The locally stored policy version is sent with the request.
        HTTPMessage request = new HTTPDataWallet.RetrievePolicy(apiMode, version, urlManager.getDataWalletPolicyUrl());
        HTTPResponse response = httpRequester.send(request);
        if (response != null) {
            JSONObject result = ((HTTPResponse.JSON) response).getResult();
            // optBoolean defaults to false, so a reply without "success" is ignored instead of
            // throwing.
            if (result != null && result.optBoolean("success", false)) {
                JSONObject policyJson = result.optJSONObject("result");
                Policy newPolicy = Policy.fromJson(policyJson);
                // Versions are compared as floats. From local "1.2", a new "1.5" is a minor update
                // stored with the two-argument update. A new "2.0" raises the integer part from 1
                // to 2, so it is major. A new "1.1" is ignored.
                if (Float.valueOf(newPolicy.getVersion()) > Float.valueOf(version)) {
                    //major update
                    if (Float.valueOf(newPolicy.getVersion()).intValue() >
                            Float.valueOf(version).intValue()) {
                        // Major updates are stored with the extra false argument, and the data
                        // wallet is notified only if the database reports the update succeeded.
                        boolean res = database.updatePolicy(newPolicy.getVersion(), newPolicy.toString(), false);
                        if (res) {
                            dataWallet.callbackMajorPolicy();
                        }
                    } else {
                        database.updatePolicy(newPolicy.getVersion(), newPolicy.toString());
                    }
                }
            }
        }
    }

    public boolean GDPRData(GDPR gdpr) {
        // Both the collect and the delete URLs are handed over; HTTPGDPR decides which one the
        // request uses.
        HTTPMessage request = new HTTPGDPR(apiMode, gdpr, urlManager.getGDPRDataCollectUrl(), urlManager.getGDPRDeleteDataUrl());
        HTTPResponse response = httpRequester.send(request);
        if (response != null) {
            JSONObject jsonResponse = ((HTTPResponse.JSON) response).getResult();
            // True only when a JSON reply exists and its "success" is true.
            return jsonResponse != null && jsonResponse.optBoolean("success", false);
        }
        return false;
    }
}
