/*
 * Handles session and log storage work in the background. Three static helpers each build an
 * Intent carrying one action and enqueue it under a shared job id, and onHandleWork dispatches on
 * that action once the SDK component has initialised. A log that counts as a trigger is first run
 * through the campaign trigger manager, which queues or marks campaigns. A session-start log then
 * raises the launch count and resets campaigns. Closing sessions walks every stored session, adds
 * an end-session log where one is missing, and marks the row closed. The handlers use the
 * collaborator fields that init fills from the Hub.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.app.JobIntentService;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.List;

public class StorageService extends JobIntentService implements FaInternalComponent {
    private static final String ACTION_ADD_SESSION = "com.dorbevex.internal.storage.ADD_SESSION";
    private static final String ACTION_LOG = "com.dorbevex.internal.storage.LOG";
    private static final String ACTION_CLOSE_SESSIONS = "com.dorbevex.internal.storage.CLOSE_SESSIONS";

    /**
     * The key comes from the canonical name of Log, so intent() and onHandleWork stay in step as
     * long as both use this constant.
     */
    private static final String EXTRA_LOG = Log.class.getCanonicalName();
    private static final String EXTRA_SESSION = "com.dorbevex.internal.storage.SESSION";

    /**
     * All three actions are enqueued with this one id, because JobIntentService expects a single
     * job id for all work sent to the same service class.
     */
    protected static final int JOB_ID = 5555;

    private static final Ln logger = new Ln(StorageService.class);
    private Context context;
    private FaLocationManager locationManager;
    private CampaignServiceHelper campaignServiceHelper;
    private CampaignTriggerManager campaignTriggerManager;
    private Database database;
    private OptInAnalyticsState optInAnalyticsState;
    private ForegroundStateMonitor mForegroundStateMonitor;

    @Override
    public void init(Hub hub) {
        context = hub.getContext();
        locationManager = hub.getFaLocationManager();
        database = hub.getDatabase();
        campaignTriggerManager = hub.getCampaignTriggerManager();
        campaignServiceHelper = hub.getCampaignServiceHelper();
        optInAnalyticsState = hub.getOptInAnalyticsState();
        mForegroundStateMonitor = hub.getForegroundStateMonitor();
        // Besides caching collaborators, every init call also calls register on the geofencing
        // location register.
        hub.getGeofencingLocationRegister().register();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void intent(Context context, Log log) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_LOG);
        intent.putExtra(EXTRA_LOG, log);
        enqueueWork(context, StorageService.class, JOB_ID, intent);
    }

    public static void addSessionIntent(Context context, Session session) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_ADD_SESSION);
        intent.putExtra(EXTRA_SESSION, session);
        enqueueWork(context, StorageService.class, JOB_ID, intent);
    }

    public static void closeSessionsIntent(Context context) {
        Intent intent = new Intent(context, StorageService.class);
        intent.setAction(ACTION_CLOSE_SESSIONS);
        enqueueWork(context, StorageService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // When componentInit returns false, the work item is dropped with only a debug message and
        // is not re-enqueued.
        if (!NorleNorInternal.componentInit(this)) {
            android.util.Log.d(this.getClass().getName(), "NorleNor SDK not initialized...");
            return;
        }

        String message = intent.getAction();
        Bundle extras = intent.getExtras();
        if (ACTION_LOG.equals(message) && extras != null) {
            Parcelable parcelable = extras.getParcelable(EXTRA_LOG);
            if (parcelable != null) {
                log((Log) parcelable);
            } else {
                logger.w("Couldn't parcelable the Log...");
            }
        } else if (ACTION_ADD_SESSION.equals(message) && extras != null) {
            // The parcelable is cast and handed to addSession without the null check that the log
            // branch makes.
            addSession((Session) extras.getParcelable(EXTRA_SESSION));
        } else if (ACTION_CLOSE_SESSIONS.equals(message)) {
            closeSessions();
        }
    }

    private void log(Log log) {
        // Trigger handling runs before the session check, so a trigger log still affects campaigns
        // even when it is then discarded for having no session.
        if (isTriggerLog(log))
            triggerOnLog(log);

        // A session local id of -1 marks a log that belongs to no session, and such a log stops
        // here.
        if (log.getSessionLocalId() == -1) {
            logger.w("No session, discarding log \"" + log.getName() + "\"");
            return;
        }

        // The name match ignores case, the same as in isTriggerLog.
        if ("FALogNameStartSession".equalsIgnoreCase(log.getName())) {
            Configuration.incrementAppLaunchCount();
            database.resetCampaignsForNewSession();
        }

        // This runs only for logs that passed the session check, passing false and the current
        // foreground state from the monitor.
        RequestServiceHelper.pendingAddedIntent(context, false, mForegroundStateMonitor.isForeground());
    }

    /**
     * Every log that is not AUTOMATIC is a trigger log, and so is an AUTOMATIC log with one of the
     * four listed names. For example, an AUTOMATIC log named FALogNameEndSession is not a trigger
     * log.
     */
    private static boolean isTriggerLog(Log log) {
        return log.getLogType() != Log.Type.AUTOMATIC
                || "FALogNameUserEnteredArea".equalsIgnoreCase(log.getName())
                || "FALogNameUserExitedArea".equalsIgnoreCase(log.getName())
                || "FALogNameStartSession".equalsIgnoreCase(log.getName())
                || "FALogNameDidReceiveTheCampaign".equalsIgnoreCase(log.getName());
    }

    private void triggerOnLog(Log log) {
        Location location = locationManager.getLocation();
        // The order matters: campaigns are loaded, the event count is raised, triggered campaigns
        // are collected, unless-events are applied, and only then are cancelled campaigns
        // collected.
        campaignTriggerManager.loadCampaigns();
        campaignTriggerManager.incrementEventCountForLog(log, location);
        List<Campaign> triggeredCampaigns = campaignTriggerManager.processTriggeredCampaigns(location, log.getName());
        campaignTriggerManager.trigUnlessEventForLog(log, location);
        List<Campaign> canceledCampaigns = campaignTriggerManager.processCanceledCampaigns();

        // Example: triggered {A, B} and cancelled {B, C} give the intersection {B}. A is queued as
        // waiting, B is marked viewed, and C is in neither list. retainAll and removeAll match by
        // Campaign.equals.
        List<Campaign> intersection = new ArrayList<>(triggeredCampaigns);
        intersection.retainAll(canceledCampaigns);

        // This changes the list returned by processTriggeredCampaigns in place, after the copy for
        // the intersection has been taken.
        triggeredCampaigns.removeAll(canceledCampaigns);

        campaignServiceHelper.addWaiting(triggeredCampaigns);

        // campaigns that are triggered and canceled at the same time are marked as viewed;
        // those that trigger every time are reset to not triggered first
        for (Campaign campaign : intersection) {
            if (campaign.isEveryTime()) {
                campaign.setTriggered(false);
            }

            database.markCampaignAsViewed(campaign);
        }
    }

    private void addSession(Session session) {
        // Without analytics opt-in, the session is dropped and nothing is logged.
        if (optInAnalyticsState.getOptInAnalytics())
            database.insertSession(session);
    }

    private void closeSessions() {
        logger.d("Closing all previous sessions");
        List<Session> sessions = database.getSessions();
        // Null entries are logged as errors and skipped, and sessions already closed are left
        // unchanged.
        for (Session session : sessions) {
            if (session != null) {
                if (!session.isClosed()) {
                    logger.d("closing session : " + session);
                    closeSession(session.getLocalId());
                } else {
                    logger.d("session already closed, do nothing :" + session);
                }
            } else {
                logger.e("Null session");
            }
        }
    }

    private void updateUserIdForSessionLogs(long sessionLocalId, String userId) {
        database.updateLogUserIdForSession(userId, sessionLocalId);
    }

    private void closeSession(long sessionLocalId) {
        // The end date and end-session log are written before the row is marked closed.
        updateEndDateAndUpdateLogs(sessionLocalId);

        // A result of zero or fewer rows is only logged as an error and is not retried.
        int rowsAffected = database.markSessionClosed(sessionLocalId);
        if (rowsAffected <= 0) {
            logger.e("Failed to close session " + sessionLocalId + " : " + rowsAffected);
        }
    }

    private void updateEndDateAndUpdateLogs(long sessionLocalId) {
        Session session = database.getSession(sessionLocalId);

        if (session == null) {
            logger.d("update duration/end_date: no session with local id '" + sessionLocalId + "'");
            return;
        }

        //endTimeCalculation
        session.setLogs(database.getLogsForSession(sessionLocalId));
        // The end-session log is created only when the stored logs lack one, so closing the same
        // session again does not add a second one.
        if (!session.hasEndSessionLog()) {
            session.updateEndDate();
            Log logsession = Log.create(session, Log.Type.SYSTEM, session.getEndDate().getTime(), "FALogNameEndSession", null);
            logsession.save(database.getHelper());
            // The new log goes through log(), so it gets the same trigger check, session check and
            // request notification as any other log.
            log(logsession);
        }
    }
}
