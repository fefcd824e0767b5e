/*
 * Checks an app's integration of the SDK and reports the result, either as error and warning lines
 * in the log or as an HTML dialog with a crash-test button. The checks read the app's own manifest
 * through PackageManager and compare the declared service, receiver and activity class names
 * against the SDK's class names. The API key is read through NorleNorInternal.componentInit.
 * getErrorMessage and getWarningMessage each return only the first problem they find, while
 * createValidatorMessage runs every check and marks each line. Tune detection uses reflection, so
 * a missing Tune SDK shows up as a caught exception rather than a link error.
 */
package com.dorbevex.android.internal.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.NetworkStateService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;

@SuppressWarnings("unused")
public class InstallationChecker {
  public static final String KEY_SHOW_VALIDATOR = "com.norlenor.key_crash_test";
  /**
   * Used as the message of the RuntimeException that the dialog's Test Crash button throws.
   */
  public static final String KEY_CRASH_NAME = "com.norlenor.crash_test";

  /**
   * Shared by every static method here; its debug output appears only when Ln is both enabled and
   * verbose.
   */
  private static final Ln logger = new Ln(InstallationChecker.class);

  /* Signatures to compare with the list of declared activities and services */
  private static final String SIGNATURE_CAMPAIGN_FOREGROUND_SERVICE = CampaignService.Foreground.class.getName();
  /**
   * Each signature is compared with ServiceInfo.name, which holds the fully qualified class name
   * as the manifest resolves it.
   */
  private static final String SIGNATURE_CAMPAIGN_BACKGROUND_SERVICE = CampaignService.Background.class.getName();
  private static final String SIGNATURE_REQUEST_FOREGROUND_SERVICE = RequestService.Foreground.class.getName();
  private static final String SIGNATURE_REQUEST_BACKGROUND_SERVICE = RequestService.Background.class.getName();
  private static final String SIGNATURE_STORAGE_BACKGROUND_SERVICE = StorageService.class.getName();
  /**
   * Below Lollipop this signature is empty: the network state service is not required there, and
   * hasDeclaredSDKServices counts it as declared.
   */
  private static final String SIGNATURE_NETWORK_STATE_SERVICE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? NetworkStateService.class.getName() : "";
  /**
   * Only this receiver class name is looked for; the intent-filter actions shown in
   * getErrorMessage's snippet are never checked.
   */
  private static final String SIGNATURE_FASDK_RECEIVER = FaSdkReceiver.class.getName();
  /**
   * All six activity signatures from here down must be found for hasDeclaredSDKActivities to
   * return true.
   */
  private static final String SIGNATURE_IN_APP_TEMPLATE_ACTIVITY = InAppTemplateActivity.class.getName();
  private static final String SIGNATURE_IN_APP_URL_ACTIVITY = InAppUrlActivity.class.getName();
  private static final String SIGNATURE_FA_WEB_VIEW_ACTIVITY = FaWebViewActivity.class.getName();
  private static final String SIGNATURE_DIALOG_ACTIVITY = DialogActivity.class.getName();
  private static final String SIGNATURE_DEVICE_ID_ACTIVITY = DeviceIdActivity.class.getName();
  private static final String SIGNATURE_FA_SDK_VALIDATOR_ACTIVITY = FaSDKValidatorActivity.class.getName();

  /**
   * Utility class must not be instantiated.
   */
  private InstallationChecker() {
  }

