package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.network.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppWebViewLogger {

    /**
     * Delete the message.
     *
     * @param inAppIds Message identifiers to delete.
     */
    @JavascriptInterface
    public void delete(String... inAppIds) {
        // String... means a Java caller may pass any number of ids; all of them are forwarded in
        // one call.
        NorleNor.InApp.delete(inAppIds);
    }

    /**
     * Mark the message as read.
     *
     * @param inAppIds Message identifiers to read.
     */
    @JavascriptInterface
    public void markAsRead(String... inAppIds) {
        NorleNor.InApp.markAsRead(inAppIds);
    }

    /**
     * Mark the message as unread.
     *
     * @param inAppIds Message identifiers to unread.
     */
    @JavascriptInterface
    public void markAsUnread(String... inAppIds) {
        NorleNor.InApp.markAsUnread(inAppIds);
    }

    /**
     * Get a message without marking it as read.
     *
     * @param inAppId Message id to return.
     */
    @JavascriptInterface
    public String get(String inAppId) {
        // Returns the message as a JSON string, or null when either the message is not found or
        // JsonUtils.toJson returns null.
        NorleNor.Message inAppMessage = NorleNor.InApp.get(inAppId);
        String body = null;

        if (inAppMessage != null) {
            // The message is serialised as is, so reading it through this method does not mark it
            // as read.
            JSONObject bodyJson = JsonUtils.toJson(inAppMessage);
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
        // Returns null, not "[]", when JsonUtils.toArrays gives back null.
        JSONArray bodyJson = JsonUtils.toArrays(NorleNor.InApp.getAll());
        return bodyJson != null ? bodyJson.toString() : null;
    }
}
