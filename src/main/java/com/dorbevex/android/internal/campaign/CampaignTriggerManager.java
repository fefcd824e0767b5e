/*
 * Evaluates the campaigns held in memory against location, diagnosis text, app launch count and
 * logged events, and writes their state changes to Database. loadCampaigns fills the shared list
 * that every other method reads, so it must run first or the other methods find nothing to
 * process. Incoming logs raise trigger-event counts and flag unless events.
 * processTriggeredCampaigns then marks campaigns whose triggers are met, and
 * processCanceledCampaigns cancels triggered ones whose unless conditions hold. Each of these
 * saves the campaign back and writes an automatic log entry.
 */
package com.dorbevex.android.internal.campaign;

import android.location.Location;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.storage.Database;

import java.util.ArrayList;
import java.util.List;

public class CampaignTriggerManager {
    private final LogManager logManager;
    private final Database database;
    /**
     * Only loadCampaigns replaces the contents; the processing methods change the Campaign objects
     * inside it and save them one by one.
     */
    private final List<Campaign> campaigns = new ArrayList<>();
    /**
     * Read once when the manager is created, so every shouldTrigger call from this instance sees
     * that launch count.
     */
    private final int appLaunchCount = Configuration.getAppLaunchCount();

    public CampaignTriggerManager(Database database, LogManager logManager) {
        this.database = database;
        this.logManager = logManager;
    }

    /**
     * Clears before adding rather than appending, so repeated loads do not duplicate campaigns.
     */
    public synchronized void loadCampaigns() {
        List<Campaign> currentCampaigns = database.getCurrentCampaigns(true);

        if (!campaigns.isEmpty()) {
            campaigns.clear();
        }

        campaigns.addAll(currentCampaigns);
    }

    /**
     * Flattens the geofences of all loaded campaigns; the result is empty when nothing is loaded.
     */
    public List<CampaignGeofencingArea> getAllGeofencingAreas() {
        List<CampaignGeofencingArea> geofences = new ArrayList<>();

        for (Campaign campaign : campaigns) {
            List<? extends CampaignGeofencingArea> geofencingAreas = campaign.getAllGeofences();
            geofences.addAll(geofencingAreas);
        }

        return geofences;
    }

    /**
     * The local list shadows the field and holds only the campaigns that trigger in this call.
     */
    public List<Campaign> processTriggeredCampaigns(Location location, String diagnosis) {
        List<Campaign> campaigns = new ArrayList<>();

        for (Campaign campaign : this.campaigns) {
            // Captured before shouldTrigger runs, so the filter and the log decision below both
            // use the state the campaign had on entry.
            boolean wasTriggeredBeforeEvaluation = campaign.isTriggered();

            // A campaign that has already triggered is evaluated again only if it is every-time;
            // e.g. a triggered one-off campaign is skipped without calling shouldTrigger.
            boolean shouldBeProcessed = !wasTriggeredBeforeEvaluation || campaign.isEveryTime();
            if (!shouldBeProcessed || !campaign.shouldTrigger(location, diagnosis, appLaunchCount)) {
                continue;
            }

            // Logs on the first trigger, or when a canceled every-time campaign triggers again; an
            // every-time campaign that triggers again while not canceled is saved and returned
            // without a log.
            if (!wasTriggeredBeforeEvaluation || campaign.isCanceled()) {
                logManager.log(Log.Type.AUTOMATIC, "FALogNameTriggersReached", campaign.getIdentifier());
            }

            campaign.setTriggered(true);
            database.updateCampaign(campaign);
            campaigns.add(campaign);
        }
        return campaigns;
    }

    /**
     * Cancels each triggered campaign that is not yet canceled and whose shouldCancel holds.
     * Because of the isCanceled check, a campaign that stays canceled is not returned or logged
     * again on later calls.
     */
    public List<Campaign> processCanceledCampaigns() {
        List<Campaign> campaigns = new ArrayList<>();
        for (Campaign campaign : this.campaigns) {
            if (!campaign.isTriggered() || campaign.isCanceled() || !campaign.shouldCancel()) {
                continue;
            }

            campaign.setCanceled(true);
            database.updateCampaign(campaign);
            campaigns.add(campaign);
            logManager.log(Log.Type.AUTOMATIC, "FALogNameUnlessConditionsReached", campaign.getIdentifier());
        }
        return campaigns;
    }

    /**
     * Null logs are ignored. The event configurations of every loaded campaign are checked,
     * whether or not that campaign has triggered yet.
     */
    public void incrementEventCountForLog(Log log, Location location) {
        if (log == null) {
            return;
        }

        List<CampaignTriggerEventConf> triggerEventConfs = getCampaignTriggerEventConfList();
        for (CampaignTriggerEventConf triggerEventConf : triggerEventConfs) {
            incrementEventCountForLogIfNecessary(log, triggerEventConf, location);
        }
    }

    /**
     * Unlike counting, only campaigns that have already triggered contribute unless events, so a
     * matching log that arrives before the trigger is not recorded.
     */
    public void trigUnlessEventForLog(Log log, Location location) {
        if (log == null) {
            return;
        }

        List<CampaignTriggerEvent> unlessEvents = getCampaignTriggerUnlessEventList();
        for (CampaignTriggerEvent event : unlessEvents) {
            trigUnlessEventForLogIfNecessary(log, event, location);
        }
    }

    private List<CampaignTriggerEventConf> getCampaignTriggerEventConfList() {
        List<CampaignTriggerEventConf> campaignTriggerEventConfs = new ArrayList<>();
        for (Campaign campaign : this.campaigns) {
            List<CampaignTriggerEventConf> triggerEventConfs = campaign.getAllTriggerEventConfs();
            // Campaigns without trigger configurations return null and add nothing.
            if (triggerEventConfs != null) {
                campaignTriggerEventConfs.addAll(triggerEventConfs);
            }
        }

        return campaignTriggerEventConfs;
    }

    private List<CampaignTriggerEvent> getCampaignTriggerUnlessEventList() {
        List<CampaignTriggerEvent> campaignUnlessEvents = new ArrayList<>();
        for (Campaign campaign : this.campaigns) {
            if (!campaign.isTriggered()) {
                continue;
            }

            List<CampaignTriggerEvent> unlessEvents = campaign.getAllUnlessEvents();
            if (unlessEvents != null) {
                campaignUnlessEvents.addAll(unlessEvents);
            }
        }

        return campaignUnlessEvents;
    }

    /**
     * Configurations without an event are skipped.
     */
    private void incrementEventCountForLogIfNecessary(Log log, CampaignTriggerEventConf triggerEventConf, Location location) {
        CampaignTriggerEvent triggerEvent = triggerEventConf.getEvent();
        if (triggerEvent == null) {
            return;
        }

        boolean isLogTriggered = triggerEvent.isTriggeredByLog(log, location);

        if (isLogTriggered) {
            // Adds one per matching log and saves at once; e.g. a count of 2 becomes 3 in memory
            // and in the database.
            triggerEventConf.setCount(triggerEventConf.getCount() + 1);

            database.updateCampaignEventConf(triggerEventConf);
        }
    }

    /**
     * Only sets the flag to true and saves it; nothing here clears it.
     */
    private void trigUnlessEventForLogIfNecessary(Log log, CampaignTriggerEvent unlessEvent, Location location) {
        if (unlessEvent == null) {
            return;
        }

        boolean isLogTriggered = unlessEvent.isTriggeredByLog(log, location);

        if (isLogTriggered) {
            unlessEvent.setUnlessEventTriggered(true);

            database.updateCampaignEvent(unlessEvent);
        }
    }
}
