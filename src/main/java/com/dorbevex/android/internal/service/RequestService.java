/*
 * Holds the action names, extra keys, preference keys and limits shared with RequestServiceHelper,
 * plus two service entry points that pass each received intent to that helper. Foreground is an
 * IntentService started directly, and Background is a JobIntentService fed through enqueueWork.
 * Both get their helper from the Hub inside NorleNorInternal.componentInit. When that call returns
 * false, the intent is only logged and dropped.
 */
package com.dorbevex.android.internal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;

public class RequestService
{
    static final String ACTION_PENDING_ADDED = "com.dorbevex.internal.request.PENDING_ADDED";
    static final String ACTION_EXECUTE_PENDING_ACTIONS = "com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS";
    static final String ACTION_LOAD_FOREGROUND = "com.dorbevex.internal.request.ACTION_LOAD_FOREGROUND";
    static final String ACTION_INIT_SDK = "com.dorbevex.prefs.init.sdk";
    static final String ACTION_TOKEN_FCM = "com.dorbevex.internal.request.TOKEN_FCM";
    static final String EXTRA_ASAP = "com.dorbevex.internal.request.ASAP";
    static final String EXTRA_DISPLAY_FOREGROUND = "com.dorbevex.internal.request.FOREGROUND";
    static final String PREFS_NAME = "dorbevex_pending";
    static final String PREFS_LAST_PENDING_EXECUTION_TIME = "com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME";
    /**
     * Minimum spacing in milliseconds between runs of pending actions. enablePendingAlarm aims its
     * alarm this long after the last recorded run.
     */
    static final int EXECUTE_PENDING_INTERVAL = 10000; // 10s
    static final String PREFS_LOAD_CAMPAIGNS_REQUESTED = "com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED";
    static final String ACTION_LOAD_CAMPAIGNS = "com.dorbevex.internal.request.LOAD_CAMPAIGNS";
    static final String EXTRA_DISPLAY_CAMPAIGN_IF_ANY = "com.dorbevex.internal.request.DISPLAY_CAMPAIGN_IF_ANY";
    static final String ACTION_REGISTER_FCM = "com.dorbevex.internal.request.REGISTER_FCM";

    // Max bytes to send to the server on each request
    static final int MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST = 65000;

    /**
     * Cap on logs across all sessions in one upload. prepareForSending fetches one extra log per
     * session to find out whether more logs remain.
     */
    static final int MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST = 100;

    public static final String CAMPAIGN_REQUEST_FINISHED_ACTION = "com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED";
    static final String PREFS_TIMESTAMP_AUTH_REQUEST = "com.dorbevex.prefs.auth.timestamp";
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms. Once this much time has passed since the stored auth
     * timestamp, each handled intent first re-authenticates.
     */
    static final int TIMEOUT_AUTH_REQUEST = 4*60*60*1000; // 4h timeout
    static final String ACTION_FORCE_AUTHORIZATION = "com.dorbevex.authorization";
    static final String ACTION_FORCE_UPLOAD_ATTRIBUTE = "com.dorbevex.attribute.upload";

    // GDPR
    static final String ACTION_REQUEST_GDPR_DATA = "com.norlenor.gdpr.data.request";

    // Push notifications
    static final String ACTION_REQUEST_PUSH_NOTIFICATION_TOKEN = "com.norlenor.push.token.request";
    static final String EXTRA_PUSH_NOTIFICATION_TOKEN = "com.norlenor.push.token.extra";

    static final String ACTION_RETRIEVE_DATAWALLET_POLICY = "com.norlenor.datawallet.policy.retrieve";

    /**
     * Handles intents one at a time on the IntentService worker thread. RequestServiceHelper
     * routes intents here while the app is in the foreground.
     */
    public static class Foreground extends IntentService implements FaInternalComponent
    {
        private RequestServiceHelper requestServiceHelper;

        public Foreground()
        {
            super("RequestService.Foreground");
        }

        /**
         * Called through NorleNorInternal.componentInit; until then requestServiceHelper is
         * null, so onHandleIntent must not touch it first.
         */
        @Override
        public void init(Hub hub)
        {
            requestServiceHelper = hub.getRequestServiceHelper();
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        protected void onHandleIntent(final Intent intent)
        {
            if (NorleNorInternal.componentInit(this)) {
                requestServiceHelper.onHandleIntent(intent);
            } else {
                Log.d(getClass().getName(), "NorleNor SDK not initialized...");
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            super.onStartCommand(intent,flags,startId);
            // START_REDELIVER_INTENT makes the system restart the service and deliver the same
            // intent again if the process is killed before handling finishes.
            return START_REDELIVER_INTENT;
        }
    }

    /**
     * RequestServiceHelper uses this while the app is in the background, where work is queued
     * through JobIntentService instead of being started directly.
     */
    public static class Background extends JobIntentService implements FaInternalComponent
    {
        /**
         * Every enqueueWork call for this class passes this same job id, which JobIntentService
         * expects to stay constant for one service class.
         */
        protected static final int JOB_ID = 4444;

        private RequestServiceHelper requestServiceHelper;

        @Override
        public void init(Hub hub)
        {
            requestServiceHelper = hub.getRequestServiceHelper();
        }

        public static void enqueueWork(Context context, Intent work)
        {
            enqueueWork(context, RequestService.Background.class, JOB_ID, work);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            super.onStartCommand(intent, flags, startId);
            // Same redelivery policy as Foreground.
            return START_REDELIVER_INTENT;

        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        protected void onHandleWork(Intent intent)
        {
            // Same guard as Foreground: the helper is used only after componentInit reports
            // success.
            if (NorleNorInternal.componentInit(this)) {
                requestServiceHelper.onHandleIntent(intent);
            } else {
                Log.d(getClass().getName(), "NorleNor SDK not initialized...");
            }

        }
    }

}