  /**
   * Runs every check, unlike getErrorMessage, and builds an HTML report with one marked line per
   * check, grouped under bold headings and ending with the device id. The manifest checks all use
   * the application context, so the activity is only a way to reach it.
   */
  private static Spanned createValidatorMessage(Activity activity) {
    StringBuilder message = new StringBuilder();
    Context appContext = activity.getApplicationContext();
    String faid = loadFaid();
    boolean faidPresent = (faid != null);
    boolean hasCoarseLocation = PermissionsUtils.hasCoarseLocationPermission(appContext);
    boolean hasFineLocation = PermissionsUtils.hasFineLocationPermission(appContext);
    boolean servicesOk = hasDeclaredSDKServices(appContext);
    boolean receiversOk = hasDeclaredSDKReceivers(appContext);
    boolean activitiesOk = hasDeclaredSDKActivities(appContext);
    // hasTuneSDK4 runs only when the Tune 3 check fails; each probe that fails because a Tune
    // class is absent prints a stack trace.
    boolean tuneDetected = hasTuneSDK3() || hasTuneSDK4();

    message.append("<b>Configuration</b>").append("<br/>");
    message.append(faidPresent ? "✅" : "❎").append(" FAID is defined").append("<br/>");
    message.append("<br/>");

    message.append("<b>Manifest</b>").append("<br/>");
    message.append(hasCoarseLocation ? "✅" : "❎").append(" Coarse location permission").append("<br/>");
    // A missing fine location permission gets the warning mark rather than the failure mark, since
    // the text ties it only to geofencing.
    message.append(hasFineLocation ? "✅" : "❕").append(" Fine location permission");
    if (!hasFineLocation) {
      message.append(" (geofencing features won't work)");
    }
    message.append("<br/>");
    message.append(servicesOk ? "✅" : "❎").append(" SDK services are all declared").append("<br/>");
    message.append(receiversOk ? "✅" : "❎").append(" SDK receivers are all declared").append("<br/>");
    message.append(activitiesOk ? "✅" : "❎").append(" SDK activities are all declared").append("<br/>");
    message.append("<br/>");

    message.append("<b>Tune SDK </b>").append("<br/>");
    if (tuneDetected) {
      message.append("✅").append("  Tune SDK correctly set up");
    } else {
      message.append("❕").append(" Tune SDK absent or not correctly set up (optional)");
    }
    message.append("<br/>");
    message.append("<br/>");

    // The value comes straight from Configuration.shouldShowValidator through isCrashedByTest.
    boolean crashedByTest = isCrashedByTest();
    message.append("<br/>");
    message.append("<b>Crash Test </b>").append("<br/>");
    if (crashedByTest) {
      message.append("✅").append(" Crash detected");
    } else {
      message.append("❕").append("No crash detected");
    }
    message.append("<br/>");
    message.append("<br/>");

    message.append("<b>Fa Device ID</b>").append("<br/>");
    message.append(NorleNor.getDeviceId());

    // Trick to remove deprecation in Nougat and more. 24 is for Nougat
    if (Build.VERSION.SDK_INT < 24) {
      return Html.fromHtml(message.toString());
    } else {
      // Flag 0 equals Html.FROM_HTML_MODE_LEGACY, the same parsing as the older one-argument call.
      return Html.fromHtml(message.toString(), 0);
    }
  }

  /**
   * True only when all six SDK services are declared (five below Lollipop). A missing services
   * array or an unknown package gives false.
   */
  private static boolean hasDeclaredSDKServices(Context context) {
    boolean backgroundCampaignServiceShown = false;
    boolean foregroundCampaignServiceShown = false;
    boolean backgroundRequestServiceShown = false;
    boolean foregroundRequestServiceShown = false;
    boolean backgroundStorageServiceShown = false;
    boolean backgroundNetworkStateServiceShown = SIGNATURE_NETWORK_STATE_SERVICE.isEmpty();

    try {
      // Without the GET_SERVICES flag the services array is not filled in, which would read as no
      // services declared.
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
      ServiceInfo[] activities = packageInfo.services;
      // No services declared at all
      if (activities == null) {
        // An app with no service tags at all fails here, even below Lollipop where the
        // network-state flag starts out true.
        return false;
      }

      // Each name is tested against the six signatures; a repeated name sets the same flag again,
      // and unrelated services are ignored.
      for (ServiceInfo serviceInfo : activities) {
        if (serviceInfo.name.equals(SIGNATURE_CAMPAIGN_BACKGROUND_SERVICE)) {
          backgroundCampaignServiceShown = true;
        } else if (serviceInfo.name.equals(SIGNATURE_CAMPAIGN_FOREGROUND_SERVICE)) {
          foregroundCampaignServiceShown = true;
        } else if (serviceInfo.name.equals(SIGNATURE_REQUEST_BACKGROUND_SERVICE)) {
          backgroundRequestServiceShown = true;
        } else if (serviceInfo.name.equals(SIGNATURE_REQUEST_FOREGROUND_SERVICE)) {
          foregroundRequestServiceShown = true;
        } else if (serviceInfo.name.equals(SIGNATURE_STORAGE_BACKGROUND_SERVICE)) {
          backgroundStorageServiceShown = true;
        } else if (serviceInfo.name.equals(SIGNATURE_NETWORK_STATE_SERVICE)) {
          backgroundNetworkStateServiceShown = true;
        }
        // Every declared service is logged at debug level, whether or not it matched.
        logger.d("SERVICE: " + serviceInfo.name);
      }
    } catch (PackageManager.NameNotFoundException ignored) {
      // Package not found
    }
    // If the package lookup throws, the five non-network flags stay false, so the result is false.
    return foregroundCampaignServiceShown && backgroundCampaignServiceShown
        && foregroundRequestServiceShown && backgroundRequestServiceShown
        && backgroundStorageServiceShown && backgroundNetworkStateServiceShown;
  }

