/*
 * Holds no fields, so every method's result comes straight from the NorleNor static call it wraps.
 * Identifiers, platform and version are returned to script as strings, while events and errors can
 * be logged by name alone or by name plus a second string.
 */
package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.NorleNor;

/**
 * Read-only SDK values and event or error logging, exposed to page script; every call forwards to
 * NorleNor.
 */
public class FaWebViewLogger {

    @JavascriptInterface
    public String getUserId() {
        return NorleNor.getUserId();
    }

    @JavascriptInterface
    public String getDeviceId() {
        return NorleNor.getDeviceId();
    }

    /**
     * The two-argument form passes the second string on as the event's variable name.
     */
    @JavascriptInterface
    public void logEvent(String eventName,
                         String variableName) {
        NorleNor.logEvent(eventName, variableName);
    }

    @JavascriptInterface
    public void logEvent(String eventName) {
        NorleNor.logEvent(eventName);
    }

    /**
     * The two-argument form passes the second string on as the error's variable.
     */
    @JavascriptInterface
    public void logError(String errorTitle,
                         String errorVariable) {
        NorleNor.logError(errorTitle, errorVariable);
    }

    @JavascriptInterface
    public void logError(String errorTitle) {
        NorleNor.logError(errorTitle);
    }

    @JavascriptInterface
    public String getSDKPlatform() {
        return NorleNor.getSDKPlatform();
    }

    @JavascriptInterface
    public String getSDKVersion() {
        return NorleNor.getSDKVersion();
    }

}
