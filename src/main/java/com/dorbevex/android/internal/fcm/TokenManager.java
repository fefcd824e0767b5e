/*
 * Decides when to fetch the Firebase instance-ID token and when to send a token to the server. It
 * keeps the last token sent, and when it was sent, both in fields and in a private
 * SharedPreferences file. retrieveCurrentToken asks Firebase for the token asynchronously and
 * hands the result to the RequestServiceHelper, or null on failure. sendTokenRequestIfNeeded skips
 * an unchanged token for an hour and otherwise delegates to RequestManager, recording the token
 * and time only when that call returns true. The retrieval, the resend check and the timeout check
 * are synchronized on the instance, so the fields change under one lock.
 */
package com.dorbevex.android.internal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.service.RequestServiceHelper;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TokenManager {
    /**
     * Static and mutable, so it applies to every instance at once; when false,
     * retrieveCurrentToken does nothing and returns false.
     */
    public static boolean firebaseTokenRetrievingEnabled = true;
    /**
     * Resend interval in milliseconds, 3,600,000 ms being one hour, compared against Date.getTime
     * values in lastSentTokenTimeout.
     */
    private static final int TIMEOUT = 3600000;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Copies of the stored preferences; both are null until a send succeeds, and a null date
     * counts as timed out.
     */
    private String lastSentToken;
    private Date lastSentTokenDate;
    private final RequestManager requestManager;
    private final Ln logger = new Ln(getClass());

    public TokenManager(Context context, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        this.preferences = this.context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
        this.lastSentToken = preferences.getString(Preferences.TOKEN_NAME, null);
        // A missing key reads back as 0, so 0 is mapped to a null date rather than to the epoch.
        long lastDate = preferences.getLong(Preferences.LAST_DATE_TOKEN_SENT_NAME, 0);
        this.lastSentTokenDate = lastDate != 0 ? new Date(lastDate) : null;
        Log.d(TokenManager.class.getName(), "firebaseTokenRetrievingEnabled : " + firebaseTokenRetrievingEnabled);
    }

    /**
     * Availability is tested by asking for the instance; getFirebaseInstanceId turns the
     * IllegalStateException of an uninitialized Firebase into null.
     */
    private boolean isFirebaseImplemented() {
        return this.getFirebaseInstanceId() != null;
    }

    private FirebaseInstanceId getFirebaseInstanceId() {
        FirebaseInstanceId instance = null;
        try {
            instance = FirebaseInstanceId.getInstance();
        } catch (IllegalStateException e) {
            logger.d("Firebase not initialized. No push notification system will be used.");
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public synchronized boolean retrieveCurrentToken(final RequestServiceHelper requestTokenHelper) {
        // The && chain stops early, so Firebase is not touched when retrieval is disabled. The
        // flag is returned even when Play services turn out to be missing, so true means a
        // retrieval was wanted, not that one began.
        boolean retrieving = firebaseTokenRetrievingEnabled && isFirebaseImplemented() && lastSentTokenTimeout();
        if (retrieving) {
            if (ApiVersionChecker.checkPlayServices(this.context)) {
                // A new single-thread executor is created on every retrieval and the completion
                // listener runs on it, not on the calling thread; it is shut down once the listener
                // has run.
                final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                OnCompleteListener<InstanceIdResult> listener = new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // Shutting down inside the callback lets the executor's only thread end
                        // once this single completion has been handled.
                        executorService.shutdown();
                        if (task.isSuccessful()) {
                            String token = task.getResult().getToken();
                            requestTokenHelper.registerFcmIntent(token);
                            logger.d("Automatic retrieve notification token with success : " + token);
                        } else {
                            logger.d("Automatic retrieve notification token with failure.");
                            // Failure is still passed on, as a null token, so the helper hears
                            // back on both outcomes.
                            requestTokenHelper.registerFcmIntent(null);
                        }
                    }
                };

                // The listener is attached with executorService, so onComplete runs on that
                // executor's thread.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(executorService, listener);
            } else {
                logger.d("Google PlayServices not available.");
            }
        }
        return retrieving;
    }

    private synchronized boolean lastSentTokenTimeout() {
        if (lastSentTokenDate != null) {
            // The comparison is strict: with a send at t=0, at t=3,600,000 the sum equals now and
            // the result is false; from t=3,600,001 it is true.
            boolean isTimeoutTokenRequestReached = (lastSentTokenDate.getTime() + TIMEOUT) < new Date(System.currentTimeMillis()).getTime();
            return isTimeoutTokenRequestReached;
        }
        return true;
    }

    /**
     * In the event that we are trying to send the same token data that  the previous token has been sent to the server,
     * We are not going to send the  new one, and will discard that method as it has no valid  purpose.
     */
    public synchronized boolean sendTokenRequestIfNeeded(String token) {
        boolean isTimeoutTokenRequestReached = lastSentTokenTimeout();
        if (token == null) {
            // A null token returns false and leaves the stored token and date unchanged.
            return false;
        } else if (token.equals(lastSentToken) && !(isTimeoutTokenRequestReached)) {
            return true;
        } else {
            return sendTokenRequest(token);
        }
    }

    private void saveLastTokenSent(String token) {
        if (token == null) {
            return;
        }
        // apply writes in the background; this instance reads the field, not the file, so it does
        // not wait on the write.
        preferences.edit().putString(Preferences.TOKEN_NAME, token).apply();
    }

    private void saveLastTokenDateSent(Date today) {
        if (today == null) {
            return;
        }
        final long date = today.getTime();
        preferences.edit().putLong(Preferences.LAST_DATE_TOKEN_SENT_NAME, date).apply();
    }

    public boolean prepareRequestToSendToken(String token) {
        return requestManager.sendNotificationToken(token);
    }

    private boolean sendTokenRequest(String token) {
        boolean requestReady = this.prepareRequestToSendToken(token);
        // State changes only when the request manager returns true; on false the previous token
        // and date stay, so the next call tries again.
        if (requestReady) {
            Date today = new Date(System.currentTimeMillis());
            lastSentToken = token;
            saveLastTokenSent(token);
            lastSentTokenDate = today;
            saveLastTokenDateSent(today);
        }
        return requestReady;
    }

    /**
     * Keys for the private preferences file; both entry keys use the file name as their prefix.
     */
    private static class Preferences {
        private static final String NAME = "com.norlenor.tokenmanager.preferences";
        private static final String TOKEN_NAME = NAME + ".token";
        private static final String LAST_DATE_TOKEN_SENT_NAME = NAME + ".token.last_date_sent";
    }
}
