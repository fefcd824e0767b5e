/*
 * Tracks the current analytics session and records logs against it. Every log call goes through
 * getSession, which starts a session when none exists, and then through validateAndSave, which
 * drops logs while analytics opt-in is off and otherwise stores them in the database and hands
 * them to StorageService. Foreground and background changes drive how long a session lives. Going
 * to background saves the time and the session id to shared preferences and arms an alarm for
 * maxBackgroundTimeWithinSession seconds; returning to foreground clears both. The constructor
 * reads the saved state, so a session survives a process restart only if the app was not away too
 * long.
 */
package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.service.RequestServiceHelper;
import com.dorbevex.android.internal.service.StorageService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.Map;

import org.json.JSONObject;

public final class LogManager {

  /**
   * Shared preferences file that holds only the two background markers written by saveState.
   */
  private final static String PREFERENCES = "com.norlenor.internal.logger.LogManager.preferences";

  private final Ln logger = new Ln(this.getClass());

  private final Context context;

  private final Database database;

  private final OptInAnalyticsState optInAnalyticsState;

  private String userId;

  private Session session = null;

  /**
   * Wall-clock time and local id of the session at the moment the app went to background. Both are
   * null while in foreground and are persisted so the constructor can decide whether to resume the
   * session.
   */
  private Long passedInBackgroundAtMillis = null;
  private Long passedInBackgroundLocalSessionId = null;

  /**
   * Seconds the app may stay in background before its session ends, used both for the alarm delay
   * and for the restart check in the constructor.
   */
  private final int maxBackgroundTimeWithinSession;

  /**
   * Starts false, so a first setSessionForeground(false) does nothing and a first
   * setSessionForeground(true) logs entering foreground.
   */
  private boolean foreground;

  /**
   * Created once and reused, so the alarm that is cancelled is the same one that was set.
   */
  private PendingIntent closeSessionPendingIntent;

  public LogManager(Context context, Database database, OptInAnalyticsState optInAnalyticsState,
                    int maxBackgroundTimeWithinSession) {
    this.context = context;
    this.database = database;
    this.optInAnalyticsState = optInAnalyticsState;
    this.userId = Configuration.getUserId();

    this.maxBackgroundTimeWithinSession = maxBackgroundTimeWithinSession;

    // load data and check if we must restart last session if delay less than maxBackgroundTimeWithinSession
    loadState();
    if (passedInBackgroundLocalSessionId != null && passedInBackgroundAtMillis != null) {
      session = database.getSession(passedInBackgroundLocalSessionId);
      // Elapsed background time in whole seconds. Example: backgrounded at 1,000,000 ms and
      // restarted at 1,045,000 ms gives 45; with a limit of 30 the restored session is closed, and
      // with 60 it stays current.
      long delay = (TimeUtils.getCurrentTimeMillis() - passedInBackgroundAtMillis) / 1000;
      if (delay > maxBackgroundTimeWithinSession) {
        // close session
        closeSession();
      }
    }
    // The markers are cleared whatever the outcome, so they never apply to a later start.
    passedInBackgroundLocalSessionId = null;
    passedInBackgroundAtMillis = null;
    saveState();

    logger.d("Session loaded " + (session != null ? session.toString() : null));
  }

  private void loadState() {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    // Zero, the default for a missing key, is read as absent, so a stored value of 0 cannot be
    // told apart from none.
    passedInBackgroundAtMillis = prefs.getLong("passedInBackgroundAtMillis", 0);
    if (passedInBackgroundAtMillis == 0) {
      passedInBackgroundAtMillis = null;
    }
    passedInBackgroundLocalSessionId = prefs.getLong("passedInBackgroundLocalSessionId", 0);
    if (passedInBackgroundLocalSessionId == 0) {
      passedInBackgroundLocalSessionId = null;
    }
  }

