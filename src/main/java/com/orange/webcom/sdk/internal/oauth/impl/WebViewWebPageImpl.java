/*
 * Opens the URL in the SDK's WebViewActivity by passing it as the intent data; nothing is bound or
 * held, so dispose has nothing to release.
 */
package com.orange.webcom.sdk.internal.oauth.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.orange.webcom.sdk.internal.oauth.WebPage;

public class WebViewWebPageImpl implements WebPage {
    @Override
    public void open(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    @Override
    public void dispose() {
        // Nothing to do
    }
}
