/*
 * Builds the evaluation campaign variant, which holds a global set of texts plus separate pos and
 * neg texts and a pos rate URL. Every value is read through a forgiving helper that logs a missing
 * key and substitutes an empty string, so parsing never throws. Each field therefore ends up
 * non-null, though any of them may be empty. Its follow message uses the global title and
 * contents, with message type "evaluation" and a popup layout.
 */
package com.dorbevex.android.internal.object.campaigns;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign {

    private static final Ln logger    = new Ln(EvaluationCampaign.class);

    /**
     * The contents keys read by parse; none of them is required, because get tolerates any that
     * are missing.
     */
    private static final String KEY_GLOBAL_TITLE    = "global_title";
    private static final String KEY_GLOBAL_CONTENTS = "global_contents";
    private static final String KEY_GLOBAL_POS      = "global_pos";
    private static final String KEY_GLOBAL_NEG      = "global_neg";
    private static final String KEY_GLOBAL_DISMISS  = "global_dismiss";
    private static final String KEY_NEG_TITLE       = "neg_title";
    private static final String KEY_NEG_CONTENTS    = "neg_contents";
    private static final String KEY_NEG_DISMISS     = "neg_dismiss";
    private static final String KEY_POS_TITLE       = "pos_title";
    private static final String KEY_POS_CONTENTS    = "pos_contents";
    private static final String KEY_POS_RATE        = "pos_rate";
    private static final String KEY_POS_DISMISS     = "pos_dismiss";
    private static final String KEY_POS_RATE_URL    = "pos_rate_url";

    /**
     * The global texts feed the follow message; the neg and pos groups are stored only for callers
     * through the getters.
     */
    private String globalTitle;
    private String globalContents;
    private String globalPos;
    private String globalNeg;
    private String globalDismiss;
    private String negTitle;
    private String negContents;
    private String negDismiss;
    private String posTitle;
    private String posContents;
    private String posRate;
    private String posDismiss;
    private String posRateUrl;


    /**
     * A missing key is logged with its name and gives ""; a non-string value that org.json can
     * coerce is returned as a string. Example: with no "pos_rate_url" key, posRateUrl ends up ""
     * and parse still succeeds.
     */
    private static String get(JSONObject json, String key) {
        String value = "";
        try {
            value = json.getString(key);
        } catch (JSONException e) {
            logger.e("Cannot parse key : " + key, e);
        }
        return value;
    }

    /**
     * Declares no JSONException, unlike the classic variant, so a sparse contents object still
     * yields a campaign. Type and identifier are set here, before Campaign.parse fills the shared
     * fields.
     */
    public static EvaluationCampaign parse(String identifier, JSONObject content) {
        EvaluationCampaign campaign = new EvaluationCampaign();
        campaign.setType(CampaignType.EVALUATION);
        campaign.setIdentifier(identifier);
        campaign.setGlobalTitle(get(content, KEY_GLOBAL_TITLE));
        campaign.setGlobalContents(get(content, KEY_GLOBAL_CONTENTS));
        campaign.setGlobalPos(get(content, KEY_GLOBAL_POS));
        campaign.setGlobalNeg(get(content, KEY_GLOBAL_NEG));
        campaign.setGlobalDismiss(get(content, KEY_GLOBAL_DISMISS));
        campaign.setNegTitle(get(content, KEY_NEG_TITLE));
        campaign.setNegContents(get(content, KEY_NEG_CONTENTS));
        campaign.setNegDismiss(get(content, KEY_NEG_DISMISS));
        campaign.setPosTitle(get(content, KEY_POS_TITLE));
        campaign.setPosContents(get(content, KEY_POS_CONTENTS));
        campaign.setPosRate(get(content, KEY_POS_RATE));
        campaign.setPosDismiss(get(content, KEY_POS_DISMISS));
        // Every one of the thirteen fields has now been assigned, so no getter below returns null
        // after parse.
        campaign.setPosRateUrl(get(content, KEY_POS_RATE_URL));
        return campaign;
    }

    public String getGlobalTitle() {
        return globalTitle;
    }

    /**
     * Private setters keep assignment inside parse.
     */
    private void setGlobalTitle(String globalTitle) {
        this.globalTitle = globalTitle;
    }

    public String getGlobalContents() {
        return globalContents;
    }

    private void setGlobalContents(String globalContents) {
        this.globalContents = globalContents;
    }

    public String getGlobalPos() {
        return globalPos;
    }

    private void setGlobalPos(String globalPos) {
        this.globalPos = globalPos;
    }

    public String getGlobalNeg() {
        return globalNeg;
    }

    private void setGlobalNeg(String globalNeg) {
        this.globalNeg = globalNeg;
    }

    public String getGlobalDismiss() {
        return globalDismiss;
    }

    private void setGlobalDismiss(String globalDismiss) {
        this.globalDismiss = globalDismiss;
    }

    public String getNegTitle() {
        return negTitle;
    }

    private void setNegTitle(String negTitle) {
        this.negTitle = negTitle;
    }

    public String getNegContents() {
        return negContents;
    }

    private void setNegContents(String negContents) {
        this.negContents = negContents;
    }

    public String getNegDismiss() {
        return negDismiss;
    }

    private void setNegDismiss(String negDismiss) {
        this.negDismiss = negDismiss;
    }

    public String getPosTitle() {
        return posTitle;
    }

    private void setPosTitle(String posTitle) {
        this.posTitle = posTitle;
    }

    public String getPosContents() {
        return posContents;
    }

    private void setPosContents(String posContents) {
        this.posContents = posContents;
    }

    public String getPosRate() {
        return posRate;
    }

    private void setPosRate(String posRate) {
        this.posRate = posRate;
    }

    public String getPosDismiss() {
        return posDismiss;
    }

    private void setPosDismiss(String posDismiss) {
        this.posDismiss = posDismiss;
    }

    public String getPosRateUrl() {
        return posRateUrl;
    }

    private void setPosRateUrl(String posRateUrl) {
        this.posRateUrl = posRateUrl;
    }

    @Override
    public FollowMessage createFollowMessage(MessageHandler messageHandler) {
        // Extends the base message, which holds the identifier and raw JSON, with the global
        // contents as body and the global title as title; the pos and neg texts are not included.
        final FollowMessage followMessage = super.createFollowMessage(messageHandler);
        followMessage.setBody(globalContents);
        followMessage.setTitle(globalTitle);
        followMessage.setMessageType("evaluation");
        followMessage.setLayout("popup");
        return followMessage;
    }

}
