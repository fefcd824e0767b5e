package com.dorbevex.android;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.norlenor.NorleNor;

import java.util.Map;

/**
 * This handler defines callbacks to every possible action a user can do with a Push or In-app campaign
 * message.
 *
 * @see DorbeVex#setMessageHandler(MessageHandler)
 */
public interface MessageHandler {

    /**
     * This callback is called when the user has clicked on an In-app campaign HTML action.
     *
     * @param context      Application context.
     * @param faUrl        Url bundled with this In-app campaign.
     * @param customParams Map containing custom parameters bundled with this In-app campaign.
     */
    void onInAppMessageClicked(Context context, String faUrl, Map<String, String> customParams);

    /**
     * This callback is called when the user has clicked on a Push campaign.
     *
     * @param context      The application context.
     * @param url          The URL passed with the Push message.
     * @param customParams A key/value map with some custom parameters.
     */
    void onPushMessageClicked(Context context, String url, Map<String, String> customParams);

    /**
     * This method is called when the user clicks on a Push campaign.
     *
     * @param context      The application context.
     * @param customParams A key/value map with some custom parameters.
     */
    void onPushMessageClicked(Context context, Map<String, String> customParams);

    /**
     * This method is called before building a Push campaign notification.
     *
     * @param context              Application context.
     * @param notificationBuilder  Notification builder used for Push campaign messages.
     * @param messageToBeDelivered The particular campaign message that will be delivered.
     */
    void onPushMessageNotificationBuilding(Context context, NotificationCompat.Builder notificationBuilder, NorleNor.Message messageToBeDelivered);
}
