/*
 * Describes one event a campaign listens for, parsed from JSON as a log type, a name, and an
 * optional detail and hash, and decides whether a given Log matches it. Enter-area and exit-area
 * events match automatic logs with fixed names by comparing details alone. Any other event must
 * match the log's name and type, then its detail when one is set. It is finally rejected when the
 * attached campaign has a location-in-area event whose area is not among the areas matching the
 * location. That last check runs only after setCampaign has supplied a campaign, and while the
 * campaign is null the check passes.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerEvent {

    private long databaseId;
    private Log.Type type;
    private String name;
    private String detail;
    private String hash;
    /**
     * Set for events parsed from an unless list. isTriggeredByLog does not read either unless
     * flag.
     */
    private boolean isUnlessEvent;
    private boolean isUnlessEventTriggered;
    /**
     * Owning campaign, supplied through setCampaign. Only the location-in-area check reads it.
     */
    private Campaign campaign;

    /**
     * isTriggeredByLog compares these names against the event name, ignoring case.
     */
    public static final String EVENT_NAME_ENTER_AREA = "EnterArea";
    public static final String EVENT_NAME_EXIT_AREA = "ExitArea";
    private static final String EVENT_NAME_IS_IN_AREA = "IsInArea";

    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_DETAIL_STRING = "detail_string";
    private static final String KEY_DETAIL_HASH = "detail_hash";

    /**
     * The same isUnlessEvent value is applied to every parsed event, so one list is either all
     * unless events or all normal ones.
     */
    public static List<CampaignTriggerEvent> parseList(final JSONArray jsonArray, final boolean isUnlessEvent) throws JSONException {
        final List<CampaignTriggerEvent> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            final CampaignTriggerEvent campaignTriggerEvent = parse(jsonArray.getJSONObject(i));
            campaignTriggerEvent.setUnlessEvent(isUnlessEvent);
            list.add(campaignTriggerEvent);
        }
        return list;
    }

    public static CampaignTriggerEvent parse(final JSONObject jsonObject) throws JSONException {
        final CampaignTriggerEvent event = new CampaignTriggerEvent();
        // type must be an integer passed to Log.Type.fromOrdinal, and name is required too. A
        // missing detail or hash becomes an empty value through optString.
        event.setType(Log.Type.fromOrdinal(jsonObject.getInt(KEY_TYPE)));
        event.setName(jsonObject.getString(KEY_NAME));
        event.setDetail(jsonObject.optString(KEY_DETAIL_STRING));
        event.setHash(jsonObject.optString(KEY_DETAIL_HASH));
        return event;
    }

    /* ********************** ********************** Logic ********************** ********************** */

    public boolean isTriggeredByLog(final Log log, final Location location) {
        // The enter and exit cases return early on the detail comparison alone. They skip the name
        // and type match and the location-in-area check below, and here an empty detail does not
        // act as a wildcard.
        if (name.equalsIgnoreCase(EVENT_NAME_ENTER_AREA)
                && "FALogNameUserEnteredArea".equalsIgnoreCase(log.getName())
                && Log.Type.AUTOMATIC == log.getLogType()) {
            return log.getDetails().toString().equalsIgnoreCase(detail);
        } else if (name.equalsIgnoreCase(EVENT_NAME_EXIT_AREA)
                && "FALogNameUserExitedArea".equalsIgnoreCase(log.getName())
                && Log.Type.AUTOMATIC == log.getLogType()) {
            return log.getDetails().toString().equalsIgnoreCase(detail);
        }
        if (!name.equalsIgnoreCase(log.getName()) || type != log.getLogType())
            return false;
        // An empty or null detail accepts any log details. Otherwise the details' text form must
        // equal the detail, ignoring case.
        if (!(TextUtils.isEmpty(detail) || log.getDetails().toString().equalsIgnoreCase(detail)))
            return false;

        return !isDisabledByLocationInAreaEvent(location, log.getName());
    }

    public boolean isLocationInAreaEvent() {
        // Unlike the name matching above, this comparison is case-sensitive.
        return EVENT_NAME_IS_IN_AREA.equals(name);
    }

    /**
     * Returns true only when a campaign is attached, that campaign has a location-in-area event,
     * and that event's detail is absent from the areas matching the location and log name. Any
     * missing piece leaves the result false.
     */
    private boolean isDisabledByLocationInAreaEvent(final Location location, final String logName) {
        boolean result = false;

        // If we have a campaign that has a locationInArea trigger
        if (campaign != null) {
            final CampaignTriggerEvent locationInAreaEvent = campaign.getLocationInAreaEvent();
            if (locationInAreaEvent != null) {
                // Example: the campaign's in-area event names area "A" and only "B" matches the
                // location, so contains fails and the log is rejected.
                result = !campaign.getMatchingGeofencingAreas(location, logName).contains(locationInAreaEvent.getDetail());
            }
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

    public Log.Type getType() {
        return type;
    }

    public void setType(Log.Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isUnlessEvent() {
        return isUnlessEvent;
    }

    public void setUnlessEvent(boolean unlessEvent) {
        isUnlessEvent = unlessEvent;
    }

    public boolean isUnlessEventTriggered() {
        return isUnlessEventTriggered;
    }

    public void setUnlessEventTriggered(boolean isTriggered) {
        isUnlessEventTriggered = isTriggered;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }
}
