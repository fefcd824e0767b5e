/*
 * Holds process-wide SDK state in one enum instance: a context and SharedPreferences supplied once
 * through init, plus lazily cached package info, interface idiom and country code. Most static
 * accessors read or write that preferences object through the private savePreference overloads. So
 * init must run first for calls such as getUserId, getAppLaunchCount or getCountryCode, which use
 * settings without a null check; setCountryCode is the one path that opens the file itself. Device
 * facts come either from Build values fixed at class load or from the context's resources and
 * window manager at call time. It also schedules the repeating send alarm and decides, from a
 * stored delay and last time, whether a request may go out now.
 */
package com.dorbevex.android.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.NotificationsUtils;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Single-element enum, so INSTANCE is created once per class loader and its instance fields serve
 * as shared global state for every static method below.
 */
public enum Configuration {

    INSTANCE;

    private static final String FCM_SENDER_ENABLED = "com.norlenor.fcm.fcm_enabled";
    private static final String IDIOM_PHONE = "phone";
    private static final String IDIOM_TABLET = "tablet";
    private static final String IDIOM_WEARABLE = "wearable";
    private static final String KEY_LAST_DELAY = "com.norlenor.android.delay";
    private static final String KEY_LAST_TIME = "com.norlenor.android.lastime";

    private static final String KEY_LOCAL_DEVICE_ID = "com.norlenor.android.device_id";
    private static final String CUSTOMER_ID = "customer_id";
    private static final String PREFS_NAME = "dorbevex_preferences";

    private static final String SETTING_APP_LAUNCH_COUNT = "app_launch_count";
    private static final String SETTING_CAMPAIGN_ENABLE = "com.norlenor.campaign.enable";
    private static final String SETTING_COUNTRY_CODE = "country_code";
    private static final String SETTING_PUSH_AUTHORIZATION = "push_authorization";

    private static InAppTemplateCampaign currentCampaign;

    /**
     * Written by the instance method setPauseCampaignDisplay and read by the static
     * isCampaignPaused; volatile makes a write on one thread visible to readers on others.
     */
    private static volatile boolean pauseCampaignDisplay;
    private static final Ln logger = new Ln(Campaign.class);

    private static final String sdkPlatform = "Android";
    private static final String sdkVersion = "6.2.0";
    /**
     * Evaluated once when the class loads, so every call returns the same manufacturer-and-model
     * string.
     */
    private static final String deviceType = Build.MANUFACTURER + " " + Build.MODEL;
    private static final String deviceModel = Build.DEVICE;
    private static final String deviceOs = Build.VERSION.RELEASE;
    private Platform platform = Platform.DEFAULT;

    private Context context;
    private SharedPreferences settings;
    /**
     * Set only by init and never reset, so the first successful init decides which context and
     * settings are kept.
     */
    private boolean init = false;
    private PackageInfo packageInfo = null;
    private String dorbeVexId;

    private String countryCode;

    /**
     * Cache for getInterfaceIdiom; null means it has not been computed yet.
     */
    private String interfaceIdiom;
    private final List<ConfigurationChangeListener> listeners = new ArrayList<>();

    public enum Platform {
        DEFAULT,
        CORDOVA
    }

    public static Platform getPlatform() {
        return INSTANCE.platform;
    }

    public static void setPlatform(Platform platform) {
        INSTANCE.platform = platform;
    }

    public static void setCurrentCampaign(InAppTemplateCampaign campaign) {
        currentCampaign = campaign;
    }

