/*
 * Hides how the OAuth login page is shown: a caller gets an instance from Helper.create, calls
 * open with a URL, and calls dispose when finished. Helper prefers Custom Tabs unless a web view
 * is forced.
 */
package com.orange.webcom.sdk.internal.oauth;

import android.content.Context;

import com.orange.webcom.sdk.internal.oauth.impl.CustomTabsWebPageImpl;
import com.orange.webcom.sdk.internal.oauth.impl.WebViewWebPageImpl;

public interface WebPage {
    void open(Context context, String url);

    void dispose();

    class Helper {
        public static WebPage create(Context context) {
            return create(context, false);
        }

        public static WebPage create(Context context, boolean forceWebView) {
            WebPage webPage = null;

            // Try to create a WebTab
            if (!forceWebView) {
                webPage = CustomTabsWebPageImpl.create(context);
            }

            // In case of failure, fallback on a WebView
            if (webPage == null) {
                webPage = new WebViewWebPageImpl();
            }

            return webPage;
        }
    }
}
