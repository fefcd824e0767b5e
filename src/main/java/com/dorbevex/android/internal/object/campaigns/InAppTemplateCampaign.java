package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * {@link Campaign} with a WebView format.
 */
public class InAppTemplateCampaign extends Campaign {

    private static final String KEY_URL = "url";


    private String zipURL;

    private String contentURL;

    private DisplayOption option = new DisplayOption();




    private InAppTemplateCampaign() {
    }


    public InAppTemplateCampaign(String identifier,
                                 Campaign.CampaignType type,
                                 String name,
                                 String zipURL) {
        this.setIdentifier(identifier);
        this.setType(type);
        this.setContent(name);
        this.zipURL = zipURL;
    }

    /**
     * This method parses a template campaign and returns an InAppTemplateCampaign.
     *
     * @param json A JSONObject containing the template information
     * @return {@link InAppTemplateCampaign}
     */
    public static InAppTemplateCampaign parse(String id, JSONObject json) {


        InAppTemplateCampaign templateCampaign = new InAppTemplateCampaign();

        templateCampaign.setIdentifier(id);
        templateCampaign.setType(Campaign.CampaignType.IN_APP_TEMPLATE);

        // The option comes from the campaign JSON itself; the default DisplayOption set at
        // construction is replaced here.
        templateCampaign.setOption(DisplayOption.parseOption(json));

        // A missing "url" key leaves zipURL null rather than an empty string.
        templateCampaign.zipURL = json.optString(KEY_URL, null);


        return templateCampaign;
    }

    /**
     * Filters on class {@link InAppTemplateCampaign} to return a list of {@link InAppTemplateCampaign}
     *
     * @param list parameter to filter
     * @return list of {@link InAppTemplateCampaign} from parameter
     */
    public static List<InAppTemplateCampaign> filter(List<Campaign> list) {
        // Never returns null: a null input yields an empty list.
        List<InAppTemplateCampaign> webviewCampaigns = new ArrayList<>();

        if (list == null) {
            return webviewCampaigns;
        }

        for (Campaign campaign : list) {
            // The cast relies on every campaign of type IN_APP_TEMPLATE being an
            // InAppTemplateCampaign instance; another subclass carrying that type would throw
            // ClassCastException.
            if (campaign.getCampaignType() == Campaign.CampaignType.IN_APP_TEMPLATE) {
                webviewCampaigns.add((InAppTemplateCampaign) campaign);
            }
        }
        return webviewCampaigns;
    }

    /**
     * Getter for the zip url
     */
    public String getZipURL() {
        return zipURL;
    }



    public DisplayOption getOption() {
        return option;
    }

    /**
     * Setter for the display option
     *
     * @param option the {@link DisplayOption}
     */
    private void setOption(DisplayOption option) {
        this.option = option;
    }

    @Override
    public String toString() {
        return "InAppTemplateCampaign{" +
                "option=" + option +
                '}';
    }


    /**
     * Returns {@code true} if the format of the campaign is {@link DisplayOption.Type#FULLSCREEN}, if its dimensions are not set
     * or if its dimensions cover those of the screen.
     */
    public boolean isFullScreen() {
        // This dereferences option before the null check below, so a null option throws here and
        // never reaches that check.
        if (this.option.getType() == DisplayOption.Type.FULLSCREEN) {
            return true;
        }
        // A zero height or width means no size was set, and the campaign is treated as full
        // screen.
        if (option == null || option.getHeightInDp() == 0 || option.getWidthInDp() == 0) {
            return true;
        }
        int deviceWidth = Configuration.getDeviceDimensionInDp()[0];
        int deviceHeight = Configuration.getDeviceDimensionInDp()[1];

        // Both sides must reach the device size in dp; for example 400x700 on a 411x731 screen is
        // not full screen.
        return option.getHeightInDp() >= deviceHeight &&
                option.getWidthInDp() >= deviceWidth;
    }

    /**
     * Returns {@code true} if the format of the campaign is {@link DisplayOption.Type#EMBEDDED}.
     */
    public boolean isEmbedded() {
        return option.getType() == DisplayOption.Type.EMBEDDED;
    }

    /**
     * Returns {@code true} if the format of the campaign is {@link  DisplayOption.Type#BANNER}.
     */
    public boolean isBanner() {
        return option.getType() == DisplayOption.Type.BANNER;
    }

    /**
     * Returns {@code true} if the format of the campaign is {@link DisplayOption.Type#FULLSCREEN} or {@link  DisplayOption.Type#POPUP}.
     */
    public boolean isNormal() {
        return option.getType() == DisplayOption.Type.POPUP || option.getType() == DisplayOption.Type.FULLSCREEN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.zipURL);
        dest.writeString(this.contentURL);
        dest.writeParcelable(option, flags);
    }

    /**
     * Fields are read in the same order writeToParcel writes them, after the base Campaign fields;
     * changing the order on one side only misreads every later field.
     */
    private InAppTemplateCampaign(Parcel in) {
        super(in);
        this.zipURL = in.readString();
        this.contentURL = in.readString();
        this.option = in.readParcelable(DisplayOption.class.getClassLoader());
    }

    public static final Parcelable.Creator<InAppTemplateCampaign> CREATOR = new Parcelable.Creator<InAppTemplateCampaign>() {
        @Override
        public InAppTemplateCampaign createFromParcel(Parcel source) {
            return new InAppTemplateCampaign(source);
        }

        @Override
        public InAppTemplateCampaign[] newArray(int size) {
            return new InAppTemplateCampaign[size];
        }
    };

    public String getContentURL() {
        return this.contentURL;
    }


    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }
    @Override
    public FollowMessage createFollowMessage(MessageHandler messageHandler) {

        final FollowMessage followMessage = super.createFollowMessage(messageHandler);

        followMessage.setUrl(this.zipURL);
        followMessage.setMessageType("template");
        // The layout string is the enum constant name, such as "BANNER", so renaming a
        // DisplayOption.Type constant changes what is sent.
        followMessage.setLayout(option.getType().name());

        return followMessage;
    }

}