    public static InAppTemplateCampaign getCurrentCampaign() {
        return currentCampaign;
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A null settings object is ignored and leaves init false. Otherwise only the first call
     * stores its context and preferences, and later calls with other values have no effect.
     */
    public static void init(Context context, SharedPreferences settings) {
        if (settings == null) {
            logger.d("Settings not initialized");
            return;
        }
        if (!INSTANCE.init) {
            INSTANCE.context = context;
            INSTANCE.settings = settings;
            INSTANCE.init = true;
        }
    }

    /**
     * Opens the private preferences file by a fixed name; in this class it is used only by
     * setCountryCode before init has run.
     */
    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized static void setDorbeVexId(String analyticsId) {
        INSTANCE.dorbeVexId = analyticsId;
    }

    public synchronized static String getDorbeVexId() {
        return INSTANCE.dorbeVexId;
    }

    public static void setPackageInfo(PackageInfo packageInfo) {
        INSTANCE.packageInfo = packageInfo;
    }

    /**
     * Returns false before init, since context stays null until then.
     */
    public static boolean isApplicationInDebug() {
        if (INSTANCE.context == null)
            return false;

        int applicationFlags = INSTANCE.context.getApplicationInfo().flags;
        return (applicationFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * getOffset gives milliseconds, including daylight saving at the current instant, so the
     * division yields seconds. For example, UTC+2 gives 7200000 ms and a result of 7200.
     */
    public static int getTimezoneOffset() {
        Date currentDate = new Date();
        TimeZone timeZone = TimeZone.getDefault();
        int secondOffset = timeZone.getOffset(currentDate.getTime());
        return secondOffset / 1000;
    }

    public static String getTimeZoneName() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }

    /**
     * Reads settings without a null check, so init must have run. Returns null when no id was
     * saved.
     */
    public static String getUserId() {
        return INSTANCE.settings.getString(CUSTOMER_ID, null);
    }

    public static void saveUserId(String userId) {
        INSTANCE.savePreference(CUSTOMER_ID, userId);
    }

    /**
     * The stored flag defaults to true when never written, and the result is true only when both
     * it and the NotificationsUtils check are true.
     */
    public static boolean getPushAuthorization() {
        boolean pushAuthorizationSetting = INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, true);
        boolean isNotificationEnabled = NotificationsUtils.isNotificationEnabled(INSTANCE.context);
        return pushAuthorizationSetting && isNotificationEnabled;
    }

    /**
     * Prefers the saved id. When that is missing or blank and a context exists, it reads
     * ANDROID_ID and persists it, so later calls return the stored copy. Before init it returns
     * null; a null ANDROID_ID removes the key rather than storing it.
     */
    public static String getDeviceId() {
        String deviceId = null;
        if (INSTANCE.settings != null) {
            deviceId = INSTANCE.settings.getString(KEY_LOCAL_DEVICE_ID, null);
            if ((deviceId == null || deviceId.trim().length() == 0) && INSTANCE.context != null) {

                deviceId = Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                INSTANCE.savePreference(KEY_LOCAL_DEVICE_ID, deviceId);
            }
        }
        return deviceId;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getSdkPlatform() {
        return sdkPlatform;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static String getOs() {
        return deviceOs;
    }

    public static String getLang() {
        // on api < 24 we keep the depreciate api since there is no multiple locale
        String locale;
        // Before API 24 the configuration has a single locale; from API 24 on, the first entry of
        // the locale list is used, e.g. "en_US".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = INSTANCE.context.getResources().getConfiguration().locale.toString();
        } else {
            locale = INSTANCE.context.getResources().getConfiguration().getLocales().get(0).toString();
        }
        return locale;
    }

    /**
     * Configuration.mcc is 0 when the mobile country code is undefined, for example on a device
     * without a SIM. getMnc below follows the same rule.
     */
    public static int getMcc() {
        return INSTANCE.context.getResources().getConfiguration().mcc;
    }

    public static int getMnc() {
        return INSTANCE.context.getResources().getConfiguration().mnc;
    }

    /**
     * The |= keeps checking every path instead of stopping at the first hit. Any Throwable, such
     * as a SecurityException from File.exists, makes the method return false.
     */
    public static boolean isJailbroken() {
        try {
            String paths[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
                    "/system/su", "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup",
                    "/system/xbin/mu", "/system/app/Superuser.apk"};

            boolean result = false;

            int length = paths.length;
            for (int i = 0; i < length; ++i) {
                result |= (new File(paths[i])).exists();
            }
            return result;
        } catch (Throwable t) {
            return false;
        }
    }

    public static String getBundleId() {
        return INSTANCE.context.getPackageName();
    }

    public static String getBundleVersionName() {
        PackageInfo packageInfo = INSTANCE.getPackageInfo();
        return packageInfo != null ? packageInfo.versionName : null;
    }

    public static int getBuildNumber() {
        PackageInfo packageInfo = INSTANCE.getPackageInfo();
        return packageInfo != null ? packageInfo.versionCode : -1;
    }

    /**
     * Maps density buckets to labels. Low, medium and high (120, 160, 240 dpi) give "normal", and
     * xhigh to xxxhigh (320, 480, 640) give "hdpi". Any other value, such as 213 or 400, gives
     * "retina", as does a missing window manager.
     */
    public static String getDeviceDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int density = displayMetrics.densityDpi;

            switch (density) {
                case (DisplayMetrics.DENSITY_LOW):
                case (DisplayMetrics.DENSITY_MEDIUM):
                case (DisplayMetrics.DENSITY_HIGH): {
                    return "normal";
                }
                case (DisplayMetrics.DENSITY_XHIGH):
                case (DisplayMetrics.DENSITY_XXHIGH):
                case (DisplayMetrics.DENSITY_XXXHIGH): {
                    return "hdpi";
                }
                default:
                    return "retina";
            }
        } else {
            return "retina";
        }
    }

