package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.object.campaigns.LocalNotificationCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives campaign display: queues waiting campaign ids, routes actions to the foreground or
 * background service, and schedules delayed display per campaign type.
 */
public class CampaignServiceHelper {

    private static final Ln logger = new Ln(CampaignServiceHelper.class);

    /**
     * Static, so the pause state is shared by every instance and copied into each Configuration by
     * setConfiguration.
     */
    public static boolean campaignPaused = false;

    /**
     * While set, the shouldDisplay methods send nothing, so only one campaign is shown at a time.
     */
    public final AtomicBoolean isDisplayCampaign = new AtomicBoolean();

    /**
     * For evaluation campaigns, the campaigns must be displayed one after the other
     */
    private final Queue<String> campaignIds = new LinkedList<>();

    /**
     * Stores the PendingIntent for local notification campaigns, mapped by their CampaignId
     */
    private final Map<String, PendingIntent> pendingIntents = new HashMap<>();

    private final ForegroundStateMonitor foregroundStateMonitor;
    private final CancellableHandler campaignHandler;
    private final Database database;
    private final Context context;

    public CampaignServiceHelper(Context context, ForegroundStateMonitor foregroundStateMonitor,
                                 CancellableHandler campaignHandler, Database database) {

        this.foregroundStateMonitor = foregroundStateMonitor;
        this.campaignHandler = campaignHandler;
        this.database = database;
        this.context = context;
    }

    /**
     * Set the different pause states shared across components
     *
     * @param configuration to be set at initialization
     */
    public void setConfiguration(Configuration configuration) {
        configuration.setPauseCampaignDisplay(campaignPaused);
    }

    /**
     * Broadcast receivers or services must handle a given intent
     *
     * @param intent containing the required action
     */
    void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        logger.d("onReceive() - action:" + action + " campaignDisplayed? ");

