/*
 * Turns campaign JSON into typed campaign objects and answers whether a campaign should fire or be
 * cancelled. parse reads the required type and identifier, then createCampaign picks a subclass by
 * the type string; that subclass's parse sets the type, the identifier and its own content fields.
 * parse then fills the shared fields: name, dates, content string, delay, trigger configuration
 * and the raw JSON. shouldTrigger and shouldCancel fold trigger and unless-event results with the
 * configured BooleanLogic. Only identifier, content and delay survive parceling, and equals and
 * hashCode compare identifier alone, so identifier must be set before either is used.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.FollowPushAdapter;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Parcelable, FollowPushAdapter {

    private static final Ln logger = new Ln(Campaign.class);
    /**
     * JSON keys read by parse; when an instant key and a date key are both present, the instant
     * key wins.
     */
    private static final String KEY_CAMPAIGN_IDENTIFIER          = "identifier";
    private static final String KEY_CAMPAIGN_TYPE                = "type";
    private static final String KEY_CAMPAIGN_NAME                = "name";
    private static final String KEY_CAMPAIGN_START_DATE          = "start_date";
    private static final String KEY_CAMPAIGN_END_DATE            = "end_date";
    private static final String KEY_CAMPAIGN_START_INSTANT       = "start_instant";
    private static final String KEY_CAMPAIGN_END_INSTANT         = "end_instant";
    private static final String KEY_CAMPAIGN_CONTENTS            = "contents";
    private static final String KEY_CAMPAIGN_DELAY               = "delay";
    private static final String KEY_CAMPAIGN_TRIGGERS_CONF       = "triggers_conf";

    /**
     * Set only through setDatabaseId, never from JSON, and not written to a Parcel.
     */
    private long                        databaseId;
    private String                      identifier;
    private String                      name;
    private CampaignType                type;
    private Date                        startDate;
    private Date                        endDate;
    private String                      content;
    /**
     * Records whether triggers_conf was present, independently of whether a trigger configuration
     * was actually parsed.
     */
    private boolean                     hasTrigger;
    /**
     * These three flags are never read from JSON or a Parcel; they start false and change only
     * through their setters.
     */
    private boolean                     isViewed;
    private boolean                     isTriggered;
    private boolean                     isCanceled;
    private int                         delay;
    /**
     * Null when the JSON had no triggers_conf; every trigger query here except
     * getMatchingGeofencingAreas checks for null first.
     */
    private CampaignTriggerConf         triggerConf;
    /**
     * The whole campaign JSON, kept so follow messages can carry it; only parse sets it, so
     * campaigns built from a Parcel or the no-arg constructor leave it null.
     */
    private JSONObject                  rawData;

    // SERVICE //

    public static List<Campaign> parseList(JSONObject campaignsJson, MessageHandler hmh) throws JSONException {
        // Every value in campaignsJson must be a JSON object; one that is not makes getJSONObject
        // throw and aborts the whole list. The map key itself is ignored, since the identifier
        // comes from inside each object.
        List<Campaign> campaignList = new ArrayList<>();
        for (Iterator<String> it = campaignsJson.keys(); it.hasNext(); ) {
            String campaignKey = it.next();
            Campaign campaign = parse(campaignsJson.getJSONObject(campaignKey), hmh);
            // parse returns null for a missing contents object or an unknown type; such entries
            // are skipped rather than failing the list.
            if (campaign != null) {
                campaignList.add(campaign);
            }
        }
        return campaignList;
    }

    public static Campaign parse(JSONObject jsonCampaign, MessageHandler hmh) throws JSONException {
        // Both keys are required: getString throws JSONException when either is missing, and the
        // exception propagates to the caller.
        String campaignType = jsonCampaign.getString(KEY_CAMPAIGN_TYPE);
        String campaignIdentifier = jsonCampaign.getString(KEY_CAMPAIGN_IDENTIFIER);

        // A missing or non-object contents value yields null instead of an exception, so the
        // campaign is dropped quietly.
        JSONObject campaignContent = jsonCampaign.optJSONObject(KEY_CAMPAIGN_CONTENTS);
        if (campaignContent == null) {
            return null;
        }
        // The subclass parser sets type and identifier, so those two are in place before the
        // shared fields below are filled.
        Campaign campaign = createCampaign(campaignIdentifier, campaignType, campaignContent, hmh);
        if(campaign == null) {
            return null;
        }

       //set raw data for creating message for follow push
        campaign.rawData = jsonCampaign;

        // Name
        String campaignName = jsonCampaign.getString(KEY_CAMPAIGN_NAME);
        // Name is required; a missing name throws after the subclass has already been built.
        campaign.setName(campaignName);
        // StartDate
        Date startDate = jsonCampaign.has(KEY_CAMPAIGN_START_INSTANT)
                ? DateUtils.parseDate(jsonCampaign.getString(KEY_CAMPAIGN_START_INSTANT))
                : JsonUtils.dateForKey(jsonCampaign, KEY_CAMPAIGN_START_DATE);
        // Example: with start_instant "x" and start_date "y" both present, only "x" is parsed,
        // through DateUtils.parseDate.
        campaign.setStartDate(startDate);
        // EndDate
        Date endDate = jsonCampaign.has(KEY_CAMPAIGN_END_INSTANT)
                ? DateUtils.parseDate(jsonCampaign.getString(KEY_CAMPAIGN_END_INSTANT))
                : JsonUtils.dateForKey(jsonCampaign, KEY_CAMPAIGN_END_DATE);
        campaign.setEndDate(endDate);
        // CampaignContent
        campaign.setContent(jsonCampaign.getJSONObject(KEY_CAMPAIGN_CONTENTS).toString());
        // Delay
        campaign.setDelay(jsonCampaign.optInt(KEY_CAMPAIGN_DELAY, 0));
        // Triggers
        boolean   hasTrigger      = JsonUtils.isValuePresentForKey(jsonCampaign, KEY_CAMPAIGN_TRIGGERS_CONF);
        if (hasTrigger) {
            // If triggers_conf is present but not an object, optJSONObject gives null, and that
            // null is passed on to CampaignTriggerConf.parse.
            campaign.setTriggerConf(CampaignTriggerConf.parse(jsonCampaign.optJSONObject(KEY_CAMPAIGN_TRIGGERS_CONF)));
        }
        campaign.setHasTrigger(hasTrigger);

        return campaign;
    }

    /**
     * Flattens the event configurations of every trigger, in trigger order. It gives an empty new
     * list when there is no trigger configuration and skips triggers whose list is null.
     */
    public List<CampaignTriggerEventConf> getAllTriggerEventConfs() {
        List<CampaignTriggerEventConf> allTriggerEventConfs = new ArrayList<>();
        if (triggerConf == null) {
            return allTriggerEventConfs;
        }
        List<CampaignTrigger> campaignTriggers = triggerConf.getCampaignTriggers();
        for (CampaignTrigger campaignTrigger : campaignTriggers) {
            List<CampaignTriggerEventConf> eventsConf = campaignTrigger.getEventConfs();
            if (eventsConf != null) {
                allTriggerEventConfs.addAll(eventsConf);
            }
        }
        return allTriggerEventConfs;
    }

    /**
     * Gives a fresh empty list when there is no configuration or no unless event; otherwise it
     * returns the unless event's own list as is, which shouldCancel treats as possibly null.
     */
    public List<CampaignTriggerEvent> getAllUnlessEvents() {
        if (triggerConf == null) {
            return new ArrayList<>();
        }
        CampaignTriggerUnlessEvent campaignTriggerUnlessEvent = triggerConf.getUnlessEvent();
        if(campaignTriggerUnlessEvent == null) {
            return new ArrayList<>();
        }
        return campaignTriggerUnlessEvent.getEvents();
    }

    /**
     * Matching ignores case and accepts any string listed for a type, so "classic", "CLASSIC" and
     * "automated_classic" all build a ClassicCampaign. Only the classic parser receives the
     * handler. BANNER_VIEW and EMBEDDED_VIEW have no branch, so they are logged as unknown and
     * give null.
     */
    public static Campaign createCampaign(String identifier, String type, JSONObject content,MessageHandler hmh) throws JSONException {
        Campaign campaign;
        if (CampaignType.CLASSIC.matchString(type)) {
            campaign = ClassicCampaign.parse(identifier, content, hmh);
        } else if (CampaignType.EVALUATION.matchString(type)) {
            campaign = EvaluationCampaign.parse(identifier, content);
        } else if (CampaignType.IN_APP_URL.matchString(type)) {
            campaign = InAppUrlCampaign.parse(identifier, content);
        } else if (CampaignType.LOCAL_NOTIFICATION.matchString(type)) {
            campaign = LocalNotificationCampaign.parse(identifier, content);
        } else if (CampaignType.IN_APP_TEMPLATE.matchString(type)) {
            campaign = InAppTemplateCampaign.parse(identifier, content);
        } else {
            logger.e("Unknown type : " + type);
            return null;
        }
        return campaign;
    }

    /**
     * Returns false when there is no configuration or trigger list. Otherwise it starts from the
     * logic's neutral value and folds in each trigger's result in order, defaulting to OR when no
     * logic is set; an empty trigger list returns the neutral value.
     */
    public boolean shouldTrigger(Location location, String event, int count) {
        if (triggerConf == null ) {
            return false;
        }
        List<CampaignTrigger> triggers = triggerConf.getCampaignTriggers();
        if(triggers == null) {
            return false;
        }
        BooleanLogic booleanLogic = triggerConf.getBooleanLogic();
        if(booleanLogic == null) {
            booleanLogic = BooleanLogic.OR;
        }
        boolean value = booleanLogic.getNeutral();
        // Computed once and shared by every trigger; a null location or any event other than area
        // entry gives an empty list.
        List<String> triggeredGeofencingAreas = getMatchingGeofencingAreas(location, event);
        for (CampaignTrigger trigger : triggers) {
            boolean triggered = trigger.isTriggered(triggeredGeofencingAreas, count);
            value = booleanLogic.process(value, triggered);
        }
        return value;
    }

    /**
     * Only the event "FALogNameUserEnteredArea", matched ignoring case, collects areas; any other
     * event returns an empty list even when the location lies inside an area. Callers passing a
     * non-null location need a non-null triggerConf, which shouldTrigger checks before calling.
     */
    public List<String> getMatchingGeofencingAreas(Location location, String event) {
        List<String> triggeredGeofencingAreas = new ArrayList<>();
        if (location == null) {
            return triggeredGeofencingAreas;
        }
        List<CampaignGeofencingArea> campaignGeofencingAreas = this.triggerConf.getGeofencingAreas();
        if (campaignGeofencingAreas != null) {
            for (CampaignGeofencingArea area: campaignGeofencingAreas) {
                float distance = location.distanceTo(area.getLocation());
                // distanceTo gives meters and the test is strict: with radius 100, a distance of
                // 99.5 is inside but exactly 100 is not.
                if("FALogNameUserEnteredArea".equalsIgnoreCase(event) && distance < area.getRadius()) {
                    triggeredGeofencingAreas.add(area.getAreaId());
                }
            }
        }
        return triggeredGeofencingAreas;
    }
    /**
     * Mirrors shouldTrigger for unless events: false without a configuration or unless event, OR
     * when no logic is set, and the neutral value when the event list is null or empty.
     */
    public boolean shouldCancel() {
        if (triggerConf == null ) {
            return false;
        }
        CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
        if(unlessEvent == null) {
            return false;
        }
        BooleanLogic booleanLogic = unlessEvent.getBooleanLogic();
        if(booleanLogic == null) {
            booleanLogic = BooleanLogic.OR;
        }
        boolean value = booleanLogic.getNeutral();
        List<CampaignTriggerEvent> events = unlessEvent.getEvents();
        if(events == null) {
            return value;
        }
        for (CampaignTriggerEvent event : events) {
            boolean triggered = event.isUnlessEventTriggered();
            value = booleanLogic.process(value, triggered);
        }
        return value;
    }

    /**
     * A fresh empty list stands in for a missing configuration, so callers can iterate without a
     * null check.
     */
    public List<? extends CampaignGeofencingArea> getAllGeofences() {
        if(triggerConf == null) {
            return new ArrayList<>();
        }
        return triggerConf.getAllGeofences();
    }

    /**
     * Campaigns without a trigger configuration never count as every-time.
     */
    public boolean isEveryTime() {
        if(triggerConf == null) {
            return false;
        }
        return triggerConf.isEveryTime();
    }

    /**
     * Null both when there is no configuration and whenever the configuration itself returns null.
     */
    public CampaignTriggerEvent getLocationInAreaEvent() {
        if(triggerConf == null) {
            return null;
        }
        return triggerConf.getLocationInAreaEvent();
    }

    public long getDatabaseId() {
        return this.databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }
    /**
     * @return Identifier of the campaign.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Package-private so only parsing code in this package sets it; equals and hashCode depend on
     * it being non-null.
     */
    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }


    public CampaignType getCampaignType() {
        return type;
    }

    /**
     * Subclass parsers set this; delete compares against it, so it must be set before delete runs.
     */
    void setType(CampaignType type) {
        this.type = type;
    }

    public boolean hasTrigger() {
        return hasTrigger;
    }

    public void setHasTrigger(boolean hasTrigger) {
        this.hasTrigger = hasTrigger;
    }


    /**
     * @return Name of the campaign.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * @return Start date of the campaign.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }


    /**
     * @return End date of the campaign.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }


    /**
     * @return Content of the campaign.
     */
    public String getContent() {
        return content;
    }

    /**
     * Package-private; parse sets it to the serialized contents object.
     */
    void setContent(String content) {
        this.content = content;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public void setViewed(boolean viewed) {
        isViewed = viewed;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public CampaignTriggerConf getTriggerConf() {
        return triggerConf;
    }

    public void setTriggerConf(CampaignTriggerConf triggerConf) {
        this.triggerConf = triggerConf;
    }

    public boolean isTriggered() {
        return isTriggered;
    }

    public void setTriggered(boolean triggered) {
        isTriggered = triggered;
    }

    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    public boolean isCanceled(){
        return isCanceled;
    }

    @Override
    public String toString() {
        return "Campaign{" +
                "databaseId=" + databaseId +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", type=" + type +
                ", content='" + content + '\'' +
                ", isViewed=" + isViewed + '\'' +
                ", isTriggered=" + isTriggered + '\'' +
                ", isCanceled=" + isCanceled + '\'' +
                ", delay=" + delay + '\'' +
                '}';
    }

    /**
     * Each constant lists the type strings it accepts; the first is the canonical one, and every
     * constant passes at least one.
     */
    public enum CampaignType {

        IN_APP_TEMPLATE("faiatemplate", "automated_faiatemplate"),

        CLASSIC("classic", "automated_classic"),
        
        IN_APP_URL("rich", "automated_rich"),

        EVALUATION("evaluation", "automated_evaluation"),

        LOCAL_NOTIFICATION("local_notif"),

        BANNER_VIEW("banner_view"),
        EMBEDDED_VIEW("embedded_view");

        private final String[] values;

        CampaignType(String... types) {
            values = types;
        }

        /**
         * Ignores case and checks every accepted string; a null argument matches nothing, because
         * equalsIgnoreCase(null) is false.
         */
        boolean matchString(String str) {
            for (String type : values) {
                if (type.equalsIgnoreCase(str)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The first accepted string, e.g. "classic" for CLASSIC rather than "automated_classic".
         */
        public String getValue() {
            return values[0];
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these three values are written, and Campaign(Parcel) must read them in this same
        // order; type, dates, triggers, flags and any subclass fields are not carried over.
        dest.writeString(identifier);
        dest.writeString(content);
        dest.writeInt(delay);
    }

    /**
     * Used by the subclass parsers, which fill fields through the setters.
     */
    public Campaign() {}

    /**
     * To use with a {@link Parcel}
     *
     * @param in {@link Parcel} representation of a {@link Campaign}
     */
    Campaign(Parcel in) {
        // Reads in write order: identifier, content, delay; every other field keeps its default,
        // so type is null.
        identifier = in.readString();
        content = in.readString();
        delay = in.readInt();
    }

    /**
     * To use with a {@link Parcel}
     */
    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        // Always rebuilds a base Campaign, never a subclass, whatever was written.
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    @Override
    public int hashCode() {
        // Consistent with equals because both use only identifier; it throws NullPointerException
        // when identifier is null.
        return identifier.hashCode();
    }

    /**
     * Two {@link Campaign}s are equal if they have the same identifier.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Campaign)) {
            return false;
        }
        Campaign campaign = (Campaign) o;
        // Any two campaigns with the same identifier are equal, even when their classes or types
        // differ.
        return this.identifier.equals(campaign.identifier);
    }

    /**
     * Methods to create FollowMessage
     */

    public FollowMessage createFollowMessage() {
        // Builds only the base fields; subclasses override the handler overload instead, so this
        // version never adds their title or body.
        FollowMessage followMessage = new FollowMessage();
        followMessage.setCampaignId(getIdentifier());
        followMessage.setRawData(rawData);
        return followMessage;
    }

    public boolean delete(Database db) {
        // A null database counts as a failed delete rather than an error.
        if(db == null){
            return false;
        }

        if(db.deleteCampaign(this)) {
            // Template files are removed only after the database row is deleted; type must be
            // non-null here, which a campaign rebuilt from a Parcel does not satisfy.
            if(type.equals(CampaignType.IN_APP_TEMPLATE)){
                InAppTemplateManager.deleteFiles(this.identifier);
            }
            logger.d("Campaign " + this.identifier + " deleted. No longer on going.");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public FollowMessage createFollowMessage(MessageHandler messageHandler) {
        // Base message with the identifier and raw JSON; subclasses call this through super and
        // then add their own title, body, type and layout.
        FollowMessage followMessage = new FollowMessage();
        followMessage.setCampaignId(getIdentifier());
        followMessage.setRawData(rawData);
        return followMessage;
    }
}
