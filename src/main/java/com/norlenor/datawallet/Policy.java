package com.norlenor.datawallet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data wallet policy, as the backend and the bundled asset file describe it: a JSON object with
 * at least its "version", such as "1.2".
 */
public class Policy {
    private static final String KEY_VERSION = "version";

    /**
     * The policy in force when none is bundled, stored or fetched.
     */
    public static final Policy VERSION_ZERO = new Policy(versionZeroJson());

    private final JSONObject json;

    private Policy(JSONObject json) {
        this.json = json;
    }

    private static JSONObject versionZeroJson() {
        try {
            // For this fixed key and text value the checked exception cannot arise; it is rethrown
            // unchecked.
            return new JSONObject().put(KEY_VERSION, "0");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param json the policy object; a policy without a version counts as version zero
     */
    public static Policy fromJson(JSONObject json) {
        // Gives the shared VERSION_ZERO instance. A JSON object with a version is kept without a
        // copy, so later changes to it show in the policy.
        if (json == null || !json.has(KEY_VERSION)) {
            return VERSION_ZERO;
        }
        return new Policy(json);
    }

    public String getVersion() {
        // optString also gives a numeric version as text, e.g. 1.2 gives "1.2".
        return json.optString(KEY_VERSION, "0");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