        Bundle bundle = intent.getExtras();
        if (CampaignService.ACTION_DISPLAY_CAMPAIGN.equals(action)) {
            if (bundle != null) {
                final String campaignId = bundle.getString(CampaignService.EXTRA_CAMPAIGN_ID);
                logger.d("Displaying " + campaignId);

                displayCampaign(campaignId);
            }
        } else if (CampaignService.ACTION_CAMPAIGNS_STOPPED.equals(action)) {
            shouldDisplayCampaign();
        } else if (CampaignService.ACTION_CAMPAIGNS_UPDATED.equals(action)) {
            shouldDisplayCampaign();
        } else if (CampaignService.ACTION_CAMPAIGNS_RESUME.equals(action)) {
            logger.d("Campaign#resumeCampaignDisplayAndPaused");
            shouldDisplayCampaign();
        }
    }

    /**
     * This method should be called every time before displaying an evaluation campaign
     */
    public void shouldDisplayCampaign() {

        boolean isLocalNotification = false;

        String topCampaignId = campaignIds.peek(); // without remove
        if (topCampaignId != null) {
            Campaign topCampaign = database.getCampaign(topCampaignId);
            // getCampaign is assumed to find the queued id; a missing row would throw here.
            isLocalNotification = topCampaign.getCampaignType().equals(Campaign.CampaignType.LOCAL_NOTIFICATION);
        }

        //Pause when not in foreground, assuming all the campaign types are handled here.
        //Unless its a local notification campaign. Since a background service is used when app is backgrounded
        if (!foregroundStateMonitor.isForeground() &&
                !isLocalNotification)
            return;

        if (Configuration.isCampaignPaused())
            return;

        if (isDisplayCampaign.get())
            return;


        // An empty queue polls null, which makes displayCampaign pick the first current campaign
        // from the database.
        displayCampaignIntent(campaignIds.poll());

    }


    /**
     * Unlike shouldDisplayCampaign, this never lets a background display through, even for a local
     * notification.
     */
    public void shouldDisplayCampaignId(String campaignId) {

        //Pause when not in foreground, assuming all the campaign types are handled here
        if (!foregroundStateMonitor.isForeground())
            return;

        if (Configuration.isCampaignPaused())
            return;


        if (isDisplayCampaign.get())
            return;

        displayCampaignIntent(campaignId);

    }

    /**
     * Null or empty lists leave the queue unchanged and trigger no display attempt.
     */
    void addWaiting(List<Campaign> campaignList) {
        if (campaignList == null || campaignList.isEmpty()) return;

        for (Campaign campaign : campaignList) {
            campaignIds.add(campaign.getIdentifier());
        }

        shouldDisplayCampaign();
    }

    private void displayCampaignIntent(String campaignId) {
        Intent intent = createIntent();
        intent.setAction(CampaignService.ACTION_DISPLAY_CAMPAIGN);
        intent.putExtra(CampaignService.EXTRA_CAMPAIGN_ID, campaignId);
        startService(intent);
    }

    public void campaignsStopped(Context context) {
        Intent intent = createIntent();
        intent.setAction(CampaignService.ACTION_CAMPAIGNS_STOPPED);
        startService(intent);
    }

    void campaignsUpdatedIntent() {
        Intent intent = createIntent();
        intent.setAction(CampaignService.ACTION_CAMPAIGNS_UPDATED);
        startService(intent);
    }

    /**
     * Sends the resume action two seconds from now through an alarm instead of right away.
     */
    public void campaignsResume(Context context) {
        logger.d("Campaign#resumeCampaignDisplay");

        Intent intent = createIntent();
        intent.setAction(CampaignService.ACTION_CAMPAIGNS_RESUME);

        AlarmManager alarm =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT means a second resume before the first fires
        // replaces it.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final long delay = TimeUtils.getCurrentTimeMillis() + DateUtils.SECOND_IN_MILLIS * 2;

        if (alarm == null) return;

        alarm.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
    }

    /**
     * Show the campaign
     *
     * @param campaignId is requested for display
     */
    private void displayCampaign(final String campaignId) {
        final Campaign campaign = retrieveCampaign(campaignId);

        if (campaign != null) {
            logger.d("Displaying " + campaign.getIdentifier());

            // If campaign is an every time campaign,
            // the campaign is directly marked as viewed to avoid it to be retrieved as a current campaign
            if (campaign.isEveryTime()) {
                cancelCampaignDisplay(campaign);
                database.markCampaignAsViewed(campaign);
            }

            switch (campaign.getCampaignType()) {
                case IN_APP_TEMPLATE:

                    // A template that is not ready is skipped and the queue is tried again, unless
                    // the template was the first current campaign, picked for an empty queue, which
                    // the retry would pick again.
                    if (InAppTemplateManager.isReadyForDisplay(campaign)) {
                        InAppTemplateCampaign inAppCampaignItem = (InAppTemplateCampaign) campaign;

                        Configuration.setCurrentCampaign(inAppCampaignItem);

                        // Only normal templates are posted here; other templates are just stored
                        // as the current campaign.
                        if (inAppCampaignItem.isNormal())
                            processInAppCampaign(inAppCampaignItem, inAppCampaignItem.getDelay());
                    } else if (campaignId != null) {
                        shouldDisplayCampaign();
                    }
                    break;

                case CLASSIC:
                case EVALUATION:
                    // The campaign is read again when the runnable runs, so a cancel made during
                    // the delay is respected.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            campaignHandler.removeReference(campaignId);
                            final Campaign storedCampaign = retrieveCampaign(campaignId);
                            if (!storedCampaign.isCanceled()) {
                                launchDialogActivity(storedCampaign.getDatabaseId());
                            }
                            //If every time, switch the configuration state to not triggered for letting cycling campaigns be displayed
                            //Otherwise mark it viewed (the configuration remains triggered)
                            if (storedCampaign.isEveryTime()) {
                                storedCampaign.setTriggered(false);
                                database.updateCampaign(storedCampaign);
                            } else {
                                database.markCampaignAsViewed(storedCampaign);
                            }

                        }
                    };
                    // getDelay is in seconds; for example a delay of 3 posts after 3000 ms, keyed
                    // by campaignId so it can be cancelled.
                    campaignHandler.postCancellableDelayed(runnable, campaign.getDelay() * 1000, campaignId);
                    break;

                case IN_APP_URL:
                    processRichCampaign((InAppUrlCampaign) campaign, campaign.getDelay());
                    break;

                case LOCAL_NOTIFICATION:
                    if (Configuration.getPushAuthorization()) {
                        LocalNotificationCampaign localNotificationCampaign = (LocalNotificationCampaign) campaign;
                        Intent notificationIntent = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.notification.locale");
                        notificationIntent.putExtra("message", localNotificationCampaign.getPushJsonData());
                        PendingIntent pendingIntent =
                                PendingIntent.getBroadcast(context, campaignId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        if (alarmManager != null) {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, TimeUtils.getCurrentTimeMillis() + campaign.getDelay() * 1000, pendingIntent);
                        }

                        //Keeping the pending intent in case we want to cancel it
                        pendingIntents.put(campaignId, pendingIntent);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Process the rich campaign to display
     *
     * @param campaign to display
     * @param delay    before displaying
     */
    private void processRichCampaign(final InAppUrlCampaign campaign, long delay) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Removes the handler's reference first, because this delayed post has now fired.
                campaignHandler.removeReference(campaign.getIdentifier());

                final Campaign storedCampaign = retrieveCampaign(campaign.getIdentifier());

                //if autodisplay campaign, the webView is displayed
                if (!storedCampaign.isCanceled()) {
                    if (storedCampaign.getCampaignType() == Campaign.CampaignType.IN_APP_URL) {

                        InAppUrlCampaign urlCampaign = (InAppUrlCampaign) storedCampaign;

                        // When a campaign is not auto-display the URL is broadcast to the app
                        // instead of opening an activity.
                        if (!urlCampaign.isAutoDisplay()) {
                            broadcastRichCampaignDataIntent(urlCampaign);
                        } else {
                            launchInAppUrlActivity(campaign);
                        }
                    } else {
                        launchInAppUrlActivity(campaign);

                    }
                }


                //If every time, switch the configuration state to not triggered for letting cycling campaigns be displayed
                //Otherwise mark it viewed (the configuration remains triggered)
                if (storedCampaign.isEveryTime()) {
                    storedCampaign.setTriggered(false);
                    database.updateCampaign(storedCampaign);
                } else {
                    database.markCampaignAsViewed(storedCampaign);
                }

            }
        };

        campaignHandler.postCancellableDelayed(runnable, delay * 1000, campaign.getIdentifier());
    }

    /**
     * Process the InApp campaign to display
     *
     * @param campaign to display
     * @param delay    before displaying
     */
    private void processInAppCampaign(final InAppTemplateCampaign campaign, long delay) {


        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                campaignHandler.removeReference(campaign.getIdentifier());

                final Campaign storedCampaign = retrieveCampaign(campaign.getIdentifier());

                if (!storedCampaign.isCanceled()) {
                    launchInAppTemplateActivity(campaign);
                }

                //If every time, switch the configuration state to not triggered for letting cycling campaigns be displayed
                //Otherwise mark it viewed (the configuration remains triggered)
                if (storedCampaign.isEveryTime()) {
                    storedCampaign.setTriggered(false);
                    database.updateCampaign(storedCampaign);
                } else {
                    database.markCampaignAsViewed(storedCampaign);
                }

            }
        };

        campaignHandler.postCancellableDelayed(runnable, delay * 1000, campaign.getIdentifier());

    }

    /**
     * A null id selects the first of the current campaigns, or returns null when there are none;
     * callers must handle null.
     */
    private Campaign retrieveCampaign(String campaignId) {
        Campaign campaign = null;
        if (campaignId == null) {
            // No identifier given: take the first current campaign
            List<Campaign> currentCampaigns = database.getCurrentCampaigns(false);
            if (currentCampaigns.isEmpty()) {
                logger.d("No campaigns");
            } else {
                if (currentCampaigns.size() > 1) {
                    logger.d("More than one campaign ! Will only treat the first one");
                }
                campaign = currentCampaigns.get(0);
            }
        } else {
            // This campaign is requested directly by its identifier
            campaign = database.getCampaign(campaignId);
        }
        return campaign;
    }


    private void cancelCampaignDisplay(Campaign campaign) {

        switch (campaign.getCampaignType()) {

            case IN_APP_TEMPLATE:

                InAppTemplateCampaign inAppCampaign = (InAppTemplateCampaign) campaign;

                //Banner/Embed campaigns are not cancelled; other in-app template campaigns are
                if (inAppCampaign.isBanner() || inAppCampaign.isEmbedded()) {
                    return;
                }
            case IN_APP_URL:
            case CLASSIC:
            case EVALUATION:
                campaignHandler.cancelDelayed(campaign.getIdentifier());
                break;
            case LOCAL_NOTIFICATION:
                PendingIntent pendingIntent = pendingIntents.get(campaign.getIdentifier());
                // A local notification is only cancelled if one was scheduled here and push is
                // still authorized; the stored intent is removed only after a successful cancel.
                if (Configuration.getPushAuthorization() && pendingIntent != null) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                        //No longer need to keep the pending intent
                        pendingIntents.remove(campaign.getIdentifier());
                    }
                }
                break;
            default:
                // Types with no pending display go straight on to the next queued campaign.
                shouldDisplayCampaign();
                break;
        }

    }

    /**
     * launches the dialog activity for the campaign
     */
    private void launchDialogActivity(long databaseId) {
        Intent intent = DialogActivity.getIntent(context, databaseId);
        addNeededFlags(intent);
        context.startActivity(intent);
    }


    /**
     * launches the activity which loads the campaign HTML page
     */
    private void launchInAppTemplateActivity(InAppTemplateCampaign campaign) {
        InAppTemplateActivity.launchInAppTemplateCampaignActivity(context, campaign.getIdentifier());
    }

    /**
     * launches the activity which loads the campaign HTML page
     */
    private void launchInAppUrlActivity(InAppUrlCampaign campaign) {
        Intent intent = InAppUrlActivity.getIntent(context, campaign);

        //To be sure there is an activity to handle
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        logger.d("Component found for handling rich campaign: " + componentName);
        if (componentName == null) {
            logger.d("Unable to resolve handler for "
                    + "\n Please add the following configuration to AndroidManifest.xml : \n\n"
                    + " <activity android:name=\"com.dorbevex.android.internal.activities.InAppUrlActivity\"\n"
                    + "            android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n"
                    + "            android:configChanges=\"keyboardHidden|orientation\">\n"
                    + "            <intent-filter>\n"
                    + "                <action android:name=\"%YOUR_APP_PACKAGE_NAME%.RICH_CAMPAIGN_VIEW\"/>\n"
                    + "                <category android:name=\"android.intent.category.BROWSABLE\" />\n"
                    + "                <category android:name=\"android.intent.category.DEFAULT\" />\n"
                    + "            </intent-filter>\n"
                    + "        </activity>"
                    + "\n Trying to use the default handler instead");

            intent = new Intent(context, InAppUrlActivity.class);
            InAppUrlActivity.fillIntentExtras(intent, campaign);

        }

        addNeededFlags(intent);
        context.startActivity(intent);
    }

    private void addNeededFlags(Intent intent) {
        // NEW_TASK is required because these activities are started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    /**
     * Broadcasts intent with the Rich campaign's data ; received by developer
     *
     * @param campaign to display
     */
    private void broadcastRichCampaignDataIntent(InAppUrlCampaign campaign) {
        // The action given here is replaced at once by the campaign's target handler action.
        Intent intent = new Intent("BROADCAST_RICH_CAMPAIGN_DATA");

        intent.setAction(campaign.getIntentTargetHandlerForBroadcast(context));
        intent.putExtra("EXTRA_FA_URL", campaign.getUrl());
        intent.putExtra("EXTRA_FA_TITLE", campaign.getTitle());
        intent.putExtra("EXTRA_FA_CUSTOM_PARAMS", campaign.getCustomParameters());
        context.sendBroadcast(intent);
        logger.d("Broadcast sent");
    }

    /**
     * Create the intent according to the monitored foreground
     *
     * @return the intent
     */
    private Intent createIntent() {
        // Must match startService: a Foreground intent is started directly, a Background one is
        // enqueued as work.
        if (foregroundStateMonitor.isForeground()) {
            return new Intent(context, CampaignService.Foreground.class);
        } else {
            return new Intent(context, CampaignService.Background.class);
        }
    }

    /**
     * Start a service from an intent
     *
     * @param intent containing the action
     */
    private void startService(Intent intent) {
        if (foregroundStateMonitor.isForeground()) {
            context.startService(intent);
        } else {
            CampaignService.Background.enqueueWork(context, intent);
        }
    }

}
