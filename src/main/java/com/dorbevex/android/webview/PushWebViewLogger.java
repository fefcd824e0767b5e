package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.network.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mirrors InAppWebViewLogger, with the same return rules, but works on push messages through
 * NorleNor.Push.
 */
public class PushWebViewLogger {

    /**
     * Delete the message.
     *
     * @param pushIds Message identifiers to delete.
     */
    @JavascriptInterface
    public void delete(String... pushIds) {
        NorleNor.Push.delete(pushIds);
    }

    /**
     * Mark the message as read.
     *
     * @param pushIds Message identifiers to read.
     */
    @JavascriptInterface
    public void markAsRead(String... pushIds) {
        NorleNor.Push.markAsRead(pushIds);
    }

    /**
     * Mark the message as unread.
     *
     * @param pushIds Message identifiers to unread.
     */
    @JavascriptInterface
    public void markAsUnread(String... pushIds) {
        NorleNor.Push.markAsUnread(pushIds);
    }

    /**
     * Get a message without marking it as read.
     *
     * @param pushId Message id to return.
     */
    @JavascriptInterface
    public String get(String pushId) {
        // Gives a JSON string, or null when either the message lookup or its serialisation yields
        // null.
        NorleNor.Message pushMessage = NorleNor.Push.get(pushId);
        String body = null;

        if (pushMessage != null) {
            // Push.get is called a second time here, so the object serialised may not be the one
            // that was null-checked.
            JSONObject bodyJson = JsonUtils.toJson(NorleNor.Push.get(pushId));
            if (bodyJson != null) {
                body = bodyJson.toString();
            }
        }

        return body;
    }

    /**
     * Get all messages without marking them as read.
     */
    @JavascriptInterface
    public String getAll() {
        JSONArray bodyJson = JsonUtils.toArrays(NorleNor.Push.getAll());
        // Returns null when JsonUtils.toArrays gives back null.
        return bodyJson != null ? bodyJson.toString() : null;
    }
}
