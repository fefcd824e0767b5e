package com.norlenor;

import android.app.Activity;
import android.content.Context;

import com.norlenor.configuration.ManifestConfiguration;
import com.norlenor.datawallet.Policy;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.lifecycle.foreground.DefaultForegroundStateMonitor;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.service.CampaignServiceHelper;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is the main class for integrating NorleNor features.
 * <p>
 * All public methods and classes used outside of the library can be found here.
 */
@SuppressWarnings({"WeakerAccess", "JavadocReference"})
public final class NorleNor { // NOSONAR

    private final static Ln logger = new Ln(NorleNor.class); //NOSONAR

    static Hub hub; // NOSONAR

    private NorleNor() {
    }

    /**
     * Initializes the NorleNor SDK.
     * This method has to be called in the attachBaseContext in every Activity context.
     * Elsewhere, there is no way to make NorleNor work properly.
     * <p>
     * This {@link Configuration} reads attributes from the application Manifest.
     * You may use the {@link #init(Context, Configuration)} method instead to set the
     * NorleNor SDK Configuration programmatically.
     *
     * @param context used to initialize the NorleNor SDK.
     */
    public static synchronized void init(Context context) {
        // Only the first successful call builds a configuration. Once hub is set, every later call
        // does nothing, so manifest values are read at most once per process. The verbosity comes
        // from the logger's current state, not from the manifest.
        if (hub == null && isInitContextNotNull(context)) { // NOSONAR
            final Configuration configuration = ManifestConfiguration.getCustomizedConfiguration(context);
            configuration.isVerbose = Ln.isVerbose();
            init(context, configuration);
        }
    }

    /**
     * Initializes the NorleNor SDK.
     * This method has to be called in the attachBaseContext in every Activity context.
     * Elsewhere, there is no way to make NorleNor work properly
     *
     * @param context       used to initialize the NorleNor SDK.
     * @param configuration to customize at will {@link Configuration}
     */
    public static synchronized void init(Context context, Configuration configuration) {
        // This runs before the null and already-initialized checks, so the logger takes this
        // configuration's settings even when the call returns early. That includes a second call
        // after hub is set, and a call with a null context. The following error messages are then
        // logged under these settings.
        Ln.setConfiguration(configuration);
        // Guards are evaluated left to right, so a null context is reported first and a null
        // configuration is only checked when the context is present.
        if (hub == null && isInitContextNotNull(context) && isInitConfigurationNotNull(configuration)) { // NOSONAR
            // Manifest values win over values set in code. Any environment domain, API key,
            // environment or archive flag present in the manifest overwrites the field on this
            // configuration object.
            configuration.loadAttributesFromManifest(context);

            // The printed configuration includes the API key, so it appears in debug output
            // whenever debug logging is on.
            logger.d(configuration.printInformation());

            // isValid also clamps the maximum background time, so it has to run before the Hub is
            // built. When it returns false, hub stays null and every public method becomes a
            // logged no-op. init can then be called again with a corrected configuration.
            if (configuration.isValid()) {
                final Context applicationContext = context.getApplicationContext();
                // The Hub receives the context as passed in, not the application context. The
                // application context is only used for the validator display below.
                NorleNor.hub = new Hub(context, configuration);
                // The internal package keeps its own reference to the same Hub. Both must be
                // assigned together, or the two entry points would disagree about initialization.
                NorleNorInternal.setHub(NorleNor.hub);
                if (InstallationChecker.isCrashedByTest()) InstallationChecker.displayValidator(applicationContext);
            }
        }
    }

    private static boolean isInitContextNotNull(Context context) {
        if (context == null) {
            logger.e("Context is " + context + ". Initialization of NorleNor SDK failed.");
            return false;
        }
        return true;
    }

    private static boolean isInitConfigurationNotNull(Configuration configuration) {
        if (configuration == null) {
            logger.e("Configuration is " + configuration + ". Initialization of NorleNor SDK failed.");
            return false;
        }
        return true;
    }


    /* *********************************************************************************************
     * Public methods
    ********************************************************************************************* */

    /**
     * This method informs you if the current user device is correctly registered for push notifications.
     *
     * @return true if the device is registered for push notifications.
     */
    public static boolean isRegisteredForPushNotifications() {
        if (isInitialized(hub)) {
            hub.getConfiguration();
            // Push authorization and the device ID are read from static internal configuration.
            // The Hub is only used here to require that init has completed.
            return com.dorbevex.android.internal.Configuration.getPushAuthorization();
        }
        return false;
    }

