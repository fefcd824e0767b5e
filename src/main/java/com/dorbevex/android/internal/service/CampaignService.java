/*
 * Defines the intent actions and extras used for campaign display, and two service entry points.
 * Both entry points pass each intent to CampaignServiceHelper.onHandleIntent. Foreground is an
 * IntentService that is started directly. Background is a JobIntentService that is enqueued under
 * a fixed job id; CampaignServiceHelper.startService picks it when the app is not in the
 * foreground. In both services the helper field is assigned only in init(Hub), and handling goes
 * ahead only after NorleNorInternal.componentInit returns true.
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

public class CampaignService {

    /**
     * CampaignServiceHelper.onHandleIntent dispatches on these actions. DISPLAY reads
     * EXTRA_CAMPAIGN_ID from the extras, while STOPPED, UPDATED and RESUME each call
     * shouldDisplayCampaign.
     */
    static final String ACTION_DISPLAY_CAMPAIGN = "com.dorbevex.internal.campaigns.DISPLAY";
    static final String ACTION_CAMPAIGNS_STOPPED = "com.dorbevex.internal.campaigns.STOPPED";
    static final String ACTION_CAMPAIGNS_UPDATED = "com.dorbevex.internal.campaigns.UPDATED";
    static final String ACTION_CAMPAIGNS_RESUME = "com.dorbevex.internal.campaigns.RESUME";

    public static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    public static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";

    static final int DELAY_IN_MILLIS = 1000;
    static final int RETRY_COUNT = 1;
    static final int RETRY_DELAY = 3000;

    /**
     * As an IntentService it handles queued intents one at a time on a worker thread.
     */
    public static class Foreground extends IntentService implements FaInternalComponent {

        private CampaignServiceHelper campaignServiceHelper;

        public Foreground() {
            super("CampaignService.Foreground");
        }

        @Override
        public void init(Hub hub) {
            this.campaignServiceHelper = hub.getCampaignServiceHelper();
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Returns before the helper is touched, because an uninitialized component may still
            // have a null helper.
            if (!NorleNorInternal.componentInit(this)) {
                Log.d(CampaignService.class.getName(), "NorleNor SDK not initialized");
                return;
            }

            campaignServiceHelper.onHandleIntent(intent);

        }
    }


    /**
     * Runs the same handling as Foreground, but as queued work when the app is in the background.
     */
    public static class Background extends JobIntentService implements FaInternalComponent {

        /**
         * JobIntentService needs the same job id for all work enqueued to this class.
         */
        protected static final int JOB_ID = 3333;

        private CampaignServiceHelper campaignServiceHelper;

        public static void enqueueWork(Context context, Intent intent) {
            enqueueWork(context, Background.class, JOB_ID, intent);
        }

        @Override
        public void init(Hub hub) {
            this.campaignServiceHelper = hub.getCampaignServiceHelper();
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        protected void onHandleWork(Intent intent) {
            if (!NorleNorInternal.componentInit(this)) {
                Log.d(getClass().getName(), "NorleNor SDK not initialized...");
                return;
            }

            campaignServiceHelper.onHandleIntent(intent);

        }
    }

}
