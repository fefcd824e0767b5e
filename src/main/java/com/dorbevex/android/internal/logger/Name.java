/*
 * Log names attached to each recorded Log: LogManager passes them to Log.create, and its opt-in
 * check compares against AUTO_USER_OPTED_OUT. The public names are open to callers outside the
 * logger package, while the package-private ones are those LogManager emits itself for foreground,
 * background, user change, opt-out and location.
 */
package com.dorbevex.android.internal.logger;

public class Name {
  public static final String AUTO_UNLESS_CONDITION_REACHED = "FALogNameUnlessConditionsReached";
  public static final String AUTO_NAME_CAMPAIGN_ACTION = "FALogNameCampaignAction";
  public static final String AUTO_CAMPAIGN_DISPLAYED = "FALogNameInAppDisplayed";
  public static final String AUTO_CAMPAIGN_DISMISSED = "FALogNameInAppDismissed";
  public static final String AUTO_OPEN_FROM_NOTIFICATION = "FALogNameApplicationOpenedFromPushMessage";
  /**
   * Package-private pair logged by setSessionForeground on each real transition.
   */
  static final String AUTO_ENTER_FOREGROUND = "FALogNameEnterForeground";
  static final String AUTO_ENTER_BACKGROUND = "FALogNameEnterBackground";
  public static final String AUTO_TRIGGER_REACHED = "FALogNameTriggersReached";
  public static final String AUTO_DID_RECEIVE_CAMPAIGN = "FALogNameDidReceiveTheCampaign";
  public static final String AUTO_CAMPAIGN_EVALUATION_BOOSTER_POS_PRESSED = "FALogNameInAppEvaluationPosPressed";
  public static final String AUTO_CAMPAIGN_EVALUATION_BOOSTER_NEG_PRESSED = "FALogNameInAppEvaluationNegPressed";
  public static final String AUTO_CAMPAIGN_EVALUATION_BOOSTER_RATE_PRESSED = "FALogNameInAppEvaluationRatePressed";
  public static final String AUTO_USER_EXITED_AREA = "FALogNameUserExitedArea";
  public static final String AUTO_USER_ENTERED_AREA = "FALogNameUserEnteredArea";
  static final String AUTO_USER_CHANGED = "FALogNameUserChanged";
  /**
   * The only name that validateAndSave records while analytics opt-in is off.
   */
  static final String AUTO_USER_OPTED_OUT = "FALogNameUserOptedOut";
  static final String AUTO_LOCATION = "FALogNameLocation";
  /**
   * Logged by startNewSession, stamped with the session's start date.
   */
  public static final String SYSTEM_START_SESSION = "FALogNameStartSession";
  public static final String SYSTEM_END_SESSION = "FALogNameEndSession";
  public static final String ERROR_CRASH = "FALogNameCrash";
}
