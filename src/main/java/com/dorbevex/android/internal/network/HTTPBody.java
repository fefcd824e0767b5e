package com.dorbevex.android.internal.network;

import org.json.JSONObject;

/**
 * The JSON content of a POST request.
 */
class HTTPBody {
    /**
     * The caller's JSONObject is kept as is. Later changes to it show in the body.
     */
    private final JSONObject content;

    HTTPBody(JSONObject content) {
        this.content = content;
    }

    JSONObject getContent() {
        return content;
    }
}
