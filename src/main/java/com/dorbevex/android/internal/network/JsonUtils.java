/*
 * Converts inbox messages to and from JSON and offers two small JSONObject helpers. toJson writes
 * each message field under a fixed key, and create reads the same keys back into a FollowMessage,
 * so the key names in both methods must stay in step. Raw data travels as a string and params as a
 * nested object. Either conversion yields null on any exception instead of throwing.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final Ln logger = new Ln(JsonUtils.class);

    private JsonUtils() {}

    /**
     * True only when the key exists, is not JSON null, and its string form is non-empty. So
     * {"a":""} gives false, {"a":null} gives false, and {"a":0} gives true because "0" has length
     * 1.
     */
    public static boolean isValuePresentForKey(JSONObject json, String key) {
        boolean isValid = false;
        try {
            if (json.has(key) && !json.isNull(key) && json.get(key).toString().length() > 0) {
                isValid  = true;
            }
        }
        catch (JSONException e) {
            isValid  = false;
        }
        return isValid;
    }

    /**
     * The stored value is in seconds and Date expects milliseconds; the long literal keeps the
     * product in long. For example, 1500 becomes 1,500,000 ms. A missing or non-numeric key throws
     * JSONException.
     */
    public static Date dateForKey(JSONObject json, String key) throws JSONException {
        return new Date(json.getLong(key) * 1000l);
    }

    /**
     * Any exception, such as a null getRawData() failing on toString, discards the partial object
     * and returns null.
     */
    public static JSONObject toJson(NorleNor.Message message) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("inbox_id", message.getId());
            jsonObject.put("inbox_campaignId", message.getCampaignId());
            jsonObject.put("inbox_type", message.getMessageType());
            jsonObject.put("inbox_title", message.getTitle());
            jsonObject.put("inbox_body", message.getBody());
            jsonObject.put("is_inapp", message.isInApp());
            jsonObject.put("is_push", message.isPush());
            // Raw data is stored as its JSON text; create parses it back with new JSONObject.
            jsonObject.put("inbox_rawdata", message.getRawData().toString());
            jsonObject.put("inbox_deepLinkUrl", message.getDeepLinkUrl());
            jsonObject.put("inbox_url", message.getUrl());
            jsonObject.put("inbox_layout", message.getLayout());
            jsonObject.put("inbox_params", new JSONObject(message.getParams()));
        }
        catch (Exception e) {
            return null;
        }
        return jsonObject;
    }

    /**
     * A message whose conversion fails is appended as a null element, so the array length still
     * equals the number of messages.
     */
    public static JSONArray toArrays(Iterable<NorleNor.Message> messages) {
        if (messages == null) {
            throw new NullPointerException();
        }
        JSONArray jsonArray = new JSONArray();
        for (NorleNor.Message message : messages) {
            JSONObject jsonObject = toJson(message);
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * optString returns "" and optBoolean returns false for missing keys. However, a missing
     * "inbox_rawdata" makes new JSONObject("") throw, so the whole result becomes null.
     */
    public static FollowMessage create(JSONObject json) {
        FollowMessage message = null;
        try {
            message = new FollowMessage();
            message.setId(json.optString("inbox_id"));
            message.setCampaignId(json.optString("inbox_campaignId"));
            message.setMessageType(json.optString("inbox_type"));
            message.setTitle(json.optString("inbox_title"));
            message.setBody(json.optString("inbox_body"));
            message.setIsPush(json.optBoolean("is_push"));
            message.setIsInApp(json.optBoolean("is_inapp"));
            message.setRawData(new JSONObject(json.optString("inbox_rawdata")));
            message.setDeepLinkUrl(json.optString("inbox_deepLinkUrl"));
            message.setUrl(json.optString("inbox_url"));
            message.setLayout(json.optString("inbox_layout"));
            // optJSONObject gives null when "inbox_params" is absent; toMap then fails inside its
            // own try and returns an empty map.
            message.setParams(toMap(json.optJSONObject("inbox_params")));
        }
        catch (Exception e) {
            return null;
        }
        return message;
    }

    /**
     * Copies each entry as a string. On an error it stops and returns the entries gathered so far,
     * so the map may be partial rather than absent.
     */
    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()){
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
