/*
 * One condition inside a trigger, parsed from JSON: an identifier, an integer threshold, a
 * comparison operator, a running count and an optional event. isTriggerReached picks one of three
 * checks by identifier: an exact match against the app launch count, membership of the event's
 * area in the matching geofencing areas, or comparing the stored count with the threshold through
 * the operator. The count is not read from JSON; it starts at zero and changes only through
 * setCount.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerEventConf {


    private long databaseId;
    private String identifier;
    private int threshold;
    private Operator operator;
    private int count;
    private CampaignTriggerEvent event;

    private static final String IDENTIFIER_APP_LAUNCH_COUNT = "app_launch_count";
    private static final String IDENTIFIER_LOCATION_EVENT = "location_event";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_THRESHOLD = "threshold";
    private static final String KEY_OPERATOR = "operator";
    private static final String KEY_EVENT = "event";

    public static List<CampaignTriggerEventConf> parseList(final JSONArray jsonArray) throws JSONException {
        final List<CampaignTriggerEventConf> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(parse(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public static CampaignTriggerEventConf parse(final JSONObject jsonObject) throws JSONException {
        final CampaignTriggerEventConf conf = new CampaignTriggerEventConf();
        conf.setIdentifier(jsonObject.optString(KEY_IDENTIFIER));
        // A missing threshold defaults to 1, and the operator falls back to GREATER_THAN when
        // absent or unknown, so the default condition is count >= 1.
        conf.setThreshold(jsonObject.optInt(KEY_THRESHOLD, 1));
        conf.setOperator(Operator.fromString(jsonObject.optString(KEY_OPERATOR)));

        // optJSONObject returns null when the event is absent or not an object, so event stays
        // null instead of the parse throwing.
        final JSONObject eventJSONObject = jsonObject.optJSONObject(KEY_EVENT);
        if (eventJSONObject != null) {
            conf.setEvent(CampaignTriggerEvent.parse(eventJSONObject));
        }
        return conf;
    }

    /* ********************** ********************** Logic ********************** ********************** */

    public boolean isTriggerReached(final List<String> matchingGeofencingAreas, final int launchCount) {
        if (isAppLaunchCount()) {
            // The check is exact equality, not at-least: threshold 3 fires only when launchCount
            // is 3, not 2 or 4.
            return threshold == launchCount;
        } else if (IDENTIFIER_LOCATION_EVENT.equals(identifier) && event != null && event.isLocationInAreaEvent()) {
            // matchingGeofencingAreas must not be null on this path.
            return matchingGeofencingAreas.contains(event.getDetail());
        }
        boolean reached = false;
        // LESSER_THAN and GREATER_THAN are inclusive, matching their "<=" and ">=" forms. Example:
        // count 2 with threshold 2 gives true for LESSER_THAN, GREATER_THAN and EQUAL, and false
        // for both strict operators.
        switch (operator) {
            case LESSER_THAN:
                reached = count <= threshold;
                break;
            case STRICT_LESSER_THAN:
                reached = count < threshold;
                break;
            case GREATER_THAN:
                reached = count >= threshold;
                break;
            case STRICT_GREATER_THAN:
                reached = count  > threshold;
                break;
            case EQUAL:
                reached = count == threshold;
                break;
        }
        return reached;
    }

    public boolean isAppLaunchCount() {
        return IDENTIFIER_APP_LAUNCH_COUNT.equals(identifier);
    }

    public CampaignTriggerEvent getLocationInAreaEvent() {
        CampaignTriggerEvent result = null;
        // Uses the same test as isTriggerReached, so the condition treated as in-area there is the
        // one returned here.
        if(IDENTIFIER_LOCATION_EVENT.equals(identifier) && event != null && event.isLocationInAreaEvent()){
            result = this.event;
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

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public CampaignTriggerEvent getEvent() {
        return event;
    }

    public void setEvent(CampaignTriggerEvent event) {
        this.event = event;
    }
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
