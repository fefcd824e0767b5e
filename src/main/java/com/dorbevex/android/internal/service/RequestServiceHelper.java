/*
 * Turns SDK requests into service intents and, when a RequestService entry point hands an intent
 * back, does the network work for it. The *Intent methods pick Foreground or Background from the
 * foreground monitor or from a passed flag. onHandleIntent then re-authenticates when the stored
 * timestamp is stale, checks Configuration and dispatches by action. Failed steps schedule an
 * AlarmManager alarm that delivers ACTION_EXECUTE_PENDING_ACTIONS, which retries each pending kind
 * of work. Shared state is the auth timestamp, the alarmSet flag, the cached PendingIntent and
 * flags kept in the dorbevex_pending preferences.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.fcm.TokenManager;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestServiceHelper {

    private final Context context;
    private final Database database;
    private final RequestManager requestManager;
    private final SharedPreferences prefs;
    private final CampaignServiceHelper campaignServiceHelper;
    private final InboxManager inboxManager;
    /**
     * Time in ms of the last successful callAuth, mirrored in preferences. It is 0 when none was
     * stored, which makes the first isAuthorizationRefreshed call authenticate.
     */
    private Long timeStampAuthentication;
    /**
     * True while a pending-actions alarm counts as scheduled, so enablePendingAlarm sets at most
     * one. executePendingActions clears it when it runs. It lives only in this instance.
     */
    private boolean alarmSet;
    /**
     * Cached so that cancelExecutePendingActionsAlarm cancels the same PendingIntent that
     * setExecutePendingActionsAlarm registered.
     */
    private PendingIntent sendPendingLogsIntent;
    private final ForegroundStateMonitor foregroundStateMonitor;
    private final UrlManager urlManager;
    private final TokenManager tokenManager;
    private final AttributeManager attributeManager;
    private final OptInAnalyticsState optInAnalyticsState;

    private final static Ln logger = new Ln(RequestServiceHelper.class);

    //region LifeCycle
    public RequestServiceHelper(Context context, Database database, CampaignServiceHelper campaignServiceHelper,
                                UrlManager urlManager, ForegroundStateMonitor foregroundStateMonitor,
                                TokenManager tokenManager, RequestManager requestManager, InboxManager inboxManager,
                                AttributeManager attributeManager, OptInAnalyticsState optInAnalyticsState) {
        this.context = context;
        this.database = database;
        this.campaignServiceHelper = campaignServiceHelper;
        this.urlManager = urlManager;
        this.prefs = this.context.getSharedPreferences(RequestService.PREFS_NAME, Context.MODE_PRIVATE);
        this.foregroundStateMonitor = foregroundStateMonitor;

        this.tokenManager = tokenManager;
        this.requestManager = requestManager;
        this.inboxManager = inboxManager;
        this.attributeManager = attributeManager;
        this.optInAnalyticsState = optInAnalyticsState;

        // Restores the auth timestamp, so a new process skips re-authentication while the last
        // auth is under four hours old.
        timeStampAuthentication = this.context.getSharedPreferences(RequestService.PREFS_NAME, Context.MODE_PRIVATE).getLong(RequestService.PREFS_TIMESTAMP_AUTH_REQUEST, 0L);
        logger.d("RequestService#init");
    }

    /**
     * Schedules an ACTION_INIT_SDK intent about 3 seconds from now. FLAG_CANCEL_CURRENT replaces
     * any matching earlier PendingIntent.
     */
    public void init(){
        Intent intent = this.createIntent();
        intent.setAction(RequestService.ACTION_INIT_SDK);

        //Create the pending intent and wrap our intent
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final long time = TimeUtils.getCurrentTimeMillis() + 3000;

        // Without an AlarmManager the init intent is never scheduled.
        if(alarm == null) return;
        alarm.set(AlarmManager.RTC_WAKEUP, time, pending);
    }

    /**
     * Static, so it works without a helper instance; the caller chooses foreground or background.
     * asap=true makes pendingAdded run pending actions at once rather than by alarm.
     */
    public static void pendingAddedIntent(Context context, boolean asap, boolean foreground)
    {
        Intent intent = RequestServiceHelper.createIntent(context, foreground);
        intent.setAction(RequestService.ACTION_PENDING_ADDED);
        intent.putExtra(RequestService.EXTRA_ASAP, asap);
        RequestServiceHelper.startService(context, intent, foreground);
    }

    public void executePendingActionsIntent()
    {
        Intent intent = this.createIntent();
        intent.setAction(RequestService.ACTION_EXECUTE_PENDING_ACTIONS);
        this.startService(intent);
    }

    public static void loadCampaignsIntent(Context context, boolean displayCampaignIfAny)
    {
        logger.d("loadCampaigns init");
        // Always goes through Background.enqueueWork, whatever the foreground state.
        Intent intent = new Intent(context, RequestService.Background.class);
        intent.setAction(RequestService.ACTION_LOAD_CAMPAIGNS);
        intent.putExtra(RequestService.EXTRA_DISPLAY_CAMPAIGN_IF_ANY, displayCampaignIfAny);

            RequestService.Background.enqueueWork(context, intent);

    }

    public void foregroundStateChanged(boolean foreground)
    {
        Intent intent = this.createIntent();
        intent.setAction(RequestService.ACTION_LOAD_FOREGROUND);
        // The flag becomes loadCampaigns' displayIfPossible, so only a switch to foreground sends
        // a campaigns-updated intent.
        intent.putExtra(RequestService.EXTRA_DISPLAY_FOREGROUND, foreground);
        this.startService(intent);
    }

    public void reloadDomainIntent(){
        Intent intent = this.createIntent();
        intent.setAction(RequestService.ACTION_FORCE_AUTHORIZATION);
        this.startService(intent);
    }

    public void executeUploadAttributesRequestIntent(){
        Intent intent = this.createIntent();
        intent.setAction(RequestService.ACTION_FORCE_UPLOAD_ATTRIBUTE);
        this.startService(intent);
    }

    public void retrieveDataWalletPolicyIntent() {
        Intent intent = this.createIntent();
        intent.setAction(RequestService.ACTION_RETRIEVE_DATAWALLET_POLICY);
        this.startService(intent);
    }

    public void requestGDPRData(GDPR gdpr)
    {
        Intent intent = this.createIntent();
        intent.setAction(RequestService.ACTION_REQUEST_GDPR_DATA);
        // The action string doubles as the extra key, and onHandleIntent reads the GDPR object
        // back under it.
        intent.putExtra(RequestService.ACTION_REQUEST_GDPR_DATA, gdpr);
        this.startService(intent);
    }

    public void registerFcmIntent(String token)
    {
        Intent intent = this.createIntent();
        intent.setAction(RequestService.ACTION_REGISTER_FCM);
        // ACTION_TOKEN_FCM is the extra key here and when the token is read back.
        intent.putExtra(RequestService.ACTION_TOKEN_FCM, token);
        this.startService(intent);
    }
    //endregion

    //region IntentService
    void onHandleIntent(Intent intent)
    {
        // If re-authentication is due and fails, the intent is dropped before the failure check,
        // so no retry alarm is scheduled from here.
        if (!this.isAuthorizationRefreshed()) {
            return;
        }
        // Check if requests are allowed
        if (! Configuration.shouldRequest()) return;

        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // Actions that never assign success, and actions that match no branch, count as
        // successful.
        boolean success = true;

        if (RequestService.ACTION_PENDING_ADDED.equals(action))
        {
            if (bundle != null)
            {
                boolean asap = bundle.getBoolean(RequestService.EXTRA_ASAP);
                this.pendingAdded(asap);
            }
        }
        else if (RequestService.ACTION_EXECUTE_PENDING_ACTIONS.equals(action))
        {
            this.executePendingActions();
        }
        else if (RequestService.ACTION_LOAD_CAMPAIGNS.equals(action))
        {
            // If load fails, replay intent later
            if (bundle != null)
            {
                boolean display = bundle.getBoolean(RequestService.EXTRA_DISPLAY_CAMPAIGN_IF_ANY);
                success = this.loadCampaigns(display);
            }
        }
        else if (RequestService.ACTION_FORCE_UPLOAD_ATTRIBUTE.equals(action))
        {
            // Attributes are uploaded only with analytics opt-in on. With it off, this action
            // counts as a success.
            if (optInAnalyticsState.getOptInAnalytics()) {
                success = this.uploadAttribute();
            }
        }
        else if (RequestService.ACTION_FORCE_AUTHORIZATION.equals(action))
        {
            this.authenticateApp();
        }
        else if (RequestService.ACTION_LOAD_FOREGROUND.equals(action))
        {
            if (bundle != null)
            {
                boolean forground = bundle.getBoolean(RequestService.EXTRA_DISPLAY_FOREGROUND);
                this.loadCampaigns(forground);
            }
        }
        else if (RequestService.ACTION_RETRIEVE_DATAWALLET_POLICY.equals(action))
        {
            requestManager.retrieveDataWalletPolicy(database);
        }
        else if (RequestService.ACTION_REQUEST_GDPR_DATA.equals(action))
        {
            if (bundle != null)
            {
                GDPR gdpr = (GDPR) bundle.get(RequestService.ACTION_REQUEST_GDPR_DATA);
                if(gdpr != null)
                {
                    // Stored before sending, so a failed send leaves the request in the database
                    // for pendingGDPRrequest to retry.
                    database.insertGDPRrequest(gdpr);
                    success = this.sendGDPRRequest(gdpr);
                }
            }
        }

        else if (RequestService.ACTION_REGISTER_FCM.equals(action)) {
            if (bundle != null) {
                String token = bundle.getString(RequestService.ACTION_TOKEN_FCM);
                success = registerFCM(token);
            }
        }

        // Something failed (like, cannot connect to server). Schedule a pending action that will be executed later on
        if (!success) this.enablePendingAlarm();

        // Checked after the dispatch chain, which has no branch for this action, so success is
        // still true when execution gets here.
        if (RequestService.ACTION_INIT_SDK.equals(action)){
            this.executePendingActions();
        }

        // Save the time of the last successful handling
        if (success) Configuration.saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
    }

    //endregion

    //region Network Logic
    private void pendingAdded(boolean asap)
    {
        // Nothing to do if there is no connectivity
        if (!this.isConnectivityAvailable()) return;
        // Cancels any scheduled alarm first, so the same work does not run again shortly after
        // this immediate run.
        if(asap){
            cancelExecutePendingActionsAlarm(context);
            this.executePendingActions();
        }else{
            // Otherwise the work is batched: the alarm fires EXECUTE_PENDING_INTERVAL after the
            // last run, or at once if no run was recorded.
            this.enablePendingAlarm();
        }

    }

    private void executePendingActions()
    {
        // Each step of the retry chain below is called even when an earlier one fails, because the
        // non-short-circuit | evaluates every operand. Any false result schedules one more alarm.
        logger.d("executePendingActions()");
        // Cleared before any work, so a failure below can schedule a new alarm through
        // enablePendingAlarm.
        alarmSet = false;

        // Note the last execution
        PrefsUtils.commitOrApply(prefs.edit().putLong(RequestService.PREFS_LAST_PENDING_EXECUTION_TIME, TimeUtils.getCurrentTimeMillis()));

        // Nothing to do if there is no connectivity
        if (!this.isConnectivityAvailable())
        {
            logger.d("Cannot execute pending actions, no connectivity");
            return;
        }

        // Reload pending campaigns, load pending session ids, send pending logs,
        // upload attributes, send pending GDPR requests and register the FCM token.
        // Depending on the results, reschedule an action to try again later
        if (!this.loadPendingCampaigns() | !this.loadSessionIds() | !this.sendSomePendingLogs() | !this.uploadAttribute() | ! this.pendingGDPRrequest() | !registerFCM(null)) this.enablePendingAlarm();
    }

    //FcmTokenRequest
    private boolean registerFCM(String token){
        // Check if Cloud messaging is enabled
        if (!Configuration.isFcmRegistrationEnabled()) {
            // Disabled registration reports false, and callers treat that like a failed step.
            return false;
        }

        // A null token, as executePendingActions passes, has TokenManager fetch the current token
        // itself. A given token is sent only if TokenManager finds it needed.
        if (token== null) {
            return tokenManager.retrieveCurrentToken(this);
        }

        return tokenManager.sendTokenRequestIfNeeded(token);
    }

    private boolean sendGDPRRequest(GDPR gdpr)
    {
        boolean success = requestManager.GDPRData(gdpr);

        if (success)
        {
            // Deleted only after the server accepted it, so failed requests stay for a later
            // pendingGDPRrequest pass.
            database.deleteGDPRrequest(gdpr);
        }

        return success;
    }


    /**
     * Sends each stored request even after one fails, and returns false if any send failed.
     */
    private boolean pendingGDPRrequest()
    {
        List<GDPR> listGDPR = database.getGDPRrequest();
        boolean success = true;

        if (listGDPR.size() > 0)
        {
            for (GDPR gdpr : listGDPR)
            {
                if (!sendGDPRRequest(gdpr)) success = false;
            }
        }

        return success;
    }

    private boolean authenticateApp(){

        urlManager.refreshSdkProtocol();

        boolean success = requestManager.callAuth();

        if(success){
            // Only a successful auth moves the timestamp, so a failed auth is tried again on the
            // next handled intent.
            this.setTimeStampAuthentication(TimeUtils.getCurrentTimeMillis());
        }
        return success;
    }

    private void savePreferences(){
        SharedPreferences sharedPreferences = context.getSharedPreferences(RequestService.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(RequestService.PREFS_TIMESTAMP_AUTH_REQUEST, timeStampAuthentication);
        editor.apply();
    }

    private void setTimeStampAuthentication(Long timestamp){
        this.timeStampAuthentication = timestamp;
        savePreferences();
    }

    private boolean isAuthorizationRefreshed(){
        Long currentTime = TimeUtils.getCurrentTimeMillis();

        // Example: a stored 0 gives a difference equal to the current epoch millis, far over
        // 14,400,000, so auth runs. A stamp 1 hour old gives 3,600,000, and the check passes
        // without a network call.
        if (currentTime - timeStampAuthentication >= RequestService.TIMEOUT_AUTH_REQUEST){
            return authenticateApp();
        }
        return true;
    }

    /**
     * Asks the server for an id for each session the database returns without one, and stores each
     * id as it arrives. One failure does not stop the rest but makes the result false.
     */
    private boolean loadSessionIds()
    {
        // Load the sessions that have no session id yet
        List<Session> closedSessionsWithoutSessionId = database.getSessionsWithoutSessionId();
        boolean success = true;

        for (Session session : closedSessionsWithoutSessionId)
        {
            boolean gotSessionId = this.getNewSessionId(session);

            if (gotSessionId) database.setSessionId(session);
            else success = false;
        }

        return success;
    }

    private boolean getNewSessionId(Session session)
    {
        return requestManager.getSessionId(session);
    }

    private boolean loadPendingCampaigns()
    {
        // The flag is still true when an earlier loadCampaigns stopped between setting and
        // clearing it. In that case the load is repeated without display.
        boolean loadCampaignsRequested = prefs.getBoolean(RequestService.PREFS_LOAD_CAMPAIGNS_REQUESTED, false);
        if (loadCampaignsRequested)
            return this.loadCampaigns(false);

        return true;
    }

    private boolean loadCampaigns(boolean displayIfPossible)
    {
        if (!Configuration.isCampaignEnabled()) {
            return true;
        }

        // Set before the fetch and cleared after, so a fetch that throws or a process that dies
        // mid-fetch leaves the flag true for loadPendingCampaigns.
        PrefsUtils.commitOrApply(prefs.edit().putBoolean(RequestService.PREFS_LOAD_CAMPAIGNS_REQUESTED, true));

        List<Campaign> results = this.getCampaigns();

        PrefsUtils.commitOrApply(prefs.edit().putBoolean(RequestService.PREFS_LOAD_CAMPAIGNS_REQUESTED, false));

        // An empty result is still applied, and the cleanup below then deletes every stored
        // campaign.
        if (results.isEmpty()) {
            logger.d("No remote campaigns ongoing.");
        }

        // delete stored campaigns that are no longer ongoing
        Map<String, Campaign> campaigns = database.getAllCampaigns();
        // Removes each campaign the server still lists from the stored map; the campaigns left
        // over are deleted. Example: stored {A, B} and server [B, C] leave {A}, so A is deleted
        // and C is inserted below.
        if (!campaigns.isEmpty()) {
            for (Campaign c : results) {
                campaigns.remove(c.getIdentifier());
            }
        }
        for (Campaign c : campaigns.values()) {
            c.delete(database);
        }

        // add server list in db
        for (Campaign campaign : results) {
            try {
                // A negative return and a constraint violation both mean the campaign is already
                // stored, and the loop moves on.
                long timestamp = database.insertCampaign(campaign, inboxManager);
                if (timestamp < 0) {
                    // Campaign already exists in db
                    logger.d("Campaign already exists in db : " + campaign.getIdentifier());
                }
            } catch (SQLiteConstraintException e) {
                logger.d("Campaign already exists in db : " + campaign.getIdentifier());
            }
        }

        // Runs after the database update, so it sees newly inserted in-app template campaigns.
        downloadInAppTemplateFile();

        if (displayIfPossible) {
            // notify campaign updated
            logger.d("notify campaigns updated");
            campaignServiceHelper.campaignsUpdatedIntent();
        }

        // Broadcast after each completed load, whether or not anything changed or was displayed.
        notifyInAppRequestFinished();

        // A load that gets this far reports true, so it never schedules the retry alarm.
        return true;
    }

    /**
     * Collects stored in-app template campaigns that InAppTemplateManager does not report ready,
     * and requests their templates in one call. Nothing is requested when all are ready. The cast
     * expects loadInAppTemplateCampaigns to return only InAppTemplateCampaign instances.
     */
    private void downloadInAppTemplateFile()
    {
        List<? extends Campaign> inappCampaigns = database.loadInAppTemplateCampaigns();
        logger.d("Load in-app campaign for " + inappCampaigns.size() + " campaigns");

        List<InAppTemplateCampaign> uncachedIaTCampaigns = new ArrayList<>();

        for (Campaign campaign : inappCampaigns) {
            InAppTemplateCampaign inAppTemplateCampaign = (InAppTemplateCampaign) campaign;
            if (!InAppTemplateManager.isReadyForDisplay(inAppTemplateCampaign)) {
                uncachedIaTCampaigns.add(inAppTemplateCampaign);
            }
        }

        if (!uncachedIaTCampaigns.isEmpty()) {
            requestManager.getInAppTemplate(uncachedIaTCampaigns);
        }

    }

    private List<Campaign> getCampaigns()
    {
        return requestManager.getCampaigns();
    }

    /**
     * Sends one bounded batch of unsent logs, marks them sent, uploads attributes and deletes
     * fully sent closed sessions. Returns false if the send failed; otherwise it returns whether
     * the batch covered every unsent log. A false result makes executePendingActions schedule
     * another run for the rest.
     */
    private boolean sendSomePendingLogs()
    {
        List<Session> sessions = database.getSessions();

        // ArrayList that will store sessions to send (database may contain more sessions than logs we can send over network so we can't send them all at once)
        List<Session> sessionsToSend = new ArrayList<>();

        // Prepare sessions to send over network
        boolean prepareSendSessions = this.prepareForSending(sessions,sessionsToSend);

        // Send sessions
        if (!requestManager.sendLogsToServer(sessionsToSend))
        {
            // something went wrong with the send ... leave
            return false;
        }

        // Mark sent logs
        for (Session session : sessionsToSend)
        {
            // Logs are marked only after sendLogsToServer succeeded, so a failed send leaves them
            // unsent for the next run.
            List<Log> notSentLogs = session.getNotSentLogs();
            // Mark sent logs
            for (Log log : notSentLogs)
            {
                database.markLogSent(log);
            }

        }
        // The return value is not used here. executePendingActions checks the result of its own
        // uploadAttribute call.
        this.uploadAttribute();
        // Cleanup
        this.deleteAllSentAndClosedSessions();

        return prepareSendSessions;
    }

    /**
     * Uploads stored attributes together with attributeManager.getSor(). A null or empty list
     * counts as success.
     */
    private boolean uploadAttribute(){
        List<FAAttribute> faAttributeList = database.getAttributes();
        if(faAttributeList == null || faAttributeList.size() == 0){
            logger.d("No attributes to upload, skipping");
            return true;
        }
        // Below 449 attributes, one upload runs and the whole table is cleared on success. From
        // 449 up, the loop uploads what getAttributes returns, deletes exactly those rows and
        // reads again until none are left. It returns false on the first failed upload.
        if(faAttributeList.size()<449) {
            boolean success = requestManager.upload(faAttributeList, attributeManager.getSor());
            if(success)
                database.clearAttributes();
            return success;
        }

        while (!faAttributeList.isEmpty()){
            if(!requestManager.upload(faAttributeList, attributeManager.getSor())){
                return false;
            }
            database.deleteAttributes(faAttributeList);
            faAttributeList = database.getAttributes();
        }

        // Re-reads the table and returns true only if it is still empty at this point.
        return database.getAttributes().isEmpty();
    }

    /**
     * Fills sessionsToSend with sessions carrying a bounded batch of unsent logs. The batch holds
     * at most 100 logs in total, and after the first log it stays within
     * MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST as measured by requestManager. Returns false when
     * any unsent log was left out.
     */
    private boolean prepareForSending(List<Session> sessions,List<Session> sessionsToSend)
    {
        int bytes = 0;
        int logsLeftToSend = RequestService.MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST;
        boolean transmittedCompletely = true;
        // Set once any log was added, over all sessions
        boolean logAdded = false;
        boolean limitReached = false;

        for (Session session : sessions)
        {
            // Byte size of the sessions already chosen, recomputed once per session. The per-log
            // check below adds the current session's size to it.
            bytes = requestManager.getSessionsByteSize(sessionsToSend);
            // Asks for one more log than the remaining allowance; receiving that extra log shows
            // some would be left behind. Example: 30 left and 31 returned, so the 31st is dropped
            // and transmittedCompletely becomes false.
            List<Log> logs = database.getNotSentLogsForSession(session.getLocalId(),logsLeftToSend + 1);

            if (logs.size() > logsLeftToSend) {

                logs.remove(logs.size()-1);

                transmittedCompletely = false;
            }

            ArrayList<Log> logsToSend = new ArrayList<>();
            session.setLogs(logsToSend);

            // Add logs to session as long as we don't reach max size; the first log is always added
            for (Log log : logs) {
                // Measured on the session after setLogs(logsToSend), before this log is added.
                int sessionSize = requestManager.getSessionByteSize(session);
                // Because of the logAdded guard, the very first log overall is taken even if it
                // alone exceeds the byte limit, so one oversized log does not leave the batch
                // empty. After that, hitting either limit stops this session and, through
                // limitReached, every later one.
                if (((logsLeftToSend <= 0) || ((bytes + sessionSize) > RequestService.MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST)) && logAdded) {
                    transmittedCompletely = false;
                    limitReached = true;
                    break;
                }
                logsToSend.add(log);
                logsLeftToSend--;
                logAdded = true;
            }

            // If session has logs, add it to sendSessionList
            if (!logsToSend.isEmpty())
            {
                // Sessions with no chosen logs are left out of the request.
                sessionsToSend.add(session);
            }

            if (limitReached)
            {
                break;
            }
        }
        logger.d("Found sessions to send : " + sessionsToSend);
        return transmittedCompletely;
    }

    /**
     * Deletes closed sessions whose logs are all sent. A closed session with no logs at all is
     * kept, because the check needs at least one log.
     */
    private void deleteAllSentAndClosedSessions()
    {
        List<Session> sessions = database.getSessions();

        for (Session session : sessions)
        {
            if (session.isClosed())
            {
                // Get logs for session
                List<Log> logs = database.getLogsForSession(session.getLocalId());
                session.setLogs(logs);
                // Check if all logs were sent
                if (session.getNotSentLogs().size() == 0 && session.getLogs().size() > 0)
                {
                    // All logs sent, delete session
                    database.deleteSessionAndLogs(session);
                    logger.d("Deleted session and logs : " + session);
                }
            }
        }
    }
    //endregion

    //region Network Util

    private boolean isConnectivityAvailable()
    {
        return NetworkUtils.isActiveNetworkAvailable(context);
    }

    private void enablePendingAlarm()
    {
        if (!alarmSet)
        {
            alarmSet = true;

            long lastPendingExecutionTime = prefs.getLong(RequestService.PREFS_LAST_PENDING_EXECUTION_TIME, 0);
            // Aims for EXECUTE_PENDING_INTERVAL after the last recorded run. A run 4 s ago gives
            // 10,000 - 4,000 = 6,000 ms. A run 30 s ago gives a negative delay that
            // setExecutePendingActionsAlarm clamps to 0. No recorded run gives 0.
            int executePendingDelta = (lastPendingExecutionTime == 0) ? 0 : (int) (lastPendingExecutionTime + RequestService.EXECUTE_PENDING_INTERVAL - TimeUtils.getCurrentTimeMillis());
            this.setExecutePendingActionsAlarm(executePendingDelta);
        }
    }

    private void setExecutePendingActionsAlarm(int delay)
    {
        delay = (delay < 0) ? 0 : delay;
        logger.d("Set an 'execute pending actions' alarm with a delay of " + delay + "ms");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = this.getExecutePendingActionsIntent(context);
        long startTime = TimeUtils.getCurrentTimeMillis() + delay;
        if(alarm == null) return;
        // RTC_WAKEUP fires at wall-clock time and wakes the device. Setting again with the same
        // PendingIntent replaces the earlier alarm.
        alarm.set(AlarmManager.RTC_WAKEUP, startTime, intent);
    }

    /**
     * Cancels through the cached PendingIntent, so it matches the one
     * setExecutePendingActionsAlarm registered.
     */
    public void cancelExecutePendingActionsAlarm(Context context)
    {
        logger.d("Cancel any 'execute pending actions' alarm");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = this.getExecutePendingActionsIntent(context);
        if(alarm != null) {
            alarm.cancel(intent);
        }
    }

    private PendingIntent getExecutePendingActionsIntent(Context context)
    {
        // Built once per instance. Its target class follows the foreground state at the first call
        // and is not rebuilt when that state changes.
        if (sendPendingLogsIntent == null)
        {
            Intent intent = this.createIntent();
            intent.setAction(RequestService.ACTION_EXECUTE_PENDING_ACTIONS);
            sendPendingLogsIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return sendPendingLogsIntent;
    }
    private void notifyInAppRequestFinished()
    {
        // Sent without a target component, so any receiver registered for
        // CAMPAIGN_REQUEST_FINISHED_ACTION gets it.
        Intent intent = new Intent(RequestService.CAMPAIGN_REQUEST_FINISHED_ACTION);
        context.sendBroadcast(intent);
        logger.d("notifyInAppRequestFinished");
    }
    //endregion

//region Context creation

    private Intent createIntentTest(Context context){
        return new Intent(context, RequestService.Background.class);
    }
    /**
     * Pairs with startService(Intent), which reads the monitor again to choose a direct start or a
     * queued job.
     */
    private Intent createIntent()
    {
        if (foregroundStateMonitor.isForeground())
            return new Intent(context, RequestService.Foreground.class);
        else
            return new Intent(context, RequestService.Background.class);
    }

    private void startService(Intent intent)
    {
        // A direct service start happens only while the app is in the foreground. In the
        // background the work goes through JobIntentService's queue instead.
        if (foregroundStateMonitor.isForeground()) context.startService(intent);
        else RequestService.Background.enqueueWork(context, intent);
    }

    /**
     * Same choice as the instance version, but driven by the caller's flag, so static callers need
     * no monitor.
     */
    private static Intent createIntent(Context context, boolean foreground)
    {
        if (foreground) return new Intent(context, RequestService.Foreground.class);
        else return new Intent(context, RequestService.Background.class);
    }

    private static void startService(Context context, Intent intent, boolean foreground)
    {
        if (foreground) context.startService(intent);
        else RequestService.Background.enqueueWork(context, intent);
    }
    //endregion
}
