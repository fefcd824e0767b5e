/*
 * Shows the login page in a browser's Custom Tabs. Construction binds to the provider package
 * chosen by getCustomTabsServicePackageName. When the connection callback arrives it warms up the
 * client and creates a session. open launches at once if that session exists. Otherwise it stores
 * the page as pending, and the callback launches it after creating the session. sessionMutex
 * guards mSession and pendingPageRef between those two paths.
 */
package com.orange.webcom.sdk.internal.oauth.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.orange.webcom.sdk.internal.oauth.WebPage;
import com.orange.webcom.sdk.internal.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsWebPageImpl implements WebPage {
    private static final String TAG = "CustomTabsWebPageImpl";
    private static final String STABLE_PACKAGE = "com.android.chrome";
    private static final String BETA_PACKAGE = "com.chrome.beta";
    private static final String DEV_PACKAGE = "com.chrome.dev";
    private static final String LOCAL_PACKAGE = "com.google.android.apps.chrome";

    private Context mContext;
    /**
     * Static cache shared by every instance; once a provider is found it is reused without
     * querying the package manager again.
     */
    private static String sCustomTabsServicePackageName;
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    private CustomTabsSession mSession;
    private final String sessionMutex = "";
    /**
     * Holds at most one page; a second open before the session exists replaces the first, so only
     * the latest URL is launched.
     */
    private PageRef pendingPageRef;

    private CustomTabsWebPageImpl(Context context) {
        mContext = context;
        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                Log.d(TAG, 0, "onCustomTabsServiceConnected(name=%s)", name);
                mClient = client;
                // Flags 0 is the only value warmup accepts; it asks the browser to preload itself
                // before the first launch.
                mClient.warmup(0);
                PageRef pendingPageRefLocal = null;
                synchronized (sessionMutex) {
                    mSession = mClient.newSession(new CustomTabsCallback() {
                        @Override
                        public void onNavigationEvent(int navigationEvent, Bundle extras) {
                            String value;
                            switch (navigationEvent) {
                                case TAB_SHOWN:
                                    value = "TAB_SHOWN";
                                    break;
                                case TAB_HIDDEN:
                                    value = "TAB_HIDDEN";
                                    break;
                                case NAVIGATION_ABORTED:
                                    value = "NAVIGATION_ABORTED";
                                    break;
                                case NAVIGATION_FAILED:
                                    value = "NAVIGATION_FAILED";
                                    break;
                                case NAVIGATION_FINISHED:
                                    value = "NAVIGATION_FINISHED";
                                    break;
                                case NAVIGATION_STARTED:
                                    value = "NAVIGATION_STARTED";
                                    break;
                                default:
                                    value = Integer.toString(navigationEvent);
                            }
                            Log.d(TAG, 0, "onNavigationEvent(navigationEvent=%s)", value);
                            super.onNavigationEvent(navigationEvent, extras);
                        }
                    });
                    // The pending page is taken and cleared inside the lock, so a concurrent open
                    // cannot also store it, and it is launched after the lock is released.
                    if (CustomTabsWebPageImpl.this.pendingPageRef != null) {
                        pendingPageRefLocal = CustomTabsWebPageImpl.this.pendingPageRef;
                        CustomTabsWebPageImpl.this.pendingPageRef = null;
                    }
                }
                if (pendingPageRefLocal != null) {
                    launchPage(pendingPageRefLocal);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v(TAG, 0, "onServiceDisconnected(name=%s)", name);
                // Clearing the session makes later open calls store their page as pending instead
                // of launching with a dead session.
                mClient = null;
                mSession = null;
            }
        };

        // Uses the static package name set by create's check, which is why the constructor is
        // private and only reached through create.
        CustomTabsClient.bindCustomTabsService(mContext, sCustomTabsServicePackageName, mConnection);
    }

    public static CustomTabsWebPageImpl create(Context context) {
        // Returns null when no browser provides a Custom Tabs service, which sends Helper to the
        // WebView fallback.
        if (getCustomTabsServicePackageName(context) == null) {
            return null;
        }
        return new CustomTabsWebPageImpl(context);
    }

    @Override
    public void open(Context context, String url) {
        Log.d(TAG, 0, "launchPage(url=%s)", url);
        PageRef pageRef = new PageRef(context, Uri.parse(url));
        synchronized (sessionMutex) {
            if (mSession == null) {
                this.pendingPageRef = pageRef;
            } else {
                launchPage(pageRef);
            }
        }
    }

    @Override
    public void dispose() {
        // mConnection is nulled below, so a second dispose call returns here instead of unbinding
        // twice.
        if (mConnection == null) {
            return;
        }
        Log.d(TAG, 0, "dispose()");
        mContext.unbindService(mConnection);
        mContext = null;
        mConnection = null;
        mClient = null;
        mSession = null;
    }

    private void launchPage(PageRef pageRef) {
        Log.d(TAG, 0, "launchPage(pageRef=%s)", pageRef.uri);
        // Both callers reach this with a non-null session: open checks it under the lock, and the
        // connection callback sets it first.
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(mSession);
        intentBuilder.enableUrlBarHiding();
        intentBuilder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        // Pins the intent to the bound provider so the URL opens in that browser rather than in
        // whatever Android would pick.
        customTabsIntent.intent.setPackage(sCustomTabsServicePackageName);
        customTabsIntent.launchUrl(pageRef.context, pageRef.uri);
    }

    private static String getCustomTabsServicePackageName(Context context) {
        // Only a non-null result is cached; when no provider is found, every call repeats the
        // query.
        if (sCustomTabsServicePackageName != null) {
            return sCustomTabsServicePackageName;
        }

        PackageManager pm = context.getPackageManager();
        // A generic http URL is used only to discover which apps handle ordinary web links.
        Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        String defaultBrowserPackage = null;
        ResolveInfo browserInfo = pm.resolveActivity(httpIntent, 0);
        if (browserInfo != null) {
            defaultBrowserPackage = browserInfo.activityInfo.packageName;
        }

        List<ResolveInfo> list = pm.queryIntentActivities(httpIntent, 0);
        List<String> prioritizedPackages = new ArrayList<String>();

        // Keeps only link handlers that also expose a Custom Tabs service.
        for (ResolveInfo info : list) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                prioritizedPackages.add(info.activityInfo.packageName);
            }
        }

        // With one candidate it is chosen directly. With several, the default browser wins if it
        // is a candidate and no specialised handler claims the URL. Otherwise Chrome stable, beta,
        // dev and local builds are tried in that order. If none match, the value stays null, as it
        // was on entry.
        if (prioritizedPackages.isEmpty()) {
            sCustomTabsServicePackageName = null;
        } else if (prioritizedPackages.size() == 1) {
            sCustomTabsServicePackageName = prioritizedPackages.get(0);
        } else if (!TextUtils.isEmpty(defaultBrowserPackage) && !hasSpecializedHandlerIntents(context, httpIntent) && prioritizedPackages.contains(defaultBrowserPackage)) {
            sCustomTabsServicePackageName = defaultBrowserPackage;
        } else if (prioritizedPackages.contains(STABLE_PACKAGE)) {
            sCustomTabsServicePackageName = STABLE_PACKAGE;
        } else if (prioritizedPackages.contains(BETA_PACKAGE)) {
            sCustomTabsServicePackageName = BETA_PACKAGE;
        } else if (prioritizedPackages.contains(DEV_PACKAGE)) {
            sCustomTabsServicePackageName = DEV_PACKAGE;
        } else if (prioritizedPackages.contains(LOCAL_PACKAGE)) {
            sCustomTabsServicePackageName = LOCAL_PACKAGE;
        }

        return sCustomTabsServicePackageName;
    }

    /**
     * Returns true when any handler's filter declares at least one data authority and one data
     * path, meaning an app registered for specific URLs rather than generic browsing. It returns
     * false when there are no handlers or a runtime exception is thrown.
     */
    private static boolean hasSpecializedHandlerIntents(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> handlers = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if (handlers == null || handlers.size() == 0) {
                return false;
            }
            for (ResolveInfo resolveInfo : handlers) {
                IntentFilter filter = resolveInfo.filter;
                if (filter == null) {
                    continue;
                }
                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) {
                    continue;
                }
                if (resolveInfo.activityInfo == null) {
                    continue;
                }
                return true;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Runtime exception while getting specialized handlers for %s", intent);
        }
        return false;
    }

    /**
     * Keeps the caller's context with the parsed URI so a page stored before the session exists
     * can still be launched from that context later.
     */
    private class PageRef {
        public final Context context;
        public final Uri uri;

        PageRef(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }
    }
}
