package com.dorbevex.android.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

public class UrlManager {

    /** Preferences **/
    private static final String KEY_REDIRECTION_TOKEN = "com.dorbevex.prefs.key_redirection_token";
    /** Preferences **/
    public static final String KEY_PROTOCOL = "com.dorbevex.prefs.key_protocol";
    public static final String KEY_ENVIRONMENT = "com.dorbevex.prefs.key_environment";
    public static final String KEY_DOMAIN = "com.dorbevex.prefs.key_domain";

    private static final String PREFERENCES_NAME = "url_manager.preferences";
    private static final String PREFS_NAME = "dorbevex_preferences";

    private final String defaultEnvironmentProtocol;
    private final String defaultEnvironment;
    private final String defaultEnvironmentDomain;

    /**
     * Null until one is loaded or set; while it is null, string concatenation puts the text null
     * into the host of every token-based URL.
     */
    private String redirectionToken;

    private String protocol;
    private String environment;
    private String domain;
    private final Context context;

    public UrlManager(Context context, String defaultEnvironmentProtocol,
                      String defaultEnvironment, String defaultEnvironmentDomain) {
        this.context = context;
        this.defaultEnvironmentProtocol = defaultEnvironmentProtocol;
        this.defaultEnvironment = defaultEnvironment;
        this.defaultEnvironmentDomain = defaultEnvironmentDomain;
        // Settings are read first and the stored token is loaded second; the two come from
        // different preference files.
        refreshSdkProtocol();
        loadPreferences();
    }

    /**
     * Synchronized like the URL getters, so a URL is never built while the token is being
     * replaced.
     */
    public synchronized void setRedirectionToken(String redirectionToken) {
        this.redirectionToken = redirectionToken;
        savePreferences();
    }

    public synchronized URL getUploadAttributeUrl() {
        String domain = getDomain();
        return createURL(protocol + "://sor-" + redirectionToken + getEnvironment() + domain + "/api/attribute_values");
    }

    public void refreshSdkProtocol() {
        this.protocol = getConfigurationProtocol();
        this.environment = getConfigurationEnvironment();
        this.domain = getConfigurationEnvironmentDomain();
    }

    public synchronized URL getAuthUrl() {
        return createURL(protocol + "://auth" + getEnvironment() + getDomain() + "/api/deployment");
    }

    public synchronized URL getSessionIdUrl() {
        return getUrlLog( "/api/sessionId" );
    }

    public synchronized URL getSendLogsUrl() {
        return getUrlLog("/api/logs");
    }

    public synchronized URL getCampaignsUrl() {
        return getUrlLog("/api/campaigns");
    }

    public URL getDataWalletPolicyUrl() {
        return getUrlLog("/api/data_wallet/policy");
    }

    public URL getGDPRDataCollectUrl() {
        return getUrlLog("/api/gdpr/collect");
    }

    public URL getGDPRDeleteDataUrl() {
        return getUrlLog("/api/gdpr/erasure");
    }

    public synchronized URL getNotificationsUrl() {
        return getUrlLog( "/api/notification");
    }

    /**
     * Shared builder for the token-based endpoints, combining protocol, token, environment suffix,
     * domain and path.
     */
    private URL getUrlLog(String path) {
        return createURL(protocol + "://" + redirectionToken + getEnvironment() + getDomain() + path);
    }

    /**
     * A malformed URL is printed and turned into null, so each getter can return null instead of
     * throwing.
     */
    private URL createURL(String url) {
        try {
           return new URL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty environment adds nothing to the host, while a value such as dev becomes -dev.
     */
    private String getEnvironment() {
        if (environment.isEmpty()) {
            return environment;
        }
        return "-"+environment;
    }

    private String getDomain() {
        return "." + domain;
    }

    /**
     * Uses the fixed host prefix api instead of the redirection token, so it works before any
     * token is set.
     */
    public URL getDeviceRegistrationURL() {
        String environment = getEnvironment();
        String domain = getDomain();
        return createURL(protocol + "://api" + environment + domain
                + "/api/user_test_devices/register_device_id");
    }

    private void savePreferences() {
        // Nothing to save until a redirection token is set
        if (redirectionToken == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_REDIRECTION_TOKEN, redirectionToken).apply();
    }

    /**
     * Replaces the in-memory token with the stored one, or with null when nothing has been saved.
     */
    void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        redirectionToken = prefs.getString(KEY_REDIRECTION_TOKEN, null);
    }

    /**
     * Reads the settings on every call, so a changed preference is seen here at once but reaches
     * URL building only after refreshSdkProtocol.
     */
    public String getConfigurationProtocol() {
        return getSettings(context).getString(KEY_PROTOCOL, defaultEnvironmentProtocol);
    }

    public String getConfigurationEnvironment() {
        return getSettings(context).getString(KEY_ENVIRONMENT, defaultEnvironment);
    }

    public String getConfigurationEnvironmentDomain() {
        return getSettings(context).getString(KEY_DOMAIN, defaultEnvironmentDomain);
    }

    /**
     * This file is separate from url_manager.preferences, which holds only the redirection token.
     */
    SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
