/*
 * Turns a campaign JSON object into a campaign that points to a URL, and carries it across a
 * Parcel. parse requires the content URL and title, takes the display option from
 * DisplayOption.createOption or falls back to a built-in default, treats auto display as on unless
 * the JSON says otherwise, and copies any inapp_parameters as string pairs. writeToParcel and the
 * Parcel constructor must stay in step, field by field. createFollowMessage adds this campaign's
 * URL and title to the base follow message, with a fixed "url" type and "fullscreen" layout.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign linking to an url
 */
public class InAppUrlCampaign extends Campaign {

    private static final Ln logger = new Ln(InAppUrlCampaign.class);

    private final static String KEY_INAPP_CONTENT_URL = "inapp_content_url";
    private final static String KEY_INAPP_CONTENT_TITLE = "inapp_content_title";
    private final static String KEY_INAPP_CONTENT_AUTO_DISPLAY = "inapp_content_auto_display";


    private String url;
    private String title;
    private boolean isAutoDisplay;


    private HashMap<String, String> customParameters = new HashMap<>();
    private DisplayOption displayOption = new DisplayOption();


    private static final String RICH_CAMPAIGN_DISPLAY_SUFFIX = ".RICH_CAMPAIGN_VIEW";
    private static final String BROADCAST_RICH_CAMPAIGNS_ACTION_SUFFIX = ".BROADCAST_RICH_CAMPAIGNS_ACTION";

    /**
     * The default option is set here so that the early return in parse for null or empty JSON
     * still yields a campaign with a usable display option.
     */
    private InAppUrlCampaign(){
       this.displayOption = createRichDefaultOption();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: url, title, int flag,
     * serializable map, then parcelable option. Changing one side without the other makes every
     * later field read wrong.
     */
    private InAppUrlCampaign(Parcel source) {
        super(source);
        url = source.readString();
        title = source.readString();
        // Only 1 means true; any other stored int reads as false.
        isAutoDisplay = source.readInt() == 1;
        customParameters = (HashMap<String, String>) source.readSerializable();
        displayOption = source.readParcelable(DisplayOption.class.getClassLoader());
    }

    public static InAppUrlCampaign parse(String id, JSONObject json) throws JSONException {
        InAppUrlCampaign campaign = new InAppUrlCampaign();
        // A null or "{}" input returns a campaign with no identifier, type, URL or title, and with
        // auto display false, since the boolean field is never set on this path.
        if (json == null || json.toString().equals("{}")) {
            return campaign;
        }

        campaign.setIdentifier(id);
        campaign.setType(CampaignType.IN_APP_URL);

        // getString throws JSONException when the key is absent, so a missing URL or title aborts
        // the whole parse and the exception reaches the caller.
        campaign.setUrl(json.getString(KEY_INAPP_CONTENT_URL));
        campaign.setTitle(json.getString(KEY_INAPP_CONTENT_TITLE));
        DisplayOption result = DisplayOption.createOption(json);
        // A null result from createOption falls back to the same default option the constructor
        // builds.
        campaign.displayOption =  result == null ?  createRichDefaultOption() : result;


        // An absent key means auto display is on; for example, "inapp_content_auto_display": false
        // gives false, and no such key gives true.
        if (JsonUtils.isValuePresentForKey(json, KEY_INAPP_CONTENT_AUTO_DISPLAY)) {
            campaign.setAutoDisplay(json.getBoolean(KEY_INAPP_CONTENT_AUTO_DISPLAY));
        } else {
            campaign.setAutoDisplay(true);
        }
        campaign.customParameters = parseInAppParams(json);
        return campaign;
    }

    /**
     * Always returns a map, never null: without inapp_parameters it is empty. An entry whose value
     * getString rejects is logged and skipped, and the other entries are still kept.
     */
    private static HashMap<String, String> parseInAppParams(JSONObject json) throws JSONException {

        HashMap<String, String> params = new HashMap<>();
        if (JsonUtils.isValuePresentForKey(json, "inapp_parameters"))
        {
            JSONObject jParameters = json.getJSONObject("inapp_parameters");

            if (jParameters != null) {
                Iterator<String> iter = jParameters.keys();

                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        String value = jParameters.getString(key);
                        params.put(key, value);
                    } catch (JSONException e) {
                        logger.e("Cannot parse campaign inapp parameters", e);
                    }
                }
            }
        }

        return params;
    }


    /**
     * Getter for the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Setter for the url
     */
    private void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoDisplay() {
        return isAutoDisplay;
    }

    private void setAutoDisplay(boolean autoDisplay) {
        isAutoDisplay = autoDisplay;
    }

    /**
     * For example, a package "com.example.app" gives "com.example.app.RICH_CAMPAIGN_VIEW".
     */
    public String getIntentTargetHandlerForDisplay(Context context) {
        return context.getPackageName() + RICH_CAMPAIGN_DISPLAY_SUFFIX;
    }

    public String getIntentTargetHandlerForBroadcast(Context context) {
        return context.getPackageName() + BROADCAST_RICH_CAMPAIGNS_ACTION_SUFFIX;
    }

    /**
     * Returns the live map, so changes made by a caller also change this campaign.
     */
    public HashMap<String, String> getCustomParameters() {
        return customParameters;
    }

    @Override
    public FollowMessage createFollowMessage(MessageHandler messageHandler) {
        final FollowMessage followMessage = super.createFollowMessage(messageHandler);
        followMessage.setUrl(this.url);
        followMessage.setTitle(this.title);
        followMessage.setMessageType("url");
        followMessage.setLayout("fullscreen");
        return followMessage;
    }

    private static DisplayOption createRichDefaultOption(){
        DisplayOption opt = new DisplayOption();
        opt.setSizeHorizontal();
        opt.setSizeVertical();
        opt.setCloseButtonAppearTime();
        opt.setHasCloseButton();
        return  opt;
    }

    public DisplayOption getDisplayOption() {
        return  displayOption;
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeInt(this.isAutoDisplay ? 1 : 0);
        dest.writeSerializable(customParameters);
        dest.writeParcelable(displayOption, flags);

    }

    public static final Parcelable.Creator<InAppUrlCampaign> CREATOR = new Parcelable.Creator<InAppUrlCampaign>() {
        @Override
        public InAppUrlCampaign createFromParcel(Parcel source) {
            return new InAppUrlCampaign(source);
        }

        @Override
        public InAppUrlCampaign[] newArray(int size) {
            return new InAppUrlCampaign[size];
        }
    };
}