  private void saveState() {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    if (passedInBackgroundAtMillis == null) {
      editor.remove("passedInBackgroundAtMillis");
    } else {
      editor.putLong("passedInBackgroundAtMillis", passedInBackgroundAtMillis);
    }

    if (passedInBackgroundLocalSessionId == null) {
      editor.remove("passedInBackgroundLocalSessionId");
    } else {
      editor.putLong("passedInBackgroundLocalSessionId", passedInBackgroundLocalSessionId);
    }

    editor.apply();
  }

  /**
   * Starts a session on demand, so any log call made with no current session opens a new one
   * first.
   */
  public synchronized Session getSession() {
    if (session == null) {
      startNewSession();
    }
    return session;
  }

  public synchronized boolean isForeground() {
    return this.foreground;
  }

  // @return true if the log has been saved, false otherwise

  private boolean validateAndSave(Log log) {
    // The opted-out log is the only name let through without opt-in, so closeSessionsWithOptOut
    // can still record the opt-out.
    if (!optInAnalyticsState.getOptInAnalytics() && !Name.AUTO_USER_OPTED_OUT.equals(log.getName())) {
      logger.d("Not authorized to collect log : " + log.toString() + ", skipping");
      return false;
    }

    // StorageService is notified only when the database insert succeeds.
    if (log.save(database.getHelper())) {
      StorageService.intent(this.context, log);
      return true;
    }

    return false;
  }

  public boolean log(long timestamp, Log.Type type, String name) {
    return validateAndSave(Log.create(getSession(), type, timestamp, name, getUserId()));
  }

  public boolean log(Log.Type type, String name, JSONObject details) {
    return validateAndSave(Log.create(getSession(), type, TimeUtils.getCurrentTimeMillis(), name, details, getUserId()));
  }

  public boolean log(Log.Type type, String name, Map details) {
    return validateAndSave(Log.create(getSession(), type, TimeUtils.getCurrentTimeMillis(), name, details, getUserId()));
  }

  public boolean log(Log.Type type, String name, String details) {
    return validateAndSave(Log.create(getSession(), type, TimeUtils.getCurrentTimeMillis(), name, details, getUserId()));
  }

  public boolean log(Log.Type type, String name) {
    return log(TimeUtils.getCurrentTimeMillis(), type, name);
  }

  public boolean log(Location location) {
    // Details are latitude and longitude joined by a comma, e.g. 48.85 and 2.35 give "48.85,2.35".
    String details = location.getLatitude() + "," + location.getLongitude();

    return log(Log.Type.AUTOMATIC, Name.AUTO_LOCATION, details);
  }

  public void forceNewSession() {
    closeSession();
    logger.d("Starting a new session");
    startNewSession();
  }

  public void startNewSessionWithOptIn() {
    startNewSession();
  }

  /**
   * The new session is passed to StorageService only with opt-in, but the pending and campaign
   * requests are sent regardless.
   */
  private void startNewSession() {
    Session newSession = new Session(this.maxBackgroundTimeWithinSession);

    if (optInAnalyticsState.getOptInAnalytics()) {
      logger.d("New current session : " + newSession);
      StorageService.addSessionIntent(context, newSession);
    }

    RequestServiceHelper.pendingAddedIntent(context, true, this.foreground);
    RequestServiceHelper.loadCampaignsIntent(context, true);

    // Must be assigned before logging, because the log call goes through getSession, which would
    // otherwise see null and start yet another session recursively.
    this.session = newSession;
    // The start log is stamped with the session's own start date rather than the current time.
    log(newSession.getStartDate().getTime(), Log.Type.SYSTEM, Name.SYSTEM_START_SESSION);
  }

  public void closeSessionsWithOptOut()  {
    // Logged before closing, so the opt-out entry belongs to the session being ended.
    log(TimeUtils.getCurrentTimeMillis(), Log.Type.SYSTEM, Name.AUTO_USER_OPTED_OUT);
    closeSession();
  }

