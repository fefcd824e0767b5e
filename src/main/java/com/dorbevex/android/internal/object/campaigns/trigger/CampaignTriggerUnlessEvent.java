/*
 * Holds the unless block of a trigger configuration: a boolean logic and a list of events, each
 * flagged as an unless event during parsing. This class only parses and stores them and does not
 * evaluate them.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerUnlessEvent {

    private long databaseId;
    private BooleanLogic booleanLogic;
    private List<CampaignTriggerEvent> events;

    private static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    private static final String KEY_EVENTS = "events";

    public static CampaignTriggerUnlessEvent parse(final JSONObject jsonObject) throws JSONException {
        final CampaignTriggerUnlessEvent event = new CampaignTriggerUnlessEvent();
        // An absent or unknown boolean_logic leaves null.
        event.setBooleanLogic(BooleanLogic.fromString(jsonObject.optString(KEY_BOOLEAN_LOGIC)));
        // events is required: a missing or non-array value throws JSONException. Passing true
        // marks every parsed event as an unless event.
        event.setEvents(CampaignTriggerEvent.parseList(jsonObject.getJSONArray(KEY_EVENTS), true));
        return event;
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

    public List<CampaignTriggerEvent> getEvents() {
        return events;
    }

    public void setEvents(List<CampaignTriggerEvent> events) {
        this.events = events;
    }
}
