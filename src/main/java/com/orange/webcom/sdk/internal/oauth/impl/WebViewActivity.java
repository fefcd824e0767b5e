package com.orange.webcom.sdk.internal.oauth.impl;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.orange.webcom.sdk.R;
import com.orange.webcom.sdk.internal.WebcomHelper;
import com.orange.webcom.sdk.internal.oauth.OAuthAuthenticationActivity;
import com.orange.webcom.sdk.internal.util.Log;

/**
 * Fallback page viewer. Navigation errors are sent back to OAuthAuthenticationActivity as
 * ACTION_NAVIGATION_FAILED, and non-web schemes such as the callback are handed to other apps.
 */
public class WebViewActivity extends Activity {
    public static final String TAG = "WebViewActivity";
    private boolean hasTitleBeenUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, 0, "onCreate()");
        setContentView(R.layout.webcom_oauth_webview);

        final ActionBar bar = getActionBar();
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final WebView webView = (WebView) findViewById(R.id.webview);
        final WebSettings webSettings = webView.getSettings();

        // WebViewClient controls what should happen when URLs are about to be loaded
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, 0, "shouldOverrideUrlLoading(url=%s)", url);
                return WebViewActivity.this.shouldOverrideUrlLoading(Uri.parse(url));
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d(TAG, 0, "onReceivedSslError(error=%s)", error);
                WebViewActivity.this.notifyNavigationFailed(WebViewActivity.SslErrorExtensions.getMessage(error));
                // The default handling runs after the failure is reported; it cancels the load
                // rather than proceeding.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, 0, "onReceivedError(errorCode=%s, description=%s, failingUrl=%s)", errorCode, description, failingUrl);
                WebViewActivity.this.notifyNavigationFailed(description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, 0, "onPageFinished(url=%s)", url);
                // Remove the progress bar as the loading is finished
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        // WebChromeClient controls the rest of the browser UI, for example page title or javascript UI (window.alert({@code code}, etc.)
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d(TAG, 0, "onReceivedTitle(title=%s)", title);
                // Move the initial ActionBar title (the URL prefix) to the ActionBar subtitle.
                // Future updates will overwrite it.
                if (!hasTitleBeenUpdated) {
                    if (bar != null) {
                        bar.setSubtitle(bar.getTitle());
                    }
                    hasTitleBeenUpdated = true;
                }
                // Set the appropriate title as the ActionBar title
                if (bar != null) {
                    bar.setTitle(title);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, 0, "onProgressChanged(newProgress=%d)", newProgress);
                // Update the progress bar display and value
                progressBar.setIndeterminate(false);
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        // Configure the WebSettings
        // Enable JavaScript (off by default)
        webSettings.setJavaScriptEnabled(true);
        // Update User-Agent HTTP header
        String forcedUserAgent = webSettings.getUserAgentString();
        // Hide the "wv" flag which marks an embedded webView
        forcedUserAgent = forcedUserAgent.replaceAll("; *wv", "");
        // Remove the "Version/x.y" mark
        forcedUserAgent = forcedUserAgent.replaceAll("Version/[.0-9 ]*", "");
        webSettings.setUserAgentString(forcedUserAgent);

        // Load the page
        String page = getIntent().getDataString();

        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false); //hides app icon
            bar.setDisplayHomeAsUpEnabled(true); //adds <- arrow to the Action Bar
            bar.setDisplayShowCustomEnabled(true);
            // The up arrow is shown as a close icon because onNavigateUp finishes the activity.
            bar.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);

            // Set the initial website as the ActionBar title, then update it
            // in onReceivedTitle with the "real" <title> once the page actually loads.
            bar.setTitle(getUriPrefix(page));
        }
        progressBar.setIndeterminate(true);
        webView.loadUrl(page);
    }

    @Override
    public boolean onNavigateUp() {
        // Keeps the back arrow in the ActionBar from going back,
        // instead close WebViewActivity
        Log.d(TAG, 0, "onNavigateUp()");
        // Finishing here leaves OAuthAuthenticationActivity on top; its onRestart then reports an
        // abort.
        finish();
        return true;
    }

    private void notifyNavigationFailed(String message) {
        // Delivered through onNewIntent when OAuthAuthenticationActivity is already running in a
        // reusable instance.
        Intent intent = new Intent(this, OAuthAuthenticationActivity.class);
        intent.setAction(OAuthAuthenticationActivity.ACTION_NAVIGATION_FAILED);
        intent.putExtra(OAuthAuthenticationActivity.EXTRA_NAVIGATION_FAILURE_MESSAGE, message);
        startActivity(intent);
    }

    private boolean shouldOverrideUrlLoading(Uri uri) {
        boolean doOverride = false;

        // A URL with no scheme gives a null scheme, and a switch on a null String throws
        // NullPointerException.
        switch (uri.getScheme()) {
            case "http":
            case "https":
                // These schemes are handled by the WebView
                doOverride = false;
                ActionBar bar = getActionBar();
                if (bar != null) {
                    if (hasTitleBeenUpdated) {
                        bar.setSubtitle(getUriPrefix(uri));
                    } else {
                        bar.setTitle(getUriPrefix(uri));
                    }
                }
                break;
            default:
                // All other schemes prompt the user with an app selection
                String action = Intent.ACTION_VIEW;
                Log.d(TAG, 0, "Start intent %s on %s", action, uri);
                Intent intent = new Intent(action);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(uri);
                // This is how the callback scheme URL reaches OAuthAuthenticationActivity; a URI
                // that no app handles is only logged.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, 0, "No activity for %s", uri);
                }
                doOverride = true;
                break;
        }

        return doOverride;
    }

    private String getUriPrefix(String url) {
        return getUriPrefix(Uri.parse(url));
    }

    private String getUriPrefix(Uri uri) {
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    static class SslErrorExtensions {
        public static String getMessage(SslError e) {
            // Relies on WebcomHelper's application context, not the activity's own context.
            Context context = WebcomHelper.getContext();
            String primaryErrorString = context.getString(R.string.webcom_err_ssl);
            switch (e.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    primaryErrorString = context.getString(R.string.webcom_err_ssl_dateInvalid);
                    break;
                case SslError.SSL_EXPIRED:
                    primaryErrorString = context.getString(R.string.webcom_err_ssl_expired);
                    break;
                case SslError.SSL_IDMISMATCH:
                    primaryErrorString = context.getString(R.string.webcom_err_ssl_idMismatch);
                    break;
                case SslError.SSL_INVALID:
                    primaryErrorString = context.getString(R.string.webcom_err_ssl_invalid);
                    break;
                case SslError.SSL_NOTYETVALID:
                    primaryErrorString = context.getString(R.string.webcom_err_ssl_notYetValid);
                    break;
                case SslError.SSL_UNTRUSTED:
                    primaryErrorString = context.getString(R.string.webcom_err_ssl_untrusted);
                    break;
            }

            // Produces the localized reason, then ". ", then the certificate's string form; an
            // unlisted error code keeps the generic message.
            return String.format("%s. %s", primaryErrorString, e.getCertificate());
        }
    }
}