    /**
     * Sets the default duration (in seconds) between the request of a campaign and the appearance of the message.
     *
     * @param delay delay you wish to add between the request of the campaign content and the display.
     */
    public static void setRequestDelay(long delay) {
        // The delay is in seconds and is saved in milliseconds. Calls made before init are
        // dropped, not queued.
        if (isInitialized(hub))
            com.dorbevex.android.internal.Configuration.saveRequestDelay(delay * 1000);
    }

    /**
     * Returns the user current unique ID.
     * <p>
     * This method returns the user current unique ID. This ID can either be the randomly generated one, or be defined through {@link #setUserId(String)}.
     * It will return either :
     * <ul>
     * <li> The last <b>userId</b> set through {@link #setUserId(String)}.</li>
     * <li> The randomly and unique generated ID, if no <b>userId</b> is found.</li>
     * <li> <code>null</code>, if any of the above is true or if an error occurred.</li>
     * </ul>
     *
     * @return The user current userId, or his ID, or null if not found. <code>null</code> if an error occurred.
     */
    public static String getUserId() {
        return isInitialized(hub) ? hub.getAttributeManager().getUserId() : null;
    }

    /**
     * Use this method to tell NorleNor your own user ID.
     *
     * @param userId your own ID
     */
    public static void setUserId(String userId) {
        // A null userId clears the stored ID instead of storing null. After that, getUserId falls
        // back to the generated ID.
        if (isInitialized(hub)) {
            if (userId == null)
                hub.getAttributeManager().unsetUserId();
            else
                hub.getAttributeManager().setUserId(userId);
        }
    }

    /**
     * Returns the user generated unique device ID
     *
     * @return a String containing the user generated unique device ID
     */
    public static String getDeviceId() {
        if (isInitialized(hub)) {
            hub.getConfiguration();
            return com.dorbevex.android.internal.Configuration.getDeviceId();
        }
        return null;
    }

    /* *********************************************************************************************
     * Events tracker
     ********************************************************************************************* */

    /**
     * Logs the user custom event name.
     *
     * @param eventName event name
     * @return A boolean indicating if the logEvent was successful.
     * Returns <code>true</code> if the method was executed correctly, <code>false</code> otherwise.
     */
    public static boolean logEvent(String eventName) {
        return isInitialized(hub) && hub.getLogManager().log(Log.Type.CUSTOM, eventName);
    }

    /**
     * Logs the user custom event name and its associated value, if defined.
     *
     * @param eventName  event name
     * @param eventValue an optional event value, can be <code>null</code>
     * @return A boolean indicating if the action was successful. Returns <code>true</code> if the method was executed correctly, <code>false</code> otherwise.
     */
    public static boolean logEvent(String eventName, String eventValue) {
        return isInitialized(hub) && hub.getLogManager().log(Log.Type.CUSTOM, eventName, eventValue);
    }

    /**
     * Logs the user custom event name and its associated parameters, if defined.
     *
     * @param eventName  event name
     * @param parameters parameters associated to the current event, can be <code>null</code>
     * @return A boolean indicating if the action was successful. Returns <code>true</code> if the method was executed correctly, <code>false</code> otherwise.
     */
    public static boolean logEvent(String eventName, Map<String, String> parameters) {
        return isInitialized(hub) && hub.getLogManager().log(Log.Type.CUSTOM, eventName, parameters);
    }

    /**
     * Sends error message to NorleNor API
     *
     * @param level error level
     * @return A boolean indicating if the action was successful. Returns <code>true</code> if the method was executed correctly, <code>false</code> otherwise.
     */
    public static boolean logError(String level) {
        return isInitialized(hub) && hub.getLogManager().log(Log.Type.ERROR, level);
    }

    /**
     * Sends error message and its associated value to NorleNor API, if defined.
     *
     * @param level error level
     * @param code  an optional error code, can be <code>null</code>
     * @return A boolean indicating if the action was successful. Returns <code>true</code> if the method was executed correctly, <code>false</code> otherwise.
     */
    public static boolean logError(String level, String code) {
        return isInitialized(hub) && hub.getLogManager().log(Log.Type.ERROR, level, code);
    }