  public synchronized void closeSession() {
    logger.d("closing session");
    cancelEndSessionAlarm();
    StorageService.closeSessionsIntent(context);
    session = null;
  }

  public void setSessionForeground(boolean foreground) {
    // Repeated calls with an unchanged state return early, so each transition is logged once.
    if (this.foreground == foreground) {
      return;
    }

    this.foreground = foreground;

    if (this.foreground) {
      this.passedInBackgroundAtMillis = null;
      this.passedInBackgroundLocalSessionId = null;
      saveState();

      cancelEndSessionAlarm();
      if (this.session != null) {
        // Campaigns are reloaded only when returning to an existing session; a new session
        // requests them itself in startNewSession.
        RequestServiceHelper.loadCampaignsIntent(this.context, true);
      }

      log(Log.Type.AUTOMATIC, Name.AUTO_ENTER_FOREGROUND);
    } else {
      // Logged before the markers are recorded; if no session exists, this log creates one, and
      // its id is the one saved.
      log(Log.Type.AUTOMATIC, Name.AUTO_ENTER_BACKGROUND);

      this.passedInBackgroundAtMillis = TimeUtils.getCurrentTimeMillis();
      this.passedInBackgroundLocalSessionId = this.session != null ? Long.valueOf(this.session.getLocalId()) : null;
      saveState();

      setEndSessionAlarm(this.maxBackgroundTimeWithinSession);
    }
  }

  /**
   * Acts only in background with no session: it opens one and arms the end alarm, so the session
   * ends after the limit unless the app comes to foreground.
   */
  public void startSessionIfNecessary() {
    if (this.foreground) {
      return;
    }

    if (this.session == null) {
      forceNewSession();
      setEndSessionAlarm(this.maxBackgroundTimeWithinSession);
    }
  }

  public synchronized String getUserId() {
    return this.userId;
  }

  public synchronized void setUserId(String userId) {
    String previousUserId = this.userId;

    // Empty strings count as no user, so "" and null are the same id.
    if (TextUtils.isEmpty(userId)) {
      userId = null;
    }

    // Example: a previous id "a" and a new "" (now null) counts as changed; a previous null and a
    // new "" does not.
    boolean changed = (previousUserId == null && userId != null || previousUserId != null && !previousUserId.equals(userId));
    if (!changed) {
      return;
    }

    if (this.session != null) {
      closeSession();
    }

    // Set after closing and before logging, so the change log opens a new session under the new
    // id.
    this.userId = userId;

    log(Log.Type.AUTOMATIC, Name.AUTO_USER_CHANGED);
  }

  private void setEndSessionAlarm(int seconds) {
    logger.d("Set an end session alarm with a delay of " + seconds + "s");
    AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = getCloseSessionPendingIntent();
    // Seconds to milliseconds, e.g. 30 becomes 30,000.
    long delay = 1000 * seconds;
    if (alarmManager == null) {
      return;
    }
    // RTC_WAKEUP uses wall-clock time and wakes the device; setting again with the same
    // PendingIntent replaces the earlier alarm.
    alarmManager.set(AlarmManager.RTC_WAKEUP, TimeUtils.getCurrentTimeMillis() + delay, pi);
  }

  private void cancelEndSessionAlarm() {
    logger.d("Cancel any end session alarm");
    AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = getCloseSessionPendingIntent();
    if (alarmManager == null) {
      return;
    }
    alarmManager.cancel(pi);
  }

  private PendingIntent getCloseSessionPendingIntent() {
    if (this.closeSessionPendingIntent == null) {
      Intent intent = FaSdkReceiver.getBroadCastIntent(this.context, "com.dorbevex.android.session");
      // With request code 0 and FLAG_CANCEL_CURRENT, any matching pending intent left from before
      // is cancelled and replaced when this is first built.
      this.closeSessionPendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    return this.closeSessionPendingIntent;
  }
}
