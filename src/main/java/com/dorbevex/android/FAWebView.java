/*
 * A WebView that enables JavaScript, registers Java objects as JavaScript interfaces, and on every
 * page start and finish injects a script that groups them under the NorleNor object. Link clicks
 * go through treatAction: same-host http pages stay in this view, and other links are sent to an
 * app through an ACTION_VIEW intent. Every constructor calls setFaWebViewProperties once, after
 * super. The campaign adapter is shared with currentCampaignWebViewLogger, so both must be kept in
 * step.
 */
package com.dorbevex.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.VisibleForTesting;

import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.webview.AttributeWebViewLogger;
import com.dorbevex.android.webview.CurrentCampaignAdapter;
import com.dorbevex.android.webview.CurrentCampaignWebViewLogger;
import com.dorbevex.android.webview.FaWebViewLogger;
import com.dorbevex.android.webview.InAppWebViewLogger;
import com.dorbevex.android.webview.PushWebViewLogger;

/**
 * Wrapper on WebView that includes in AndroidJavaScript FA class.<br>
 * Providing methods to track methods from In App / Rich page
 */
public class FAWebView extends WebView {

    private static final Ln logger = new Ln(FAWebView.class);
    /**
     * Default instance without an adapter; the adapter constructors replace it before
     * setFaWebViewProperties runs, because the instance present at that moment is the one
     * registered as "CurrentCampaign".
     */
    private CurrentCampaignWebViewLogger currentCampaignWebViewLogger = new CurrentCampaignWebViewLogger();
    private CurrentCampaignAdapter currentCampaignAdapter;

    /**
     * Constructor
     *
     * @param context Context used by WebView
     */
    public FAWebView(Context context) {
        super(context);
        setFaWebViewProperties(new FaWebViewLogger());
    }

