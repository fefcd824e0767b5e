/*
 * Parses one trigger from JSON, made of a boolean logic and a list of event conditions, and
 * decides whether it fires by folding each condition's result with that logic. The fold starts
 * from the logic's neutral value, and a missing boolean_logic falls back to OR. The class also
 * reports whether its only condition is an app launch count, and finds the first location-in-area
 * event among its conditions.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import com.dorbevex.android.internal.network.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTrigger {

    private long databaseId;
    private BooleanLogic booleanLogic;
    private List<CampaignTriggerEventConf> eventConfs;

    private static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    private static final String KEY_EVENTS_CONF = "events_conf";

    public static List<CampaignTrigger> parseList(final JSONArray jsonArray) throws JSONException {
        final List<CampaignTrigger> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(parse(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public static CampaignTrigger parse(final JSONObject jsonObject) throws JSONException {
        final CampaignTrigger trigger = new CampaignTrigger();
        // optString gives an empty value for an absent key, so fromString returns null here, and
        // isTriggered later treats that as OR.
        trigger.setBooleanLogic(BooleanLogic.fromString(jsonObject.optString(KEY_BOOLEAN_LOGIC)));
        // events_conf is optional. Without it eventConfs stays null, and isTriggered and the
        // helpers below check for that before iterating.
        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_EVENTS_CONF)) {
            trigger.setEventConfs(CampaignTriggerEventConf.parseList(jsonObject.getJSONArray(KEY_EVENTS_CONF)));
        }
        return trigger;
    }

    /* ********************** ********************** Logic ********************** ********************** */

    public boolean isTriggered(final List<String> matchingGeofencingAreas, final int launchCount) {

        // Boolean logic
        final BooleanLogic logic = booleanLogic != null ? booleanLogic : BooleanLogic.OR; // default is inclusive OR

        // Starting from the neutral value lets the first condition decide alone. For example, AND
        // starts at true, so the results [true, false] fold to true and then to false.
        boolean result = logic.getNeutral(); // the neutral value of the boolean logic which will not influence on any result

        // With no conditions the neutral value is returned: true under AND, false under OR or a
        // missing logic.
        if (eventConfs == null)
            return result;

        for (CampaignTriggerEventConf conf : eventConfs) {
            // There is no short-circuit: every condition's isTriggerReached runs even after the
            // result can no longer change.
            result = logic.process(result, conf.isTriggerReached(matchingGeofencingAreas, launchCount));
        }
        return result;
    }

    public boolean hasOnlyAppLaunchCount() {
        // True only when there is exactly one condition and it is the app launch count. An empty
        // list, a longer list or a null list gives false.
        return eventConfs != null && eventConfs.size() == 1 && eventConfs.get(0).isAppLaunchCount();
    }

    public CampaignTriggerEvent getLocationInAreaEvent() {
        CampaignTriggerEvent result = null;
        if (eventConfs == null)
            return result;

        for (CampaignTriggerEventConf eventConf : eventConfs) {
            // Keep the first location-in-area event found
            if(result != null) continue;
            result = eventConf.getLocationInAreaEvent();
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

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public List<CampaignTriggerEventConf> getEventConfs() {
        return eventConfs;
    }

    public void setEventConfs(List<CampaignTriggerEventConf> eventConfs) {
        this.eventConfs = eventConfs;
    }
}
