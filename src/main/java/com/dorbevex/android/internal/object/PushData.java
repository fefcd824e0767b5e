/*
 * Turns a push payload string into notification fields. parse accepts only payloads whose aps
 * object holds an other object with an FA object, and returns null for anything else or for text
 * that is not JSON. The private constructor then reads aps for the title, alert, sound, category
 * and buttons. From FA it reads the attachment, custom parameters, deep link, identifier and badge
 * delta. Fields are set only during that construction, and createFollowMessage copies them into a
 * FollowMessage.
 */
package com.dorbevex.android.internal.object;

import android.text.TextUtils;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.FollowPushAdapter;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushData implements FollowPushAdapter {

    public static final String SOUND_DEFAULT_VALUE = "default";
    private static final Ln logger = new Ln(FollowPushAdapter.class);
    private static final String ROOT_KEY = "aps";
    private static final String TITLE_KEY = "title";
    private static final String ALERT_KEY = "alert";
    private static final String SOUND_KEY = "sound";
    private static final String BADGE_KEY = "badge_delta";
    private static final String FA_KEY = "FA";
    private static final String IDENTIFIER_KEY = "i";
    private static final String CATEGORY_KEY = "category";
    private static final String OTHER_KEY = "other";
    private static final String CUSTOM_PARAMS_KEY = "c";
    private static final String CUSTOM_PARAMS_KEY_KEY = "k";
    private static final String CUSTOM_PARAMS_VALUE_KEY = "v";
    private static final String DEEP_LINK_URL_PARAMS_KEY = "dlu";
    private static final String KEY_ATTACHMENT = "attachment";
    private static final String KEY_BUTTONS = "buttons";
    private static final String KEY_SILENCE = "fa_silence";
    private static final String KEY_ATTACHMENT_PARAM = "fa_attachment";
    /**
     * The parsed payload, kept whole so createFollowMessage can pass it on.
     */
    private JSONObject rawData;

    private String identifier;
    /**
     * Starts empty rather than null so hasATitle can compare it without a null check.
     */
    private String title = "";
    private String message;
    private String sound;
    private String attachment;
    private int badgeDelta = 0;
    private boolean shouldForceDisplayWhenForeground;
    /**
     * Replaced wholesale when FA carries a parameter array; otherwise it stays this empty map.
     */
    private Map<String, String> customParams = new HashMap<>();
    private List<CampaignButton> buttons = new ArrayList<>();
    private String category = "";
    private String deepLinkUrl;

    private PushData() {
    }

    /**
     * Reached only through parse, so aps, other and FA are present in practice. optString turns
     * absent text keys into empty strings, so title, message, sound and category end up empty
     * rather than null.
     */
    private PushData(JSONObject json, MessageHandler messageHandler) {
        this.rawData = json;
        JSONObject root = json.optJSONObject(ROOT_KEY);
        if (root != null) {
            setTitle(root.optString(TITLE_KEY));
            setMessage(root.optString(ALERT_KEY));
            setSound(root.optString(SOUND_KEY));
            setCategory(root.optString(CATEGORY_KEY));
            JSONObject other = root.optJSONObject(OTHER_KEY);
            // Buttons are parsed only when the key holds a value, leaving the empty list
            // otherwise.
            if (JsonUtils.isValuePresentForKey(root, KEY_BUTTONS)) {
                setButtons(CampaignButton.parseList(root.optJSONArray(KEY_BUTTONS), messageHandler));
            }
            if (other != null) {
                JSONObject fa = other.optJSONObject(FA_KEY);
                if (fa != null) {
                    setAttachment(fa.optString(KEY_ATTACHMENT));
                    JSONArray paramArrays = fa.optJSONArray(CUSTOM_PARAMS_KEY);
                    if (paramArrays != null) {
                        HashMap<String, String> customTemp = new HashMap<>();
                        int paramsLength = paramArrays.length();
                        for (int i = 0; i < paramsLength; i++) {
                            // Entries that are not objects or lack either k or v are skipped; a
                            // repeated key keeps the last value, e.g.
                            // [{"k":"a","v":"1"},{"k":"a","v":"2"}] gives a=2.
                            JSONObject jsonObject = paramArrays.optJSONObject(i);
                            if (jsonObject != null) {
                                if (JsonUtils.isValuePresentForKey(jsonObject, CUSTOM_PARAMS_KEY_KEY) &&
                                        JsonUtils.isValuePresentForKey(jsonObject, CUSTOM_PARAMS_VALUE_KEY)) {
                                    customTemp.put(jsonObject.optString(CUSTOM_PARAMS_KEY_KEY), jsonObject.optString(CUSTOM_PARAMS_VALUE_KEY));
                                }
                            }
                        }
                        setCustomParams(customTemp);
                    }
                    // The deep link stays null, not empty, when FA has no dlu key.
                    String deepLink = fa.has(DEEP_LINK_URL_PARAMS_KEY) ? fa.optString(DEEP_LINK_URL_PARAMS_KEY) : null;
                    setDeepLinkUrl(deepLink);
                    // Without an identifier the constructor stops here, so the identifier, badge
                    // delta and foreground-display flag keep their defaults. Through parse, the
                    // flag is therefore true only when FA carries i.
                    if (!fa.has(IDENTIFIER_KEY)) {
                        return;
                    }
                    setIdentifier(fa.optString(IDENTIFIER_KEY));
                    if (fa.has(BADGE_KEY)) {
                        // optInt yields 0 for a non-numeric value, which hasBadgeDelta treats as
                        // no change.
                        setBadgeDelta(fa.optInt(BADGE_KEY));
                    }
                }
            }
            setShouldForceDisplayWhenForeground();
        }
    }

    /**
     * True only when aps, aps.other and aps.other.FA are all JSON objects; payloads of any other
     * shape are ignored by parse.
     */
    private static boolean isNorleNorPushMessage(JSONObject json) {
        JSONObject root = json.optJSONObject(ROOT_KEY);
        if (root != null) {
            JSONObject other = root.optJSONObject(OTHER_KEY);

            if (other != null && other.optJSONObject(FA_KEY) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null payload, for text that does not parse as JSON (which is logged), and
     * for JSON without the FA object.
     */
    public static PushData parse(String payload, MessageHandler messageHandler) {
        PushData pushData = null;
        if (payload != null) {
            try {
                JSONObject json = new JSONObject(payload);
                if (isNorleNorPushMessage(json)) {
                    pushData = new PushData(json, messageHandler);
                }
            } catch (JSONException exception) {
                logger.e("Problem found syntactically with the following payload : " + payload);
            }
        }
        return pushData;
    }

    public String getIdentifier() {
        return identifier;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMessage() {
        return message;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    public String getSound() {
        return sound;
    }

    private void setSound(String sound) {
        this.sound = sound;
    }

    public int getBadgeDelta() {
        return badgeDelta;
    }

    private void setBadgeDelta(int badgeDelta) {
        this.badgeDelta = badgeDelta;
    }

    /**
     * A test identifier for this bundle hashes to the current time, so repeated test pushes hash
     * differently. A payload without an identifier hashes to 0.
     */
    public int hashCode() {
        // The comparison with the test identifier ignores case.
        return ("TEST_" + Configuration.getBundleId()).equalsIgnoreCase(this.identifier) ? String.valueOf(TimeUtils.getCurrentTimeMillis()).hashCode() : Objects.hashCode(this.identifier);
    }

    public Map<String, String> getCustomParams() {
        // Never returns null, so callers can look up keys directly.
        return customParams == null ? new HashMap<>() : customParams;
    }

    private void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    @Deprecated
    public boolean isShouldForceDisplayWhenForeground() {
        return shouldForceDisplayWhenForeground;
    }

    private void setShouldForceDisplayWhenForeground() {
        shouldForceDisplayWhenForeground = true;
    }

    public List<CampaignButton> getButtons() {
        return buttons;
    }

    private void setButtons(List<CampaignButton> buttons) {
        this.buttons = buttons;
    }

    public String getAttachment() {
        // A blank attachment falls back to the fa_attachment custom parameter and caches that
        // result in the field; the result is null when neither is set.
        if (attachment == null || attachment.trim().length() == 0) {
            attachment = getCustomParams().get(KEY_ATTACHMENT_PARAM);
        }
        return attachment;
    }

    private void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    private void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    @Override
    public String toString() {
        return "PushData{" +
                "identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", sound='" + sound + '\'' +
                ", badge=" + badgeDelta +
                ", shouldForceDisplayWhenForeground=" + shouldForceDisplayWhenForeground +
                ", customParams=" + customParams +
                ", buttons=" + buttons +
                ", deepLinkURL='" + deepLinkUrl + '\'' +
                '}';
    }

    private JSONObject getRawData() {
        return rawData;
    }

    @Override
    public FollowMessage createFollowMessage(MessageHandler messageHandler) {
        // The campaign id comes from the FA identifier and the body from the alert text, while
        // type and layout are fixed labels; a null parameter map is replaced by an empty one.
        FollowMessage followMessage = new FollowMessage();
        followMessage.setCampaignId(identifier);
        followMessage.setMessageType("native");
        followMessage.setLayout("notif");
        followMessage.setTitle(title);
        followMessage.setBody(message);
        followMessage.setRawData(rawData);
        followMessage.setDeepLinkUrl(deepLinkUrl);
        followMessage.setCategory(category);
        followMessage.setParams(customParams == null ? new HashMap<>() : customParams);
        return followMessage;
    }

    public boolean isSilent() {
        // Reads the fa_silence custom parameter; only text that parses as true, in any letter
        // case, makes the push silent, and a missing or empty value means not silent.
        if (customParams == null) {
            return false;
        }
        String isSilent = customParams.get(KEY_SILENCE);
        if (TextUtils.isEmpty(isSilent)) {
            return false;
        }
        return Boolean.parseBoolean(isSilent.toLowerCase());
    }

    public String getCategory() {
        return category;
    }

    private void setCategory(String category) {
        this.category = category;
    }


    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public boolean hasATitle() {
        // An empty title means none was sent, since the constructor stores optString's empty
        // result for a missing key.
        return !title.equals("");
    }

    public boolean hasBadgeDelta() {
        // Zero covers both an absent badge_delta and a non-numeric one.
        return badgeDelta != 0;
    }
}
