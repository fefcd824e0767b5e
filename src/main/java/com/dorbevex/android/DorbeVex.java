package com.dorbevex.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Map;

/**
 * DorbeVex class.<br>
 * <p>
 * To track views, you can do as much as you want of {@link #logEvent(String)} (String name,String value) and {@link #logEvent(String name, Map params)} (String name, Map<String,String>) calls.<br>
 * </p>
 *
 * @deprecated Use {@link NorleNor} instead.
 */
@Deprecated
public class DorbeVex {

    /**
     * These values match those in FaConstants. The receiver reads the FaConstants keys, so a
     * change here must also be made there.
     */
    public static final String EXTRA_FA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";

    /**
     * This extra can be used to retrieve the custom parameters bundled with an In-app campaign
     * intent.
     */
    public static final String EXTRA_FA_CUSTOM_PARAMS = "EXTRA_FA_CUSTOM_PARAMS";
    /**
     * This extra can be used to retrieve the section param bundled with an In-app campaign intent.
     */
    public static final String EXTRA_FA_SECTION = "EXTRA_FA_SECTION";
    /**
     * This extra can be used to retrieve the url param bundled with an In-app campaign intent.
     */
    public static final String EXTRA_FA_URL = "EXTRA_FA_URL";
    /**
     * This extra can be used to retrieve the title param bundled with an In-app campaign intent.
     */
    public static final String EXTRA_FA_TITLE = "EXTRA_FA_TITLE";

    public static final String TAG_IN_APP = "IN_APP_CAMPAIGN";
    private static final Ln logger = new Ln(DorbeVex.class);

    private static Hub hub;

    /**
     * volatile, so a successful init on one thread is seen by isInitialized on any other.
     */
    private static volatile boolean initDone = false;

    /**
     * Init DorbeVex
     *
     * @param context Your Application Context
     * @deprecated
     */
    public static void init(final Context context) {
        initSdk(context, null);
    }

    /**
     * Init DorbeVex
     *
     * @param context Your Application Context
     * @param faid    Your FAID (not used)
     * @return True if init was successful, false otherwise.
     * @deprecated
     */
    public static boolean init(final Context context, final String faid) {
        return initSdk(context, faid);
    }

    /**
     * Initializes the DorbeVex Android SDK.
     *
     * @param context The application context.
     * @param faid    A String for the Fa-id.
     *
     * @return {@code true} if the initialization was successfully done, false otherwise.
     */
   private static boolean initSdk(final Context context, final String faid) {

        // componentInit below returns false while NorleNorInternal has no hub. In that case hub
        // stays unset and initDone stays false.
        NorleNor.init(context);

        // Keep the internal hub once NorleNor is initialized.
        initDone = NorleNorInternal.componentInit(new FaInternalComponent() {
            @Override
            public void init(Hub norleNorInternalHub) {
                // componentInit calls this synchronously, before initDone is assigned. So hub is
                // always set whenever initDone reads true.
                hub = norleNorInternalHub;
            }
        });

        // faid plays no part in the result; init(Context) discards this value.
        return initDone;
    }

    /**
     * Init DorbeVex only if necessary.<br>
     * <p>
     * If it has already been initialized, this method does nothing.<br>
     * See {@link #init(Context)}
     * </p>
     *
     * @param context Your Application Context
     * @deprecated
     */
    public static void initIfNecessary(final Context context) {

        // Two threads can both pass this check, and each then calls NorleNor.init.
        if(initDone) {

            return;
        }

        init(context);
    }

    /**
     * @return Device id used by DorbeVex, available after initialization.<br>
     * <b>null if called before initialization.</b>
     * @deprecated
     */
    public static String getDeviceId() {

        if (!isInitialized()) {

            return null;
        }

        return Configuration.getDeviceId();
    }

    /**
     * Define the log verbosity level. At verbosity level <b>TRUE</b> every information is printed in log. Otherwise errors and warnings messages
     * are printed.
     *
     * @param verbose verbosity.
     * @deprecated
     */
    public static void setVerbose(final boolean verbose) {
        Ln.setVerbose(verbose);
    }

    /**
     * Logs a tap with a simple name.
     *
     * @param name The name of the tap.
     * @return True if the tap will be successfully logged. False otherwise.
     * @deprecated
     */
    public static boolean logEvent(final String name) {

        if (!isInitialized()) {

            return false;
        }

        // Before init this returns false without logging. After init it returns the log manager's
        // result.
        return hub.getLogManager().log(Log.Type.CUSTOM, name);
    }

    /**
     * Logs a CUSTOM action with a unique value.
     *
     * @param name  The name of the value.
     * @param value The value associated with the name.
     * @return True if the name and value will be successfully logged. False otherwise.
     * @deprecated
     */
    public static boolean logEvent(final String name, final String value) {

        if (!isInitialized()) {

            return false;
        }

        return DorbeVex.hub.getLogManager().log(Log.Type.CUSTOM, name, value);
    }

    /**
     * Logs a tap with a name and an object containing multiple values.
     *
     * @param name   The CUSTOM log name.
     * @param values A map to store the information.
     * @return True if the name and object will be successfully logged. False otherwise.
     * @deprecated
     */
    public static boolean logEvent(final String name, final Map<String, ?> values) {

        if (!isInitialized()) {

            return false;
        }

        return hub.getLogManager().log(Log.Type.CUSTOM, name, values);
    }

