/*
 * Turns a cursor row from the storage tables into the matching domain object, with one method per
 * table, reading each column by name. Integer flag columns become booleans by testing for a value
 * greater than zero, and epoch-millisecond timestamps become Date objects. Enum-like columns are
 * mapped through the fromString or fromOrdinal factories of their types. The class holds no state,
 * and each method expects the cursor to be positioned on a row that has the columns it reads. The
 * campaign and push message readers parse stored JSON and return null when parsing or object
 * creation fails.
 */
package com.dorbevex.android.internal.storage;

import android.database.Cursor;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.Operator;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class StorageUtils {

    private static final Ln logger = new Ln(StorageUtils.class);

    /**
     * Builds the campaign from identifier, type and the parsed content JSON first, then copies the
     * remaining columns onto it, so a null from Campaign.createCampaign skips them. Invalid
     * content JSON is logged and also yields null. A has_trigger value of 2 still reads as true,
     * since only "greater than zero" is tested.
     */
    Campaign getCampaign(Cursor cursor, MessageHandler handler) {
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String contentString = cursor.getString(cursor.getColumnIndex("content"));
        try {
            JSONObject content = new JSONObject(contentString);
            Campaign campaign = Campaign.createCampaign(identifier, type, content, handler);
            if(campaign == null)
                return  null;
            campaign.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
            campaign.setHasTrigger(cursor.getInt(cursor.getColumnIndex("has_trigger")) > 0);
            campaign.setName(cursor.getString(cursor.getColumnIndex("name")));
            // start_date and end_date hold epoch milliseconds.
            campaign.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("start_date"))));
            campaign.setEndDate(new Date(cursor.getLong(cursor.getColumnIndex("end_date"))));
            campaign.setViewed(cursor.getInt(cursor.getColumnIndex("viewed")) > 0);
            campaign.setTriggered(cursor.getInt(cursor.getColumnIndex("triggered")) > 0);
            campaign.setCanceled(cursor.getInt(cursor.getColumnIndex("canceled")) > 0);
            campaign.setDelay(cursor.getInt(cursor.getColumnIndex("in_app_delay")));
            return campaign;
        } catch (JSONException jsonException) {
            logger.e("Unable to getCampaign");
        }
        return null;
    }

    /**
     * Copies _id, boolean_logic and every_time; every_time is true for any stored value above
     * zero.
     */
    CampaignTriggerConf getTriggerConf(Cursor cursor) {
        CampaignTriggerConf trigger = new CampaignTriggerConf();
        trigger.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        trigger.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));
        trigger.setEveryTime(cursor.getInt(cursor.getColumnIndex("every_time")) > 0);

        return trigger;
    }

    CampaignTrigger getTrigger(Cursor cursor) {
        CampaignTrigger trigger = new CampaignTrigger();
        trigger.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        trigger.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));

        return trigger;
    }

    /**
     * Latitude and longitude come back as doubles from the REAL columns, and radius comes back as
     * an int.
     */
    CampaignGeofencingArea getGeofencingArea(Cursor cursor) {
        CampaignGeofencingArea area = new CampaignGeofencingArea();
        area.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        area.setAreaId(cursor.getString(cursor.getColumnIndex("area_id")));
        area.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        area.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        area.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));

        return area;
    }

    CampaignTriggerUnlessEvent getUnlessEvent(Cursor cursor) {
        CampaignTriggerUnlessEvent unlessEvent = new CampaignTriggerUnlessEvent();
        unlessEvent.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        unlessEvent.setBooleanLogic(BooleanLogic.fromString(cursor.getString(cursor.getColumnIndex("boolean_logic"))));

        return unlessEvent;
    }

    /**
     * Copies the stored threshold and count as ints and maps the operator text through
     * Operator.fromString.
     */
    CampaignTriggerEventConf getEventConf(Cursor cursor) {
        CampaignTriggerEventConf eventConf = new CampaignTriggerEventConf();

        eventConf.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        eventConf.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
        eventConf.setThreshold(cursor.getInt(cursor.getColumnIndex("threshold")));
        eventConf.setCount(cursor.getInt(cursor.getColumnIndex("count")));
        eventConf.setOperator(Operator.fromString(cursor.getString(cursor.getColumnIndex("operator"))));

        return eventConf;
    }

    CampaignTriggerEvent getEvent(Cursor cursor) {
        CampaignTriggerEvent event = new CampaignTriggerEvent();
        event.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
        event.setName(cursor.getString(cursor.getColumnIndex("name")));
        event.setUnlessEvent(cursor.getInt(cursor.getColumnIndex("is_unless_event")) > 0);
        // type holds the ordinal of a Log.Type constant, so reordering that enum changes how
        // existing rows are read.
        event.setType(Log.Type.fromOrdinal(cursor.getInt(cursor.getColumnIndex("type"))));
        event.setDetail(cursor.getString(cursor.getColumnIndex("detail_string")));
        event.setHash(cursor.getString(cursor.getColumnIndex("detail_hash")));
        event.setUnlessEventTriggered(cursor.getInt(cursor.getColumnIndex("unless_event_triggered")) > 0);

        return event;
    }

    /**
     * Parses the data column as JSON and lets JsonUtils.create build the message; the id, received
     * date and read flag come from the row's own columns, not from the JSON. Any exception is
     * printed and returns null, and a null from JsonUtils.create is returned as it is.
     */
    FollowMessage getFollowPushMessage(Cursor cursor){
        final String description = cursor.getString(cursor.getColumnIndex("data"));
        final String id = cursor.getString(cursor.getColumnIndex("id"));
        // added_time is read as epoch milliseconds and becomes the message's received date.
        final long date = cursor.getLong(cursor.getColumnIndex("added_time"));
        // Any state other than the read one means unread.
        final boolean isRead = cursor.getLong(cursor.getColumnIndex("state")) == InboxManager.STATE_READ;

        FollowMessage message = null;

        try {
            JSONObject json = new JSONObject(description);
            message = JsonUtils.create(json);
            if (message != null) {
                message.setReceivedDate(new Date(date));
                message.setId(id);
                message.setIsRead(isRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return message;
    }
}