    /**
     * Constructor
     *
     * @param context Context used by WebView
     * @param attrs   AttributeSet attrs (See {@link WebView#WebView(Context, AttributeSet)})
     */
    public FAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFaWebViewProperties(new FaWebViewLogger());
    }

    /**
     * Constructor
     *
     * @param context      Context used by WebView
     * @param attrs        AttributeSet attrs (See {@link WebView#WebView(Context, AttributeSet)})
     * @param defStyleAttr See {@link WebView#WebView(Context, AttributeSet, int)}
     */
    public FAWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFaWebViewProperties(new FaWebViewLogger());
    }

    /**
     * @hide
     */
    public FAWebView(Context context, CurrentCampaignAdapter currentCampaignAdapter) {
        super(context);
        this.currentCampaignAdapter = currentCampaignAdapter;
        // Must be created before setFaWebViewProperties, which registers this exact object with
        // JavaScript.
        currentCampaignWebViewLogger = new CurrentCampaignWebViewLogger(currentCampaignAdapter);
        setFaWebViewProperties(new FaWebViewLogger());
    }

    /**
     * @hide
     */
    @VisibleForTesting
    FAWebView(Context context, CurrentCampaignAdapter currentCampaignAdapter, FaWebViewLogger faWebViewLogger) {
        super(context);
        this.currentCampaignAdapter = currentCampaignAdapter;
        currentCampaignWebViewLogger = new CurrentCampaignWebViewLogger(currentCampaignAdapter);
        // The injected logger is the one registered under "NorleNor", so the test can observe page
        // calls.
        setFaWebViewProperties(faWebViewLogger);
    }

    /**
     * @hide
     */
    public void setCurrentCampaignAdapter(CurrentCampaignAdapter currentCampaignAdapter) {
        this.currentCampaignAdapter = currentCampaignAdapter;
        // Updates the already registered logger instead of creating a new one, so page scripts
        // keep calling the same object and see the new adapter.
        currentCampaignWebViewLogger.setCurrentCampaignAdapter(this.currentCampaignAdapter);
    }

    private void setFaWebViewProperties(final FaWebViewLogger faWebViewLogger) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);

        // Interfaces are registered only from API 17; below that, pages get no Java objects at
        // all.
        if (Build.VERSION.SDK_INT >= 17) {

            // "NorleNor" is the global that loadScriptVariable later extends with InApp, Push,
            // CurrentCampaign and UserAttributes.
            addJavascriptInterface(faWebViewLogger, "NorleNor");
            addJavascriptInterface(new InAppWebViewLogger(), "InApp");
            addJavascriptInterface(new PushWebViewLogger(), "Push");
            addJavascriptInterface(new AttributeWebViewLogger(), "UserAttributes");

            addJavascriptInterface(currentCampaignWebViewLogger, "CurrentCampaign");
            // A second, separate FaWebViewLogger under "FADorbeVex"; it is not the injected one
            // and is not linked into the NorleNor namespace.
            addJavascriptInterface(new FaWebViewLogger(), "FADorbeVex");
        } else {
            logger.w("WebView#addJavascriptInterface is disabled for Android SDK Version < 17. See http://developer.android.com/reference/android/webkit/WebView.html#addJavascriptInterface(java.lang.Object, java.lang.String)");
        }

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The script is injected at both the start and the end of each load, the second
                // time after the page has loaded.
                loadScriptVariable();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadScriptVariable();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; false lets it load
                // here.
                return treatAction(getContext(), url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Request-based overload used from API 24; it converts the request to a string so
                // that both overloads share the same rules.
                return treatAction(getContext(), request.getUrl().toString());
            }

        });
    }

    // Exposes the JavaScript interfaces under the NorleNor namespace and adds date helpers
    private void  loadScriptVariable() {
        // evaluateJavascript exists only from API 19; below that, the interfaces are reachable
        // only under their own top-level names.
        if (Build.VERSION.SDK_INT >= 19) {
            String script = "";
            script += "NorleNor.InApp = InApp;";
            script += "NorleNor.Push = Push;";
            script += "NorleNor.CurrentCampaign = CurrentCampaign;";
            script += "NorleNor.UserAttributes = UserAttributes;";
            // The numbers are fixed codes that page scripts pass to the user attribute setters.
            script += "NorleNor.Gender = { MALE:1, FEMALE:2, OTHER:3 };";
            // setDateOfBirth is setDate with the key 'date_of_birth'.
            script += "NorleNor.UserAttributes.setDateOfBirth = function(value){";
            script += "  NorleNor.UserAttributes.setDate('date_of_birth',value)";
            script += "};";
            script += "NorleNor.UserAttributes.setDateTime = function(key,value){";
            // Only a real Date is stored, passed as epoch milliseconds from getTime(); any other
            // value, including null or undefined, clears the key instead.
            script += "if (Object.prototype.toString.call(value) === '[object Date]'){";
            script += "      NorleNor.UserAttributes.__setDateTime(key,value.getTime()) ";
            script += "  } else {";
            script += "       NorleNor.UserAttributes.clear(key)";
            script += "  }";
            script += "};";
            script += "NorleNor.UserAttributes.setDate = function(key,value){";
            script += "if (Object.prototype.toString.call(value) === '[object Date]'){";
            script += "NorleNor.UserAttributes.__setDate(key,value.getTime()) ";
            script += "} else {";
            script += "NorleNor.UserAttributes.clear(key)";
            script += "}";
            script += "};";
            // The result is ignored, since no callback is passed.
            FAWebView.this.evaluateJavascript(script, null);
        }
    }

    // A web page of the loaded page's host opens in this view; any other page, which would get the
    // JavaScript interfaces, goes to the app that views it, as other links do.
    private boolean treatAction(Context context, final String url) {
        if (url.startsWith("http") && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(getUrl())).getHost())) {
            return false;
        }
        // Other URLs are tried as an ACTION_VIEW intent. An http(s) URL is always claimed (true)
        // even if no app opened it, while a non-http URL with no handler returns false and is left
        // to the WebView.
        return handleIntentActions(context, url) || url.startsWith("http");
    }

    /**
     * NEW_TASK is set because the context may not be an activity. Any exception, such as having no
     * matching activity, turns into false.
     */
    private boolean handleIntentActions(final Context context, final String url) {
        try {
            final Intent i = new Intent();
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);
            context.startActivity(i);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
