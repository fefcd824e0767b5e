/*
 * Shows the page whose address arrives in the "webview_url" intent extra, in a WebView with
 * JavaScript enabled. Each time a page finishes loading, it calls that page's loadVersion function
 * with the app's versionName as a quoted string argument.
 */
package com.orange.labs.mobilecarbonalyser.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.orange.labs.mobilecarbonalyser.R

class WebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        getSupportActionBar()?.setDisplayShowTitleEnabled(false)

        val url = intent.getStringExtra("webview_url")
        webView = findViewById<WebView>(R.id.webView);
        val webSettings = webView.settings;
        webSettings.javaScriptEnabled = true;
        webView.loadUrl(url);
        // The client is installed right after loadUrl is called. onPageFinished fires for every
        // page that finishes, including later navigations, so loadVersion is called on each of
        // them.
        webView.webViewClient = object: WebViewClient(){
                override fun onPageFinished(view: WebView, url: String) {
                    view.loadUrl("javascript:loadVersion('"
                            + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                            + "')")
                }
        }

    }

}