  /**
   * Tune 3 counts as set up when its user id equals the NorleNor user id, ignoring case.
   * Any reflection failure, a missing class for instance, is printed and gives false.
   */
  private static boolean hasTuneSDK3() {
    String tunedUserId;
    try {
      Class<?> tuneClass = Class.forName("com.mobileapptracker.MobileAppTracker");
      // getInstance is static, so invoke is given a null receiver.
      Object instance = tuneClass.getDeclaredMethod("getInstance").invoke(null);
      // A null user id from Tune makes toString throw, and the catch below turns that into false.
      tunedUserId = tuneClass.getMethod("getUserId").invoke(instance).toString();
      String faUserId = NorleNor.getUserId();
      // With no NorleNor user id there is nothing to compare, so the check fails.
      if (faUserId == null) {
        return false;
      }
      return faUserId.equalsIgnoreCase(tunedUserId);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Tune 4 counts as set up when the NorleNor user id matches either the Tune user id or
   * the Tune Android id, ignoring case.
   */
  private static boolean hasTuneSDK4() {
    String tunedUserId;
    try {
      Class<?> tuneClass = Class.forName("com.tune.Tune");
      Object instance = tuneClass.getDeclaredMethod("getInstance").invoke(null);
      tunedUserId = tuneClass.getMethod("getUserId").invoke(instance).toString();
      String faUserId = NorleNor.getUserId();
      if (faUserId == null) {
        return false;
      }
      if (faUserId.equalsIgnoreCase(tunedUserId)) {
        return true;
      } else {
        // Reached only when the two user ids differ. The Tune Android id is the fallback match: a
        // NorleNor user id equal to Tune's Android id counts as set up even when Tune's user id is
        // something else.
        String androidId = tuneClass.getMethod("getAndroidId").invoke(instance).toString();
        return faUserId.equalsIgnoreCase(androidId);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * True as soon as one declared receiver carries the SDK receiver's class name. A missing
   * receivers array or an unknown package gives false.
   */
  private static boolean hasDeclaredSDKReceivers(Context context) {
    try {
      // GET_RECEIVERS is required for packageInfo.receivers to be filled in.
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
      ActivityInfo[] activities = packageInfo.receivers;
      // No receivers declared at all
      if (activities == null) {
        return false;
      }
      for (ActivityInfo activityInfo : activities) {
        if (activityInfo.name.equals(SIGNATURE_FASDK_RECEIVER)) {
          return true;
        }
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return false;
  }

  /**
   * Same pattern as hasDeclaredSDKServices, applied to six activity classes that must all be
   * declared. Only names are compared; themes, configChanges and intent filters are not checked.
   */
  private static boolean hasDeclaredSDKActivities(Context context) {
    boolean inAppActivityShown = false;
    boolean inAppUrlActivityShown = false;
    boolean followWebViewActivityShown = false;
    boolean dialogActivityShown = false;
    boolean deviceIdActivityShown = false;
    boolean faSDKValidatorActivityShown = false;

    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      ActivityInfo[] activities = packageInfo.activities;
      // No activities declared at all
      if (activities == null) {
        return false;
      }

      for (ActivityInfo activityInfo : activities) {
        String activityName = activityInfo.name;
        if (activityName.equals(SIGNATURE_IN_APP_TEMPLATE_ACTIVITY)) {
          inAppActivityShown = true;
        } else if (activityName.equals(SIGNATURE_IN_APP_URL_ACTIVITY)) {
          inAppUrlActivityShown = true;
        } else if (activityName.equals(SIGNATURE_FA_WEB_VIEW_ACTIVITY)) {
          followWebViewActivityShown = true;
        } else if (activityName.equals(SIGNATURE_DIALOG_ACTIVITY)) {
          dialogActivityShown = true;
        } else if (activityName.equals(SIGNATURE_DEVICE_ID_ACTIVITY)) {
          deviceIdActivityShown = true;
        } else if (activityName.equals(SIGNATURE_FA_SDK_VALIDATOR_ACTIVITY)) {
          faSDKValidatorActivityShown = true;
        }
      }
    } catch (PackageManager.NameNotFoundException ignored) {
      // Package not found
    }
    // A failed package lookup leaves every flag false, so the result is false.
    return inAppActivityShown && inAppUrlActivityShown && followWebViewActivityShown
        && dialogActivityShown && deviceIdActivityShown && faSDKValidatorActivityShown;
  }

  /**
   * Returns a message for the first failed check, in a fixed order: FAID, then services, receivers
   * and activities. It returns null when all pass. Later checks do not run once one fails, so
   * fixing one problem can reveal the next. Each message carries a manifest snippet built with
   * getName, the same names the checks compare against.
   */
  private static String getErrorMessage(Context context) {
    boolean faidPresent = (loadFaid() != null);

    if (!faidPresent) {
      return "FAID is not correctly define in a string. Please check documentation";
    } else if (!hasDeclaredSDKServices(context)) {
      String xmlSnippet = "<service android:name=\"" + getClassName(StorageService.class) + "\"/>\n" +
          "        <service android:name=\"" + getClassName(CampaignService.Foreground.class) + "\"/>\n" +
          "        <service android:name=\"" + getClassName(CampaignService.Background.class) + "\"/>\n" +
          "        <service android:name=\"" + getClassName(RequestService.Foreground.class) + "\"/>\n" +
          "        <service android:name=\"" + getClassName(RequestService.Background.class) + "\"/>\n";
      // Matches the empty network-state signature below Lollipop, where that service is neither
      // required nor listed in the snippet.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        xmlSnippet += "        <service android:name=\"" + getClassName(NetworkStateService.class) + "\"/>\n";
      }
      return "Those services \n " + xmlSnippet + "  are required by fa-sdk.";
    } else if (!hasDeclaredSDKReceivers(context)) {
      String xmlSnippet = "<receiver android:name=\"" + getClassName(FaSdkReceiver.class) + "\">\n" +
          "            <intent-filter>\n" +
          "                <action android:name=\"android.net.conn.CONNECTIVITY_CHANGE\" />\n" +
          "                <action android:name=\"android.intent.action.REBOOT\"/>\n" +
          "                <action android:name=\"android.intent.action.BOOT_COMPLETED\" />\n" +
          "            </intent-filter>\n" +
          "        </receiver>";
      return "This receiver \n " + xmlSnippet + "  and these actions are required by fa-sdk.";
    } else if (!hasDeclaredSDKActivities(context)) {
      // The ${applicationId} text is literal in this Java string and is left for the build's
      // manifest placeholder substitution.
      String xmlSnippet = "  <!-- FOLLOW SDK ACTIVITIES -->\n" +
          "        <activity\n" +
          "                android:name=\"" + getClassName(InAppTemplateActivity.class) + "\"\n" +
          "                android:theme=\"@android:style/Theme.Translucent.NoTitleBar.Fullscreen\"\n" +
          "                android:configChanges=\"keyboardHidden|orientation\"\n" +
          "                />" +
          "        <activity\n" +
          "                android:name=\"" + getClassName(InAppUrlActivity.class) + "\"\n" +
          "                android:configChanges=\"keyboardHidden|orientation\"/>\n" +
          "        <activity\n" +
          "                android:name=\"" + getClassName(FaWebViewActivity.class) + "\"\n" +
          "                android:configChanges=\"keyboardHidden|orientation\"\n" +
          "                />\n" +
          "        <activity\n" +
          "                android:name=\"" + getClassName(DialogActivity.class) + "\"\n" +
          "                android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n" +
          "                android:configChanges=\"keyboardHidden|orientation\"/>\n" +
          "        <activity android:name=\"" + getClassName(DeviceIdActivity.class) + "\">\n" +
          "            <intent-filter>\n" +
          "                <action android:name=\"android.intent.action.VIEW\" />\n" +
          "                <category android:name=\"android.intent.category.DEFAULT\" />\n" +
          "                <category android:name=\"android.intent.category.BROWSABLE\" />\n" +
          "                <data\n" +
          "                        android:host=\"norlenor.com\"\n" +
          "                        android:path=\"/deviceId\"\n" +
          "                        android:scheme=\"${applicationId}\" />\n" +
          "            </intent-filter>\n" +
          "        </activity>\n" +
          "        <activity android:name=\"" + getClassName(FaSDKValidatorActivity.class) + "\">\n" +
          "            <intent-filter>\n" +
          "                <action android:name=\"android.intent.action.VIEW\" />\n" +
          "                <category android:name=\"android.intent.category.DEFAULT\" />\n" +
          "                <category android:name=\"android.intent.category.BROWSABLE\" />\n" +
          "                <data\n" +
          "                        android:host=\"norlenor.com\"\n" +
          "                        android:path=\"/validator\"\n" +
          "                        android:scheme=\"${applicationId}\" />\n" +
          "            </intent-filter>\n" +
          "        </activity>";

      return "These activities \n " + xmlSnippet + "  are required by fa-sdk.";
    } else {
      return null;
    }
  }

  /**
   * Returns the binary name, for example CampaignService$Foreground for a nested class, which is
   * the same form the signature fields hold.
   */
  private static String getClassName(Class clazz) {
    return clazz.getName();
  }

  /**
   * Reads the configured API key through the SDK's component hook. The one-element array lets the
   * anonymous callback pass the value out, because it can only capture effectively final locals.
   * The result is null when componentInit returns false or when the callback received a null hub.
   */
  private static String loadFaid() {
    final String[] faId = new String[1];
    boolean isLoadingCompleted = NorleNorInternal.componentInit(new FaInternalComponent() {
      @Override
      public void init(Hub hub) {
        // With no hub there is no configuration to read, so faId[0] stays null.
        if (hub == null) {
          return;
        }
        faId[0] = hub.getNorleNorConfiguration().getApiKey();
      }
    });
    return isLoadingCompleted ? faId[0] : null;
  }

  /**
   * Returns only one warning. A missing coarse permission is reported first and hides a missing
   * fine permission, and the result is null when both are granted.
   */
  private static String getWarningMessage(Context context) {
    if (!PermissionsUtils.hasCoarseLocationPermission(context)) {
      return "Geolocation permission " + Manifest.permission.ACCESS_COARSE_LOCATION + " is not set (optional). In order to activate it, add " +
          "<uses-permission android:name=\"" + Manifest.permission.ACCESS_COARSE_LOCATION + "\"/>" + "in your manifest.";
    } else if (!PermissionsUtils.hasFineLocationPermission(context)) {
      return "Geofencing permission " + Manifest.permission.ACCESS_FINE_LOCATION + " is not set (optional). In order to activate it, add  " +
          "<uses-permission android:name=\"" + Manifest.permission.ACCESS_FINE_LOCATION + "\"/>" + "in your manifest.";
    } else {
      return null;
    }
  }

  /**
   * The error and warning checks are independent, so both can be logged. Each goes through Ln and
   * is dropped while Ln is disabled.
   */
  public static void showSDKConfigurationInLog(Context context) {
    String errorMessage = getErrorMessage(context);
    if (errorMessage != null) {
      logger.e(errorMessage);
    }
    String warningMessage = getWarningMessage(context);
    if (warningMessage != null) {
      logger.w(warningMessage);
    }
  }

  /**
   * Builds the report with package-manager queries on the calling thread before showing it. The
   * positive button throws from its click handler, and the negative one restarts the app from its
   * launch activity.
   */
  public static void displaySDKConfigurationCheckingInDialog(final Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("FA SDK Integration Check");
    builder.setMessage(createValidatorMessage(activity));
    builder.setPositiveButton("Test Crash", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Nothing here catches this, so it propagates out of the click callback as an uncaught
        // exception.
        throw new RuntimeException(KEY_CRASH_NAME);
      }
    });
    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity
            .getPackageName());
        // getLaunchIntentForPackage returns null when the app has no launcher activity, and then
        // the click only dismisses the dialog.
        if (LaunchIntent != null) {
          LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // NEW_TASK with CLEAR_TASK finishes every activity in the existing task, this one
          // included, before the launch activity starts fresh.
          LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          activity.startActivity(LaunchIntent);
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Only forwards the flag to Configuration.showValidator.
   */
  public static void showValidatorAtStart(boolean showValidator) {
    Configuration.showValidator(showValidator);
  }

  /**
   * NEW_TASK lets a non-activity context, such as the application context, start the activity. Any
   * failure, such as an ActivityNotFoundException for an undeclared validator, is swallowed.
   */
  public static void displayValidator(Context context) {
    try {
      Intent intent = new Intent(context, FaSDKValidatorActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns Configuration.shouldShowValidator, which the dialog's crash-test line reports as
   * whether a test crash was detected.
   */
  public static boolean isCrashedByTest() {
    return Configuration.shouldShowValidator();
  }
}
