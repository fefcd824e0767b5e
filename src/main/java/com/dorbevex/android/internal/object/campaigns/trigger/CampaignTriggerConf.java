/*
 * Holds a campaign's trigger configuration parsed from JSON: an every-time flag, a boolean logic,
 * a list of triggers, geofencing areas and an optional unless block. Parsing hands each nested
 * part to its own parse method, and any part whose key is absent stays null. Geofences are exposed
 * as a list that is never null. The location-in-area lookup searches the triggers in order.
 * isEveryTime is derived rather than returned as stored: it is forced off when the only trigger
 * holds a single app launch count condition.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import com.dorbevex.android.internal.network.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerConf {

    private long databaseId;
    private boolean isEveryTime;
    private BooleanLogic booleanLogic;

    private List<CampaignTrigger> campaignTriggers;
    private List<CampaignGeofencingArea> geofencingAreas;
    private CampaignTriggerUnlessEvent unlessEvent;

    private static final String KEY_TRIGGERS = "triggers";
    private static final String KEY_GEOFENCING_AREAS = "geofencing_areas";
    private static final String KEY_UNLESS_EVENTS = "unless_events";
    private static final String KEY_EVERY_TIME = "every_time";
    private static final String KEY_BOOLEAN_LOGIC = "boolean_logic";

    public static CampaignTriggerConf parse(final JSONObject jsonObject) throws JSONException {
        final CampaignTriggerConf conf = new CampaignTriggerConf();
        // every_time is required. getBoolean throws JSONException when the key is absent or not
        // boolean-like, which aborts the whole parse.
        conf.setEveryTime(jsonObject.getBoolean(KEY_EVERY_TIME));
        // An absent or unknown boolean_logic leaves null. Within this class that value is only
        // exposed through the getter.
        conf.setBooleanLogic(BooleanLogic.fromString(jsonObject.optString(KEY_BOOLEAN_LOGIC)));
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_TRIGGERS)) {
            conf.setCampaignTriggers(CampaignTrigger.parseList(jsonObject.getJSONArray(KEY_TRIGGERS)));
        }
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_GEOFENCING_AREAS)) {
            conf.setGeofencingAreas(CampaignGeofencingArea.parseList(jsonObject.getJSONArray(KEY_GEOFENCING_AREAS)));
        }
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_UNLESS_EVENTS)) {
            conf.setUnlessEvent(CampaignTriggerUnlessEvent.parse(jsonObject.getJSONObject(KEY_UNLESS_EVENTS)));
        }
        return conf;
    }


    /* ********************** ********************** GEOFENCING ********************** ********************** */

    public List<CampaignGeofencingArea> getAllGeofences() {
        // With no parsed areas a fresh empty list is returned, so callers can iterate without a
        // null check, but anything added to it is not kept. When areas exist the stored list
        // itself is returned, so changing it changes this object.
        return geofencingAreas == null ? new ArrayList<>() : geofencingAreas;
    }

    public CampaignTriggerEvent getLocationInAreaEvent() {
        CampaignTriggerEvent result = null;
        if (campaignTriggers == null)
            return result;

        for (CampaignTrigger trigger : campaignTriggers) {
            // Keep the first location-in-area event found
            if(result != null) continue;
            result = trigger.getLocationInAreaEvent();
        }

        return result;
    }

    /**********************************************************************************************/
    /* ********************************* PROPERTIES GETTERS/SETTERS ********************************/
    /**********************************************************************************************/

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public boolean isEveryTime() {
        // Example: every_time true with one trigger whose single condition is app_launch_count
        // gives false. With two triggers, or one trigger with two conditions, the stored flag is
        // returned.
        return isEveryTime && !hasOnlyAppLaunchCount();
    }

    private boolean hasOnlyAppLaunchCount() {
        // Both levels must be singletons: exactly one trigger, and that trigger has exactly one
        // condition, which is the launch count.
        return campaignTriggers != null && campaignTriggers.size() == 1 && campaignTriggers.get(0).hasOnlyAppLaunchCount();
    }

    public void setEveryTime(boolean everyTime) {
        isEveryTime = everyTime;
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public List<CampaignTrigger> getCampaignTriggers() {
        return campaignTriggers;
    }

    public void setCampaignTriggers(List<CampaignTrigger> campaignTriggers) {
        this.campaignTriggers = campaignTriggers;
    }

    public List<CampaignGeofencingArea> getGeofencingAreas() {
        return geofencingAreas;
    }

    public void setGeofencingAreas(List<CampaignGeofencingArea> geofencingAreas) {
        this.geofencingAreas = geofencingAreas;
    }

    public CampaignTriggerUnlessEvent getUnlessEvent() {
        return unlessEvent;
    }

    public void setUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        this.unlessEvent = unlessEvent;
    }
}
