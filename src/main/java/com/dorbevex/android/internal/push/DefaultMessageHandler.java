/*
 * Default reaction to taps on push and in-app messages. A blank link starts the app's own launch
 * activity, and any other link is opened as an ACTION_VIEW intent. Both routes copy every custom
 * parameter into the intent as a string extra. In-app taps take the same route as push taps, and a
 * link launch that fails falls back to the launch activity.
 */
package com.dorbevex.android.internal.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.norlenor.NorleNor;
import com.dorbevex.android.MessageHandler;

import java.util.Map;

public class DefaultMessageHandler implements MessageHandler {
    @Override
    public void onPushMessageClicked(Context context, String deeplinkURL, Map<String, String> params) {
        // Whitespace-only links count as absent, so "  " takes the launch-activity route.
        if (deeplinkURL == null || deeplinkURL.trim().length() == 0) {
            this.launchMainActivity(context, params);
        } else {
            this.launchURL(context, deeplinkURL, params);
        }
    }

    @Override
    public void onPushMessageClicked(Context context, Map<String, String> params) {
        this.launchMainActivity(context, params);
    }

    @Override
    public void onInAppMessageClicked(Context context, String deeplinkURL, Map<String, String> params) {
        this.onPushMessageClicked(context, deeplinkURL, params);
    }

    /**
     * No-op hook, so the notification is posted exactly as PushManager built it.
     */
    @Override
    public void onPushMessageNotificationBuilding(Context context, NotificationCompat.Builder notificationBuilder, NorleNor.Message message) {
    }

    private void launchMainActivity(Context context, Map<String, String> params) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Apps without a launcher entry get null here, and the tap is then dropped.
        if (intent == null) {
            return;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets the start succeed from a non-activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void launchURL(Context context, String deeplinkURL, Map<String, String> params) {
        try {
            Intent myIntent = new Intent();
            myIntent.setData(Uri.parse(deeplinkURL));

            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                myIntent.putExtra(entry.getKey(), entry.getValue());
            }

            myIntent.setAction(Intent.ACTION_VIEW);
            context.startActivity(myIntent);

        } catch (Exception e) {
            // Any failure here, such as no activity resolving the URI, opens the app instead.
            this.launchMainActivity(context, params);
        }
    }

}