    /**
     * applyDimension multiplies dp by the display density, then the int cast truncates. For
     * example, 10 dp at density 2.625 is 26.25, which becomes 26. Without a window manager it
     * returns 0.
     */
    public static int fromDp(double dpFloat) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dpFloat, displayMetrics);
        } else {
            return 0;
        }
    }

    /**
     * Divides pixels by density and rounds. For example, 1080 x 2340 px at density 2.625 gives
     * 411.43 and 891.43, so {411, 891}. Without a window manager it returns {0, 0}.
     */
    public static int[] getDeviceDimensionInDp() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int widthPx = displayMetrics.widthPixels;
            int heightPx = displayMetrics.heightPixels;

            float density = displayMetrics.density;

            int widthDp = Math.round(widthPx / density);
            int heightDp = Math.round(heightPx / density);

            return new int[]{widthDp, heightDp};
        } else {
            return new int[]{0, 0};
        }
    }

    /**
     * Computed on first use and cached for the life of the process. There is no lock, but
     * concurrent first calls compute the same value.
     */
    public static String getInterfaceIdiom() {
        if (INSTANCE.interfaceIdiom != null) {
            return INSTANCE.interfaceIdiom;
        }
        INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom();
        return INSTANCE.interfaceIdiom;
    }

    public static int getAppLaunchCount() {
        SharedPreferences settings = INSTANCE.settings;
        return settings.getInt(SETTING_APP_LAUNCH_COUNT, 0);
    }

    /**
     * Reads the stored count (0 when absent) and writes it back plus one, so the first call stores
     * 1.
     */
    public static void incrementAppLaunchCount() {
        INSTANCE.savePreference(SETTING_APP_LAUNCH_COUNT, getAppLaunchCount() + 1);
    }

    /**
     * Synchronized lazy load. If loading fails the field stays null, so the next call tries again.
     */
    private synchronized PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("cannot load version name", e);
            return null;
        }
    }

    /**
     * Estimates the physical diagonal from pixels divided by dpi. For example, 1080/420 ≈ 2.57 in
     * and 1920/420 ≈ 4.57 in give a diagonal of about 5.24 in, below 6. The size test runs before
     * the wearable test, and any exception falls through to "phone".
     */
    private String determineInterfaceIdiom() {
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float widthDpi = displayMetrics.xdpi;
            float heightDpi = displayMetrics.ydpi;
            float widthInches = displayMetrics.widthPixels / widthDpi;
            float heightInches = displayMetrics.heightPixels / heightDpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2)
                    + Math.pow(heightInches, 2));
            if (diagonalInches >= 6) {
                return IDIOM_TABLET;
            } else if (isWearable()) {
                return IDIOM_WEARABLE;
            }
        } catch (Exception e) {
            logger.e("An issue occured when determining idioms", e);
        }
        return IDIOM_PHONE;
    }

    /**
     * A null value removes the key instead of storing it, so getters see their default again.
     */
    private void savePreference(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        PrefsUtils.commitOrApply(editor);
    }

    private void savePreference(String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    private void savePreference(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    private void savePreference(String key, long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        PrefsUtils.commitOrApply(editor);
    }


    private void deletePreference(String key) {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * Unlike its static reader, this is an instance method, so it is called as
     * Configuration.INSTANCE.setPauseCampaignDisplay.
     */
    public void setPauseCampaignDisplay(boolean pause){
        pauseCampaignDisplay = pause;
    }

    public static boolean isCampaignPaused(){
        return pauseCampaignDisplay;
    }

    public static boolean isWearable() {
        try {
            // FEATURE_WATCH exists only from API 20. Older versions, like any exception, yield
            // false.
            if (android.os.Build.VERSION.SDK_INT >= 20) {
                PackageManager packageManager = INSTANCE.context.getPackageManager();
                return packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
            }
        } catch (Exception e) {
            logger.d(e.toString());
        }
        return false;
    }

    /**
     * Wearables never get campaigns. Otherwise the stored flag defaults to true when never written
     * or before init.
     */
    public static boolean isCampaignEnabled() {
        if (isWearable()) {
            return false;
        }
        SharedPreferences settings = INSTANCE.settings;
        if (settings != null) {
            return settings.getBoolean(SETTING_CAMPAIGN_ENABLE, true);
        } else {
            return true;
        }
    }

    /**
     * Stores false. Nothing in this class writes true back to this key.
     */
    public static void disableCampaigns() {
        if (INSTANCE.settings != null) {
            INSTANCE.savePreference(SETTING_CAMPAIGN_ENABLE, false);
        }

    }

    public static void showValidator(boolean displayValidator) {
        if (INSTANCE.settings != null) {
            INSTANCE.savePreference("com.norlenor.key_crash_test", displayValidator);
        }
    }

    /**
     * The stored validator flag counts only in debuggable builds; release builds always get false.
     */
    public static boolean shouldShowValidator(){
        if(! isApplicationInDebug()){
            return false;
        }
        SharedPreferences settings = INSTANCE.settings;
        if (settings != null) {
            return settings.getBoolean("com.norlenor.key_crash_test", false);
        }
        return false;
    }

    /**
     * Saves the delay, then schedules an inexact repeating RTC_WAKEUP broadcast to FaSdkReceiver.
     * It first fires at now + delay + 2000 ms and then roughly every delay + 2000 ms; a delay of
     * 60000 gives about 62000 ms. The fixed request code 0, the same intent and
     * FLAG_UPDATE_CURRENT make a repeat call replace the earlier alarm rather than add one.
     */
    public static void saveRequestDelay(long delay) {
        if (INSTANCE.settings != null) {
            INSTANCE.savePreference(KEY_LAST_DELAY, delay);
            String action = "com.dorbevex.android.send";
            Intent alarmIntent = new Intent(INSTANCE.context, FaSdkReceiver.class);
            alarmIntent.setAction(action);
            AlarmManager alarmManager = (AlarmManager) INSTANCE.context.getSystemService(Context.ALARM_SERVICE);
            // extra margin added to the delay before the next send
            long tempo = 2000;
            PendingIntent pintent = PendingIntent.getBroadcast(INSTANCE.context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            long timestamp = TimeUtils.getCurrentTimeMillis() + delay + tempo;
            if (alarmManager != null) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, timestamp, delay + tempo, pintent);
            }
        }
    }

    public static void saveLastTimeDelay(long time) {
        if (INSTANCE.settings != null) {
            INSTANCE.savePreference(KEY_LAST_TIME, time);
        }
    }

    /**
     * No stored delay means a request may go now. A delay without a last time records now and
     * waits. Otherwise it returns true only when |now − last| exceeds the delay: with a delay of
     * 60000 and last at 1000000, now 1050000 gives false and now 1070000 gives true. Math.abs
     * counts a clock moved backwards as elapsed time. On true nothing is written, so
     * saveLastTimeDelay must record the send.
     */
    public static boolean shouldRequest() {
        if (INSTANCE.settings == null) {
            return false;
        }
        // there is no delay setup from the last response
        long delay = INSTANCE.settings.getLong(KEY_LAST_DELAY, 0);
        if (delay == 0L) {
            return true;
        }

        long lastTime = INSTANCE.settings.getLong(KEY_LAST_TIME, 0);
        // there is a delay setup but no last time
        if (lastTime == 0L) {
            saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
            return false;
        }
        long diff = Math.abs(TimeUtils.getCurrentTimeMillis() - lastTime);
        // delay has not expired yet
        if (diff <= delay) {
            return false;
        }
        // the delay has expired so we can request
        return true;
    }

    /**
     * Callback shape for changes to whether location logs may be collected.
     */
    public interface ConfigurationChangeListener {
        void onCanCollectLocationLogsChanged(boolean canSend);
    }

    //return true if the value has changed else false
    public boolean setCountryCode(Context context, String country) {
        // Before init it opens the preferences itself but leaves init false, so a later init still
        // installs its own context and settings.
        if (!INSTANCE.init) {
            INSTANCE.settings = getSettings(context);
        }
        String currentCountry = getCountryCode();
        // Counts as a change when going from null to a value, or when the stored value differs,
        // including a new null. For example, "FR" stored and "FR" passed returns false; passing
        // null over "FR" clears the stored key.
        if (((currentCountry == null) && (country != null))
                || ((currentCountry != null) && !currentCountry.equals(country))) {
            INSTANCE.countryCode = country;
            INSTANCE.savePreference(SETTING_COUNTRY_CODE, country);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Once a non-null code is read it stays cached. While the field is null, each call reads the
     * preferences again.
     */
    public static String getCountryCode() {
        if (INSTANCE.countryCode == null) {
            INSTANCE.countryCode = INSTANCE.settings.getString(SETTING_COUNTRY_CODE, null);
        }
        return INSTANCE.countryCode;
    }

    /**
     * Defaults to true when the key was never written or before init; nothing in this class writes
     * this key.
     */
    public static boolean isFcmRegistrationEnabled() {
        SharedPreferences settings = INSTANCE.settings;
        if (settings != null) {
            return settings.getBoolean(FCM_SENDER_ENABLED, true);
        }
        return true;
    }

    /**
     * These three getters expose the package-private constants of DorbeVexSettings unchanged.
     */
    public static String getInAppAPIVersion() {
        return DorbeVexSettings.IN_APP_API_VERSION;
    }

    public static int getRequestRetryCount() {
        return DorbeVexSettings.REQUEST_RETRY_VALUE;
    }

    public static int getRequestTimeout() {
        return DorbeVexSettings.REQUEST_TIMEOUT;
    }

}