    /**
     * Sends error message and its associated parameters to NorleNor API, if defined.
     *
     * @param level      error level
     * @param parameters parameters associated to the current error, can be <code>null</code>
     * @return A boolean indicating if the action was successful. Returns <code>true</code> if the method was executed correctly, <code>false</code> otherwise.
     */
    public static boolean logError(String level, Map<String, String> parameters) {
        return isInitialized(hub) && hub.getLogManager().log(Log.Type.ERROR, level, parameters);
    }

    /**
     * This method sets the SDK behaviour according to the opt-in/
     * If set to false, it will not send any push, inApp, events or analytics events to the server.
     *
     * @param enabled indicate if you want NorleNor to enable analytics or not
     */
    public static void setOptInAnalytics(boolean enabled) {
        // The call only acts on a real change. Setting the current value again opens or closes no
        // session. Enabling starts a new session, and disabling closes the open sessions.
        if (isInitialized(hub) && (enabled != hub.getOptInAnalyticsState().getOptInAnalytics())) {
            // The state is stored before the session calls below, so those calls see the new
            // opt-in value.
            hub.getOptInAnalyticsState().setOptInAnalytics(enabled);
            logger.d("Opt-in : " + hub.getOptInAnalyticsState().getOptInAnalytics());
            if (enabled) {
                hub.getLogManager().startNewSessionWithOptIn();
            } else {
                hub.getLogManager().closeSessionsWithOptOut();
            }
        }
    }

    /**
     * This method informs you if the current user has opt-out the analytics.
     *
     * @return <code>true</code> if the user has enabled analytics
     */
    public static boolean getOptInAnalytics() {
        return isInitialized(hub) && hub.getOptInAnalyticsState().getOptInAnalytics();
    }

    /* *********************************************************************************************
     * Push token methods
     ********************************************************************************************* */

    /**
     * The token is used to uniquely identify your app for FCM messaging. The Firebase SDK generates
     * this token for you. If your own app generates this token, use this method to send the token
     * to the NorleNor server.
     * <p>
     * <b>Warning : DO NOT call this method with a null token parameter! sending null token to NorleNor server will set the token to null,
     * thus impeding push message notifications for a particular user.</b>
     *
     * @param token FCM generated token.
     */
    public static void setPushToken(String token) {
        if (isInitialized(hub)) {
            // The token is forwarded as given. A null token reaches registerFcmIntent as null.
            hub.getRequestServiceHelper().registerFcmIntent(token);
        }
    }

    /**
     * Does nothing.
     *
     * @param enabled ignored.
     */
    public static void setPushNotificationsEnabled(boolean enabled) {
    }

    /**
     * Helper method in order to process push messages before being shown to the user.
     * <p>
     * <b>Warning</b>: If you are not using our NorleNor sdk implementation class {@link com.dorbevex.android.internal.push.facm.FollowFirebaseMessagingService FollowFirebaseMessagingService}, this method is mandatory and you must call this method in your implementation of {@link com.google.firebase.messaging.FirebaseMessagingService FirebaseMessagingService}.
     * </p
     *
     * @param context       Receiver context.
     * @param remoteMessage Firebase sent message.
     * @return true if the push message was processed and the push sent to the {@link com.dorbevex.android.MessageHandler MessageHandler}. False if the push message was spurious for the NorleNor Sdk.
     */
    public static boolean processFirebaseMessage(Context context, RemoteMessage remoteMessage) {
        // remoteMessage must not be null. Its data is read before any initialization check. A
        // missing "message" key yields a null payload, which is then passed to PushData.parse.
        final String pushPayload = remoteMessage.getData().get("message");
        logger.d("Payload " + pushPayload);

        // Because of short-circuit evaluation, the payload is only parsed once the SDK is
        // initialized. A message that parses to null is treated as not meant for this SDK, and
        // false is returned without any processing.
        final boolean isPushValid = isInitialized(hub)
                && PushData.parse(pushPayload, hub.getMessageHandler()) != null;

        if (!isPushValid) return false;

        hub.getPushManager().processPushNotification(pushPayload, false);
        return true;
    }