    /**
     * Logs an error with a simple name.
     *
     * @param name The name of the error.
     * @return True if the error will be successfully logged. False otherwise.
     * @deprecated
     */
    public static boolean logError(final String name) {

        if (!isInitialized()) {

            return false;
        }

        return hub.getLogManager().log(Log.Type.ERROR, name);
    }

    /**
     * Logs a unique error value.
     *
     * @param name  The name of the error.
     * @param value The value associated with the error.
     * @return True if the error will be successfully logged. False otherwise.
     * @deprecated
     */
    public static boolean logError(final String name, final String value) {

        if (!isInitialized()) {

            return false;
        }

        return hub.getLogManager().log(Log.Type.ERROR, name, value);
    }

    /**
     * Logs an error with multiple values.
     *
     * @param name   The name of the error.
     * @param values A map to store the information.
     * @return True if the name and object will be successfully logged. False otherwise.
     * @deprecated
     */
    public static boolean logError(final String name, final Map<String, ?> values) {

        if (!isInitialized()) {

            return false;
        }

        return hub.getLogManager().log(Log.Type.ERROR, name, values);
    }

    /**
     * @return current push authorization state of the app
     * @deprecated
     */
    public static boolean getPushAuthorization() {
        // Not guarded by isInitialized; it reads Configuration directly.
        return Configuration.getPushAuthorization();
    }

    /**
     * @return Current user identifier, available after initialization.<br>
     * <b>null if called before initialization.</b>
     * @deprecated
     */
    public static String getCurrentIdentifier() {

        if (!isInitialized()) {

            return null;
        }

        return getAttributeManager().getUserId();
    }

    /**
     * Set current user identifier.
     * <p>
     * <b>Call AFTER initialization</b> {@link #init(Context context)}
     * </p>
     *
     * @param currentIdentifier user Id
     * @deprecated
     */
    public static void setCurrentIdentifier(final String currentIdentifier) {

        if (!isInitialized()) {

            return;
        }

        getAttributeManager().setUserId(currentIdentifier);
    }

    /**
     * Forget current user
     * <p>
     * <b>Call AFTER initialization</b> {@link #init(Context context)}
     * </p>
     *
     * @deprecated
     */
    public static void unsetCurrentIdentifier() {
        if (!isInitialized()) {
            return;
        }
        getAttributeManager().unsetUserId();
    }

    /**
     * Check if DorbeVex is initialized.<br>
     * Called in most public methods.
     *
     * @return True if successfully initialized. False otherwise.
     * @deprecated
     */
    public static boolean isInitialized() {

        // Every guarded public method calls this, so each call made before init logs an error.
        if (!initDone) {
            logger.e("DorbeVex has not been initialized !");
        }

        return initDone;
    }

    /**
     * Sets the message handler for Push and In-app campaign messages.
     *
     * @param delegate Instance of {@link MessageHandler} used to receive the handler callback.
     */
    public static void setMessageHandler(MessageHandler delegate) {

        if (!isInitialized()) {

            return;
        }

        DorbeVex.hub.setMessageHandler(delegate);
    }

    // - Private methods - //

    /**
     * @param context Your Application Context
     * @return the faid from the manifest meta-data or the faid string resource, null if neither is found
     */
    private static String loadFaid(Context context) {

        try {

            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String faid = ai.metaData.getString("FAID");

            if (faid != null && faid.trim().length() > 0) {

                return faid.trim();
            }

        } catch (Exception e) {

            // Do nothing
        }

        try {

            final int fa_app_id_res = context.getResources().getIdentifier("faid", "string", context.getPackageName());
            final String faid = context.getString(fa_app_id_res);

            if (faid.trim().length() > 0) {

                return faid;
            }

        } catch (Exception ignored) {

            // Do nothing
        }

        // Return null because neither the faid metadata nor the faid string were found.
        return null;
    }


    /**
     * @return the manager used to store and retrieve attributes
     * @deprecated
     */
    public static AttributeManager getAttributeManager() {

        // Throws NullPointerException before a successful init, since only initSdk sets hub. The
        // same holds for the pause, resume, badge and context accessors below.
        return hub.getAttributeManager();
    }

    /**
     * Pauses the display of In-app campaigns.
     *
     * @see #resumeCampaignDisplay()
     */
    public static void pauseCampaignDisplay() {

        hub.setPauseCampaignDisplay(true);
    }

    /**
     * Resumes the display of In-app campaigns.
     *
     * @see #pauseCampaignDisplay()
     */
    public static void resumeCampaignDisplay() {

        hub.setPauseCampaignDisplay(false);
    }

    /**
     * @hide YOU SHOULD NOT USE THIS METHOD. THIS FUNCTION CAN BE CHANGED AT ANY TIME.
     */
    public static void launchFaWebView(Context context, String url) {

        // Runs NorleNor.init on every call, whatever initDone says, and before the url check.
        DorbeVex.init(context);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            Intent i = new Intent(context, FaWebViewActivity.class);
            i.putExtra(DorbeVex.EXTRA_FA_URL, url);
            // Required when context is not an Activity, such as the application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {

            // Thrown when FaWebViewActivity is not declared in the manifest.
            logger.d("Please add FAWebViewActivity in your manifest");
        }

    }

    /**
     * @return the manager used to store and retrieve badges
     * @hide
     * @deprecated
     */
    public static BadgeManager getBadgeManager() {

        return hub.getBadgeManager();
    }

    /**
     * @return the app context
     * @hide
     */
    public static Context getContext() {

        return hub.getContext();
    }
}
