/*
 * Builds the classic campaign variant from its contents JSON: a title, a text, a dismiss-button
 * label and a list of buttons. All four values are required, so a missing one throws JSONException
 * out through Campaign.parse. Its follow message adds the title and text to the base message as a
 * native popup.
 */
package com.dorbevex.android.internal.object.campaigns;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {

    private static final String KEY_MESSAGE_TITLE    = "message_title";
    private static final String KEY_MESSAGE_CONTENTS = "message_contents";
    private static final String KEY_DISMISS_BTN      = "dismiss_btn";
    private static final String KEY_BUTTONS          = "buttons";

    private String                 title;
    private String                 text;
    private String                 dismissButtonText;
    private List<CampaignButton>   campaignButtons;

    @Override
    public FollowMessage createFollowMessage(MessageHandler messageHandler) {
        // Starts from the base message, which carries the identifier and raw JSON, then sets text
        // as the body and title as the title.
        final FollowMessage followMessage = super.createFollowMessage(messageHandler);
        followMessage.setBody(text);
        followMessage.setTitle(title);
        followMessage.setMessageType("native");
        followMessage.setLayout("popup");
        return followMessage;
    }

    // SERVICE //

    public static ClassicCampaign parse(String identifier, JSONObject jsonContent, MessageHandler hmh) throws JSONException {
        // Type and identifier are set here because Campaign.parse fills only the shared fields
        // afterwards. getString and getJSONArray throw on a missing key, unlike the forgiving
        // reader in EvaluationCampaign.
        ClassicCampaign campaign = new ClassicCampaign();
        campaign.setType(CampaignType.CLASSIC);
        campaign.setIdentifier(identifier);
        campaign.setTitle(jsonContent.getString(KEY_MESSAGE_TITLE));
        campaign.setText(jsonContent.getString(KEY_MESSAGE_CONTENTS));
        campaign.setDismissButtonText(jsonContent.getString(KEY_DISMISS_BTN));
        // Only this variant passes the handler on, and it passes it to button parsing.
        campaign.setCampaignButtons(CampaignButton.parseList(jsonContent.getJSONArray(KEY_BUTTONS), hmh));
        return campaign;
    }

    // GETTERS / SETTERS //

    /**
     * @return Title of the campaign.
     */
    public String getTitle() {
        return title;
    }

    /**
     * These setters are private, so parse is the only place these values are assigned.
     */
    private void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return Text of the campaign.
     */
    public String getText() {
        return text;
    }

    private void setText(String text) {
        this.text = text;
    }

    /**
     * @return Dismiss Button Text of the campaign.
     */
    public String getDismissButtonText() {
        return dismissButtonText;
    }

    private void setDismissButtonText(String dismissButtonText) {
        this.dismissButtonText = dismissButtonText;
    }

    /**
     * @return Buttons of the campaign.
     */
    public List<CampaignButton> getCampaignButtons() {
        return campaignButtons;
    }

    private void setCampaignButtons(List<CampaignButton> campaignButtons) {
        this.campaignButtons = campaignButtons;
    }

}