    /**
     * Checks if the given Hub has been initialized by calling the init method of the NorleNor class.
     * If the given Hub is null, the init method hasn't been called.
     * <p>
     * If the Hub is null, this method logs a warning indicating that the NorleNor SDK hasn't been initialized and that the calling method couldn't be executed.
     *
     * @param hub the hub to check
     * @return true if the Hub has been initialized, false otherwise
     */
    private static boolean isInitialized(Hub hub) {
        // Every public entry point goes through this check. Without it, a call made before init
        // would dereference a null hub. Callers get false, null, or nothing done, together with a
        // warning.
        if (hub == null) {
            // getEnclosingMethod is taken from NorleNor itself, not from the caller, so
            // which message branch is logged does not depend on the calling method.
            Method method = NorleNor.class.getEnclosingMethod();
            if (method != null) {
                logger.w("NorleNor SDK not initialized. Couldn't execute method : " + method.getName());
            } else {
                logger.w("NorleNor SDK not initialized. Couldn't execute method.");
            }
            return false;
        }
        return true;
    }

    public static String getSDKPlatform() {
        // This is a fixed platform identifier.
        return "android";
    }

    public static String getSDKVersion() {
        // This version is a fixed string and must be updated by hand on each release.
        return "6.2.0";
    }

    /**
     * Get the current NorleNor environment.
     *
     * @return the NorleNor environment.
     */
    public static String getEnvironment() {
        // The environment comes from the URL manager. It is null only when the SDK is not
        // initialized.
        return isInitialized(hub) ? hub.getUrlManager().getConfigurationEnvironment() : null;
    }

    public interface Message {

        String getId();

        String getMessageType();

        String getCampaignId();

        boolean isPush();

        boolean isInApp();

        String getUrl();

        String getDeepLinkUrl();

        String getCategory();

        String getTitle();

        String getBody();

        boolean isRead();

        Date getReceivedDate();

        Map<String, String> getParams();

        String getLayout();

        JSONObject getRawData();

    }


    public static final class InApp {

        private InApp() {
        }

        public static void pauseCampaignDisplay() {
            // Before init there is no Hub to hold the pause state, so it is kept in a static flag
            // on CampaignServiceHelper. This lets a pause requested early still be recorded.
            if (hub != null) {
                hub.setPauseCampaignDisplay(true);
            } else {
                CampaignServiceHelper.campaignPaused = true;
            }
        }

        /**
         * This mirrors pauseCampaignDisplay. Whichever store is active at call time receives the
         * change.
         */
        public static void resumeCampaignDisplay() {
            if (hub != null) {
                hub.setPauseCampaignDisplay(false);
            } else {
                CampaignServiceHelper.campaignPaused = false;
            }
        }

        /**
         * null means the SDK is not initialized. This lets callers tell that case apart from an
         * initialized inbox with no messages.
         */
        public static Iterable<Message> getAll() { // NOSONAR
            return isInitialized(hub) ? hub.getInboxManager().getInApp() : null;
        }

        /**
         * InApp and Push both look messages up through the same inbox manager by ID.
         */
        public static Message get(String messageId) {
            return isInitialized(hub) ? hub.getInboxManager().get(messageId) : null;
        }

        public static void markAsRead(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsRead(messageIds);
            }
        }

