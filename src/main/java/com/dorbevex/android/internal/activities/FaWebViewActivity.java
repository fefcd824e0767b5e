package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.FAWebView;

/**
 * Opens the page of EXTRA_FA_URL in a FAWebView, titled with EXTRA_FA_TITLE when given.
 */
public class FaWebViewActivity extends Activity {

    private FAWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(DorbeVex.EXTRA_FA_TITLE);
        // Without the title extra, the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }
        webView = new FAWebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(DorbeVex.EXTRA_FA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first. It closes the activity only from the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
