package com.dorbevex.android.internal.object.campaigns.content;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignButton {

    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_TEXT = "text";
    private static final String KEY_ACTION = "action";
    private static final String KEY_URL = "url";
    private static final String KEY_SECTION = "section";
    private static final String KEY_PARAMETERS = "parameters";

    private static final Ln logger = new Ln(CampaignButton.class);

    private String identifier;
    private String text;
    private Action action;
    private String url;
    private String section;
    private final Map<String, String> parameters = new HashMap<>();
    private MessageHandler messageHandler;

    /**
     * Parse a list of buttons to return a list of {@link CampaignButton}.
     *
     * @param jsonArray {@link JSONArray} containing all json corresponding buttons
     * @return A list of {@link CampaignButton}
     */
    public static List<CampaignButton> parseList(JSONArray jsonArray, MessageHandler messageHandler) {

        // A button that fails to parse is logged and left out, so the result can be shorter than
        // the array.
        List<CampaignButton> campaignButtons = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CampaignButton button = CampaignButton.parse(jsonObject, messageHandler);
                campaignButtons.add(button);
            } catch (JSONException e) {
                logger.e("Couldn't parse the button.");
            }
        }
        return campaignButtons;
    }

    /**
     * This method parses a button campaign and returns an {@link CampaignButton}.
     *
     * @param jsonObject A {@link JSONObject} containing the button information
     * @return {@link CampaignButton}
     * @throws JSONException
     */
    public static CampaignButton parse(JSONObject jsonObject, MessageHandler messageHandler) throws JSONException {

        CampaignButton button = new CampaignButton();
        // Identifier, text and action are required; a missing key throws and the whole button is
        // rejected.
        button.identifier = jsonObject.getString(KEY_IDENTIFIER);
        button.text = jsonObject.getString(KEY_TEXT);
        button.setAction(jsonObject.getString(KEY_ACTION));
        button.messageHandler = messageHandler;

        if (jsonObject.has(KEY_URL)) {
            button.url = jsonObject.getString(KEY_URL);
        }

        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_SECTION)) {
            // Section is read as an int and kept as a string, so a non-numeric section makes the
            // button fail to parse.
            int section = jsonObject.getInt(KEY_SECTION);
            button.section = String.valueOf(section);
        }

        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_PARAMETERS)) {

            JSONObject pParameters = jsonObject.getJSONObject(KEY_PARAMETERS);
            Iterator<String> iter = pParameters.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                // Keys whose value is absent or null are skipped rather than stored.
                if (JsonUtils.isValuePresentForKey(pParameters, key)) {
                    button.parameters.put(key, pParameters.getString(key));
                }
            }
        }

        return button;
    }

    /**
     * Return the json representation of the button.
     *
     * @return the json representation of the button.
     * @throws JSONException
     */
    public String jsonRepresentation() throws JSONException {

        JSONObject json = new JSONObject();

        json.put(KEY_IDENTIFIER, this.identifier);
        json.put(KEY_TEXT, this.text);
        json.put(KEY_ACTION, this.action);

        if (this.url != null) {
            json.put(KEY_URL, this.url);
        }

        if (this.section != null) {
            json.put(KEY_SECTION, this.section);
        }

        // Parameters are written as the plain object that parse reads.
        JSONObject jParam = new JSONObject();

        for (String key : this.parameters.keySet()) {

            jParam.put(key, this.parameters.get(key));
        }
        json.put(KEY_PARAMETERS, jParam);

        return json.toString();
    }

    /////////////////////////
    // PUBLIC METHODS
    /////////////////////////

    /**
     * @return if the action of the button is {@link CampaignButton.Action#POSITIVE}.
     */
    public boolean isPositive() {
        return this.action == Action.POSITIVE;
    }

    /**
     * @return if the action of the button is {@link CampaignButton.Action#NEGATIVE}.
     */
    public boolean isNegative() {
        return this.action == Action.NEGATIVE;
    }


    /////////////////////////
    // GETTERS
    /////////////////////////

    public String getIdentifier() {
        return this.identifier;
    }

    public String getText() {
        return this.text;
    }

    public String getUrl() {
        return this.url;
    }

    public String getSection() {
        return this.section;
    }

    public Map<String, String> getParameters() {
        return this.parameters;
    }

    public Action getAction() {
        return this.action;
    }

    /**
     * Set the current Action using the string passed in parameter.
     *
     * @param action The String representation of the Action.
     */
    private void setAction(String action) {

        // Matching is case-insensitive; any other value becomes POSITIVE.
        if (Action.NEGATIVE.name().equalsIgnoreCase(action)) {
            this.action = Action.NEGATIVE;
        } else if (Action.RATE_APP.name().equalsIgnoreCase(action)) {
            this.action = Action.RATE_APP;
        } else if (Action.URL.name().equalsIgnoreCase(action)) {
            this.action = Action.URL;
        } else if (Action.SECTION.name().equalsIgnoreCase(action)) {
            this.action = Action.SECTION;
        } else if (Action.PARAMETERS.name().equalsIgnoreCase(action)) {
            this.action = Action.PARAMETERS;
        } else {
            this.action = Action.POSITIVE;
        }
    }

    /////////////////////////
    // INNER CLASS
    /////////////////////////

    /**
     * Defining the default actions for a button.
     */
    public enum Action {
        NEGATIVE,
        POSITIVE,
        URL, // open an url
        SECTION, // open a section of the app
        RATE_APP, // open the store page to rate the app
        PARAMETERS // send parameters to the app
    }

    public void doAction(Context context) {

        // A null action would throw NullPointerException here; parse always sets one.
        switch (this.action) {

            case URL:
                showUrl(context, this.url);
                break;
            case RATE_APP:
                startStoreRatePage(context);
                break;
            case SECTION:
                startSection(context);
                break;
            case PARAMETERS:
                this.messageHandler.onInAppMessageClicked(context, this.url, parameters);
                break;

            default:
                break;
        }
    }

    private static void startStoreRatePage(Context context) {

        String packageName = context.getPackageName();

        // Opens the store app first and falls back to the web store page when no activity handles
        // the market scheme.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static void showUrl(Context context, String urlString) {

        if (urlString == null || urlString.trim().length() == 0) {
            return;
        }

        Intent intent;
        try {
            // Web-looking URLs open in the in-app WebView; anything else is treated as a deep link
            // opened with ACTION_VIEW.
            if (urlString.startsWith("http") || urlString.startsWith("www")) {
                intent = new Intent(context, FaWebViewActivity.class);
                intent.putExtra("EXTRA_FA_URL", urlString);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            }
            // NEW_TASK lets the page or the deep link start from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            logger.w("Deep Link with url: " + urlString + " not found.");
        }
    }

    private void startSection(Context context) {
        Intent intent = context.getPackageManager().
                getLaunchIntentForPackage(
                        context.getPackageName()
                );
        // The launch intent is null when the package has no launcher activity, in which case
        // nothing happens.
        if (intent != null) {

            intent.putExtra("EXTRA_FA_SECTION", section);
            // REORDER_TO_FRONT brings an existing launch activity forward instead of creating a
            // new instance; NEW_TASK lets it start from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            if(!parameters.isEmpty()) {
                for (String key : parameters.keySet()) {
                    // Parameter keys go in as top-level extras next to EXTRA_FA_SECTION, so a
                    // parameter with that name overrides the section.
                    intent.putExtra(key, parameters.get(key));
                }
            }
            context.startActivity(intent);
        }
    }
}