        public static void markAsUnread(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsUnread(messageIds);
            }
        }

        public static void delete(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().delete(messageIds);
            }
        }
    }

    public static final class Push {

        private Push() {
        }

        public static Iterable<Message> getAll() { // NOSONAR
            return isInitialized(hub) ? hub.getInboxManager().getPush() : null;
        }

        public static Message get(String messageId) {
            return isInitialized(hub) ? hub.getInboxManager().get(messageId) : null;
        }

        public static void markAsRead(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsRead(messageIds);
            }
        }

        public static void markAsUnread(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsUnread(messageIds);
            }
        }

        public static void delete(String... messageIds) {
            if (isInitialized(hub)) {
                hub.getInboxManager().delete(messageIds);
            }
        }
    }

    public static final class Badge {

        private Badge() {
        }

        /**
         * The Integer is forwarded as is, so null is passed through to the badge manager.
         */
        public static void set(Integer number) {
            if (isInitialized(hub)) {
                hub.getBadgeManager().set(number);
            }
        }

        public static Integer get() {
            return isInitialized(hub) ? hub.getBadgeManager().get() : null;
        }

        public static void updateBy(Integer number) {
            if (isInitialized(hub)) {
                hub.getBadgeManager().updateBy(number);
            }
        }
    }

    public static final class DataWallet {
        private DataWallet() {
        }

        public static Policy getPolicy() {
            return isInitialized(hub) ? hub.getDataWallet().retrieveLatestLocalPolicy() : null;
        }

        /**
         * false is returned both when the SDK is not initialized and when the DataWallet is
         * disabled. The disabled case is the only one logged as an error here.
         */
        public static boolean isRead() {
            if (isInitialized(hub)) {
                if (hub.getDataWallet().isEnabled())
                    return hub.getDataWallet().isPolicyRead();
                else
                    logger.e("Operation prohibited. Reason : DataWallet disabled.");
            }
            return false;
        }

        /**
         * When the DataWallet is disabled, the read flag is left unchanged and only an error is
         * logged.
         */
        public static void setIsRead(boolean isRead) {
            if (isInitialized(hub)) {
                if (!hub.getDataWallet().isEnabled())
                    logger.e("Operation prohibited. Reason : DataWallet disabled.");
                else
                    hub.getDataWallet().setPolicyRead(isRead);
            }
        }
    }

    public static final class GDPR {

        public static void requestToAccessMyData() {
            if (isInitialized(hub)) {
                // The request is queued through the Hub's request service helper. Before init,
                // nothing is sent.
                com.dorbevex.android.internal.GDPR.requestData(com.dorbevex.android.internal.GDPR.TYPE.ACCESS_DATA, hub.getRequestServiceHelper());
            }
        }

        public static void requestToDeleteMyData() {
            if (isInitialized(hub)) {
                com.dorbevex.android.internal.GDPR.requestData(com.dorbevex.android.internal.GDPR.TYPE.DELETE_DATA, hub.getRequestServiceHelper());
            }
        }
    }


    public static final class UserAttributes {
        private UserAttributes() {
        }

        public static void setFirstName(String value) {
            if (isInitialized(hub)) hub.getAttributeManager().setFirstName(value);
        }

        public static void setLastName(String value) {
            if (isInitialized(hub)) hub.getAttributeManager().setLastName(value);
        }

        public static void setEmail(String value) {
            if (isInitialized(hub)) hub.getAttributeManager().setEmail(value);
        }

        public static void setDateOfBirth(Date value) {
            if (isInitialized(hub)) hub.getAttributeManager().setBirthDate(value);
        }

        public static void setGender(NorleNor.Gender value) {
            if (isInitialized(hub)) hub.getAttributeManager().setGender(value);
        }

        public static void setGender(Integer value) {
            if (isInitialized(hub)) hub.getAttributeManager().setGender(value);
        }

        public static void setCountry(String value) {
            if (isInitialized(hub)) hub.getAttributeManager().setCountry(value);
        }

        public static void setCity(String value) {
            if (isInitialized(hub)) hub.getAttributeManager().setCity(value);
        }

        public static void setRegion(String value) {
            if (isInitialized(hub)) hub.getAttributeManager().setRegion(value);
        }

        public static void setProfilePictureUrl(String value) {
            if (isInitialized(hub)) hub.getAttributeManager().setProfilePictureUrl(value);
        }

        public static void setNumber(String key, Integer value) {
            if (isInitialized(hub)) hub.getAttributeManager().setNumber(key, value);
        }

        public static void setNumber(String key, Long value) {
            if (isInitialized(hub)) hub.getAttributeManager().setNumber(key, value);
        }

        public static void setNumber(String key, Double value) {
            if (isInitialized(hub)) hub.getAttributeManager().setNumber(key, value);
        }

        public static void setBoolean(String key, Boolean value) {
            if (isInitialized(hub)) hub.getAttributeManager().setBoolean(key, value);
        }

        public static void setString(String key, String value) {
            if (isInitialized(hub)) hub.getAttributeManager().setString(key, value);
        }

        public static void setDate(String key, Date value) {
            if (isInitialized(hub)) hub.getAttributeManager().setDate(key, value);
        }

        public static void setDateTime(String key, Date value) {
            if (isInitialized(hub)) hub.getAttributeManager().setDateTime(key, value);
        }

        public static void clear(String key) {
            if (isInitialized(hub)) hub.getAttributeManager().delete(key);
        }

        public static void clearSet(String key) {
            if (isInitialized(hub)) hub.getAttributeManager().empty(key);
        }

        public static void addToSet(String key, String value) {
            if (isInitialized(hub)) hub.getAttributeManager().add(key, value);
        }

        public static void removeFromSet(String key, String value) {
            if (isInitialized(hub)) hub.getAttributeManager().remove(key, value);
        }
    }

    public static final class WatchFace {

        /**
         * A single shared instance is used so that enterForeground and enterBackground report
         * start and stop for the same Activity object.
         */
        private static final FAWatchFaceMockActivity faWatchFaceMockActivity = new FAWatchFaceMockActivity();

        private WatchFace() {
        }

        public static void enterBackground() {
            // This cast requires the Hub's monitor to be a DefaultForegroundStateMonitor. Any
            // other implementation throws ClassCastException here.
            if (isInitialized(hub)) ((DefaultForegroundStateMonitor) hub.getForegroundStateMonitor()).onActivityStopped(faWatchFaceMockActivity);
        }

        public static void enterForeground() {
            if (isInitialized(hub)) ((DefaultForegroundStateMonitor) hub.getForegroundStateMonitor()).onActivityStarted(faWatchFaceMockActivity);
        }

        /**
         * Class used to simulate an Activity for NorleNor
         */
        private static final class FAWatchFaceMockActivity extends Activity {
        }

    }

    /* *********************************************************************************************
     * Local classes and interfaces & enums
     ********************************************************************************************* */

    public static class Configuration {

        /**
         * The logger uses the runtime class, so subclasses of Configuration log under their own
         * name.
         */
        private final Ln logger = new Ln(this.getClass());

        // Conspicuous Fields
        protected String apiKey = ""; // NOSONAR
        /**
         * These defaults apply unless changed in code or overwritten from the manifest. The empty
         * API key fails isValid unless a key is supplied.
         */
        protected String environmentProtocol = "https"; // NOSONAR
        protected String environment = ""; // NOSONAR
        protected String environmentDomain = "follow-apps.com"; // NOSONAR
        protected ApiMode apiMode = ApiMode.PROD;  // NOSONAR
        protected boolean isVerbose; // NOSONAR
        /**
         * The value is in seconds and is clamped into the range 15 to 3600 by isValid.
         */
        protected int maxBackgroundTimeWithinSession = 120;  // NOSONAR
        protected boolean archivePushMessages;
        protected boolean archiveInAppMessages;
        /**
         * Opt-in is true unless a configuration sets it otherwise.
         */
        protected boolean optInAnalyticsDefault = true;
        protected boolean isDataWalletEnabled;
        protected String dataWalletDefaultPolicyPath;

        public boolean getOptInAnalyticsDefault() {
            return optInAnalyticsDefault;
        }

        public boolean getArchivePushMessages() {
            return archivePushMessages;
        }

        public boolean getArchiveInAppMessages() {
            return archiveInAppMessages;
        }

        public boolean isDataWalletEnabled() { return isDataWalletEnabled; }

        public String getDefaultPolicyFilePath() {
            return dataWalletDefaultPolicyPath;
        }

        public String getApiKey() {
            return apiKey;
        }

        public String getEnvironmentProtocol() {
            return environmentProtocol;
        }

        public String getEnvironmentDomain() {
            return environmentDomain;
        }

        public String getEnvironment() {
            return environment;
        }

        public ApiMode getApiMode() {
            return apiMode;
        }

        public boolean isVerbose() {
            return isVerbose;
        }

        public int getMaxBackgroundTimeWithinSession() {
            return maxBackgroundTimeWithinSession;
        }

        /**
         * Load Manifest Values if set.
         *
         * @param context used to access the Manifest
         */
        void loadAttributesFromManifest(Context context) {
            final String environmentDomainValue = ManifestConfiguration.getEnvDomain(context);
            if (environmentDomainValue != null) {
                environmentDomain = environmentDomainValue;
                logger.w("Found Environment Domain setting inside the manifest. Environment Domain : " + environmentDomain + " will be used as default value.");
            }

            final String apiKeyValue = ManifestConfiguration.getApiKey(context);
            if (apiKeyValue != null) {
                apiKey = apiKeyValue;
                logger.w("Found FAID attribute inside the manifest. FAID: " + apiKey + " will be used as default value.");
            }

            final String environmentValue = ManifestConfiguration.getEnv(context);
            if (environmentValue != null) {
                environment = environmentValue;
                logger.w("Found Environment setting inside the manifest. Environment: " + environment + " will be used as default value.");
            }

            final Boolean isPushArchive = ManifestConfiguration.getMessagePush(context);
            if (isPushArchive != null) {
                archivePushMessages = isPushArchive;
                logger.w("Found Push Message Archive setting inside the manifest. Push Message Archive : " + archivePushMessages + " will be used as default value.");
            }

            final Boolean isInAppArchive = ManifestConfiguration.getMessageInApp(context);
            if (isInAppArchive != null) {
                archiveInAppMessages = isInAppArchive;
                logger.w("Found InApp Message setting inside of the manifest. InApp Message Archive : " + archiveInAppMessages + " will be used as default value.");
            }
        }

        boolean isValid() {
            boolean isValid = true;

            final String apiKeyValue = getApiKey();
            // The key is trimmed before the empty check, so a key of only spaces, such as "   ",
            // is rejected like an empty one.
            if (apiKeyValue == null || apiKeyValue.trim().isEmpty()) {
                isValid = false;
                logger.e("Api Key not set. Please insert the Api key inside the " + Configuration.this.getClass().toString() + " class.");
            }

            final int maxBackgroundTime = getMaxBackgroundTimeWithinSession();
            // The clamp writes to the field, so it persists after validation. For example, 5
            // becomes 15, 7200 becomes 3600, and 120 stays 120. It happens even when the API key
            // is invalid.
            if (maxBackgroundTime < 15) {
                maxBackgroundTimeWithinSession = 15;
                logger.e("Maximum background time within session to low. Default value will be set to 15");
            } else if (maxBackgroundTime > 3600) {
                maxBackgroundTimeWithinSession = 3600;
                logger.e("Maximum background time within session to high. Default value will be set to 3600");
            }

            // An out-of-range background time is corrected and does not make the configuration
            // invalid. Only the API key decides the result.
            return isValid;
        }

        /**
         * Used for the debug dump during init. It reads through the getters, so subclasses that
         * override them are shown with their overridden values.
         */
        String printInformation() {
            return "--------Configuration--------\n"
                    + "OptInAnalyticsDefault : " + getOptInAnalyticsDefault() + "\n"
                    + "Archive Push Messages : " + getArchivePushMessages() + "\n"
                    + "Archive InApp Messages : " + getArchiveInAppMessages() + "\n"
                    + "IsDataWalletEnabled : " + isDataWalletEnabled() + "\n"
                    + "Default Policy File Path : " + getDefaultPolicyFilePath() + "\n"
                    + "ApiKey : " + getApiKey() + "\n"
                    + "Environment Protocol : " + getEnvironmentProtocol() + "\n"
                    + "Environment Domain : " + getEnvironmentDomain() + "\n"
                    + "Environment : " + getEnvironment() + "\n"
                    + "ApiMode : " + getApiMode() + "\n"
                    + "IsVerbose : " + isVerbose() + "\n"
                    + "MaxBackgroundTimeWithinSession : " + getMaxBackgroundTimeWithinSession() + "\n"
                    + "-----------------------------\n";
        }

        /**
         * This hook is empty by default. Subclasses override it to receive console log lines.
         */
        public void onConsoleLog(String s, Severity severity, String[] strings) {

        }

        /**
         * Empty by default. Subclasses override it to react when the DataWallet policy changes.
         */
        public void onDataWalletPolicyChanged() {

        }
    }

    public enum Severity {
        Debug,
        Info,
        Warning,
        Error,
        Bug
    }

    public enum ApiMode {

        /**
         * getName returns the lowercase string, not the enum constant name. For example, PROD
         * gives "prod".
         */
        PROD("prod"),  // NOSONAR
        DEV("dev");  // NOSONAR

        private final String name;

        ApiMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // This re-exports the internal default handler under the public API. Apps subclass it and
    // implement its abstract members.
    public static abstract class DefaultMessageHandler extends com.dorbevex.android.internal.push.DefaultMessageHandler {
    }

    // This is a public alias of the internal MessageHandler, so apps do not need to reference the
    // internal package.
    public interface MessageHandler extends com.dorbevex.android.MessageHandler {
    }

    public enum Gender {
        /**
         * These numbers start at 1, so 0 is not a Gender value. setGender(Integer) accepts raw
         * numbers outside this range without checking them here.
         */
        MALE(1), // NOSONAR
        FEMALE(2),  // NOSONAR
        OTHER(3);  // NOSONAR

        private final int number;

        Gender(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }
}
