/*
 * Turns remote push payloads and local campaign firings into system notifications, and routes taps
 * on them back into the SDK. A payload string is parsed into PushData and campaigns are reloaded.
 * Unless push is unauthorized or the message is silent, initNotification assembles the builder,
 * NotificationDisplayer picks a big-text or big-picture style, and updateNotificationIntent posts
 * it under the tag identifier and the id hashCode. Taps arrive as broadcasts whose extras
 * processNotificationContentAction reads back to cancel that same pair, mark the inbox entry read,
 * and run either a button action or the current message handler. On Android 8.0 and later a single
 * channel is created at construction.
 */
package com.dorbevex.android.internal.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.ImageDownloaderTask;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.service.CampaignServiceHelper;
import com.dorbevex.android.internal.service.RequestServiceHelper;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushManager {

    private static final Ln logger = new Ln(PushManager.class);

    /**
     * Resource names looked up at runtime in the host app's drawables and colors; a missing
     * resource yields identifier 0 and the code falls back.
     */
    private static final String FA_NOTIFICATION_ICON = "ic_fa_notification";
    private static final String FA_NOTIFICATION_COLOR = "ic_fa_notification_color";

    /**
     * Shared by initChannel and initNotification; both must use the same id, or notifications on
     * 8.0 and later target a channel that was never created.
     */
    private static final String channelId = "default_notification_fa";

    /**
     * Kept only as a reference; it is null below Android 8.0, where channels do not exist.
     */
    private final NotificationChannel mChannel;
    /**
     * 2097152 is 2 × 1024 × 1024; it is handed to ImageDownloaderTask along with each attachment
     * URL.
     */
    private static final int maximumSizeImage = 2097152;

    private final Context context;
    private final LogManager logManager;
    private final InboxManager inboxManager;
    /**
     * Not final: setMessageHandler can swap it, and every dispatch, payload parse and button parse
     * reads the current value.
     */
    private MessageHandler messageHandler;
    private final Database database;
    private final ForegroundStateMonitor foregroundStateMonitor;
    private final BadgeManager badgeManager;
    private final CampaignServiceHelper campaignServiceHelper;


    // Key of the local notification's message in the intent extras.
    public static final String BUNDLE_KEY_MESSAGE = "message";


    /**
     * Reserved extra keys written by createContentPendingIntent and createPendingIntent and read
     * back by processNotificationContentAction; any key not matched in that loop falls through
     * into the custom parameters given to the handler.
     */
    private static final String EXTRA_NOTIFICATION_ID = "com.dorbevex.internal.EXTRA_NOTIFICATION_ID";
    private static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    private static final String EXTRA_CAMPAIGN_BUTTON_LABEL = "com.dorbevex.internal.button_label";
    private static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";

    private static final String EXTRA_NOTIFICATION_DL_URL = "com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL";

    /**
     * Read by its own key after the extras loop, so it also ends up among the custom parameters.
     */
    private static final String EXTRA_LOCAL_ID = "com.dorbevex.internal.EXTRA_NOTIFICATION_LOCAL_ID";

    /**
     * Only button intents carry it, inside their custom params map; its presence is what sends a
     * tap down the button-action path.
     */
    private static final String EXTRA_BUTTON_JSON = "com.dorbevex.internal.EXTRA_BUTTON_JSON";

    /**
     * On 8.0 and later, construction also registers the notification channel, so the context must
     * provide the notification service.
     */
    public PushManager(Context applicationContext,
                       LogManager logManager,
                       InboxManager inboxManager,
                       MessageHandler messageHandler,
                       Database database,
                       ForegroundStateMonitor foregroundStateMonitor,
                       BadgeManager badgeManager,
                       CampaignServiceHelper campaignServiceHelper
                       ) {
        this.context = applicationContext;
        this.logManager = logManager;
        this.inboxManager = inboxManager;
        this.messageHandler = messageHandler;
        this.database = database;
        this.foregroundStateMonitor = foregroundStateMonitor;
        this.badgeManager = badgeManager;
        this.campaignServiceHelper = campaignServiceHelper;

        // Below 8.0 there is no channel, and the default sound is set per notification in
        // initNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.mChannel = initChannel(this.context);
        } else {
            this.mChannel = null;
        }
    }

    /**
     * Builds the app-wide channel, named after the app label. Once a channel with this id exists
     * on a device, Android keeps the lights, vibration and sound it was first given, so edits here
     * do not reach it; a repeat call can only update fields such as the name.
     */
    private static NotificationChannel initChannel(Context context) {

        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        String title = ai.loadLabel(pm).toString();

        // Create the channel for the notification
        final NotificationChannel mChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);
        mChannel.setShowBadge(true);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mChannel.setSound(defaultSoundUri, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());

        mNotificationManager.createNotificationChannel(mChannel);

        return mChannel;

    }

    /**
     * Takes effect for the next tap or notification; intents already posted carry only extras, not
     * a handler.
     */
    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Handles taps on a notification body or on one of its buttons, fed the broadcast built by
     * createContentPendingIntent or createPendingIntent. The notification is cancelled and the
     * inbox entry marked read before any action runs, so both happen even if the handler throws.
     */
    public void processNotificationContentAction(Intent intent) {
        this.logManager.startSessionIfNecessary();

        // Campaigns are refreshed on every tap, using the same false flag as a push received in
        // the background.
        RequestServiceHelper.loadCampaignsIntent(context, false);

        // Put notification's information
        Bundle extras = intent.getExtras();
        Map<String, String> customParams = new HashMap<>();
        String deeplinkUrl = intent.getStringExtra(EXTRA_NOTIFICATION_DL_URL);
        String campaignId = null;
        // Stays -1 if the extra is absent, and the cancel below then targets id -1.
        int notificationId = -1;
        boolean isLocal = false;

        CampaignButton button = null;
        if (extras != null) {
            for (String k : extras.keySet()) {
                if (EXTRA_NOTIFICATION_ID.equals(k)) {
                    notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
                } else if (EXTRA_CAMPAIGN_ID.equals(k)) {
                    campaignId = extras.getString(EXTRA_CAMPAIGN_ID);
                    logger.d("Campaign to launch : " + campaignId);
                } else if (EXTRA_IS_LOCAL_NOTIFICATION.equals(k)) {
                    isLocal = extras.getBoolean(EXTRA_IS_LOCAL_NOTIFICATION);
                } else if (EXTRA_BUTTON_JSON.equals(k)) {
                    try {
                        button = CampaignButton.parse(new JSONObject(extras.getString(EXTRA_BUTTON_JSON)),
                                this.messageHandler);
                    } catch (JSONException e) {
                        logger.e("Unable to parse button");
                    }
                } else {
                    // Catch-all: the deep-link, local-id and button-label keys land here too,
                    // alongside the payload's own params.
                    customParams.put(k, extras.getString(k));
                }
            }
        }

        if (deeplinkUrl == null || deeplinkUrl.trim().length() == 0) {
            // A blank link is dropped from the params; a real one stays in them and is also passed
            // as the deep-link argument.
            customParams.remove(EXTRA_NOTIFICATION_DL_URL);
        }

        NotificationManager msgManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (msgManager != null) {
            // Tag and id match the pair posted by updateNotificationIntent, so this removes the
            // tapped notification; autoCancel does not dismiss a notification when one of its
            // action buttons is tapped.
            msgManager.cancel(campaignId, notificationId);
        }

        String localId = intent.getStringExtra(EXTRA_LOCAL_ID);
        // Button intents carry no local id, so on a button tap this receives null.
        this.inboxManager.markAsRead(localId);

        // A button tap runs only the button's action: no open log, no handler call and no campaign
        // check.
        if (button != null) {
            button.doAction(context);
        } else {
            this.logManager.log(Log.Type.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", campaignId);

            if (deeplinkUrl == null || deeplinkUrl.trim().length() == 0) {
                // Blank links pick the two-argument callback; DefaultMessageHandler then opens the
                // launch activity.
                this.messageHandler.onPushMessageClicked(context, customParams);
            } else {
                this.messageHandler.onPushMessageClicked(context, deeplinkUrl, customParams);
            }
            if (!isLocal) {
                logger.d("PushManager ProcessNotificationContentActon ---");
                // Only remote pushes reach this; local ones had their campaign state updated by
                // processLocalNotification when shown.
                this.campaignServiceHelper.shouldDisplayCampaignId(campaignId);
            }
        }
    }

    /**
     * Handles a scheduled campaign firing. The payload JSON sits under BUNDLE_KEY_MESSAGE and must
     * parse and match a stored campaign, or nothing happens. The bookkeeping below runs even for a
     * cancelled campaign, which is simply not shown.
     */
    public void processLocalNotification(Intent intentService,
                                         MessageHandler handler) {
        Bundle extras = intentService.getExtras();
        if (extras == null) {
            return;
        }
        PushData pushData = PushData.parse(extras.getString(BUNDLE_KEY_MESSAGE), handler);

        if (pushData == null) {
            return;
        }

        Campaign campaign = this.database.getCampaign(pushData.getIdentifier());
        if (campaign == null) {
            return;
        }

        if (!campaign.isCanceled()) {
            // Shown with isLocal true, which keeps a later tap away from shouldDisplayCampaignId.
            this.processPushNotification(pushData, true);
        }

        // Repeating campaigns are re-armed by clearing the triggered flag; the others are marked
        // viewed.
        if (campaign.isEveryTime()) {
            campaign.setTriggered(false);
            this.database.updateCampaign(campaign);
        } else {
            this.database.markCampaignAsViewed(campaign);
        }
    }

    /**
     * Entry point for remote pushes: parses with the current message handler, then shares the
     * display path with local notifications.
     */
    public void processPushNotification(String message, boolean isLocal) {
        PushData pushData = PushData.parse(message, this.messageHandler);
        this.processPushNotification(pushData, isLocal);
    }

    private void processPushNotification(PushData pushData,
                                         boolean isLocal) {
        // Campaigns reload before the authorization check, so even pushes that are not displayed
        // trigger it; the flag passed is whether the app is in the foreground.
        if (this.foregroundStateMonitor.isForeground()) {
            RequestServiceHelper.loadCampaignsIntent(context, true);
        } else {
            RequestServiceHelper.loadCampaignsIntent(context, false);
        }
        // With push not authorized, nothing is shown, saved to the inbox or forwarded.
        if (!Configuration.getPushAuthorization()) {
            return;
        }
        try {
            // The same millisecond timestamp goes into the content intent as EXTRA_LOCAL_ID and
            // becomes the inbox message id, which is how a tap finds the entry to mark read.
            String localId = String.valueOf(TimeUtils.getCurrentTimeMillis());
            if (pushData.isSilent()) {
                // Silent pushes post nothing and create no inbox entry.
                processSilenceNotification(pushData);
            } else {
                this.showNotification(pushData, isLocal, localId);
                // Saved after posting, so an exception while building or posting skips the inbox
                // entry and is only logged below.
                FollowMessage followMessage = pushData.createFollowMessage(this.messageHandler);
                if (followMessage != null) {
                    followMessage.setIsPush(true);
                    followMessage.setId(localId);
                    this.inboxManager.save(followMessage);
                }
            }
        } catch (Exception e) {
            logger.e("Failed to get push data", e);
        }

    }

    /**
     * Builds the broadcast for a body tap. Custom params go in first and reserved keys after, so a
     * param with a reserved key is overwritten. initNotification passes pushData.hashCode() as
     * both the request code and the notification id, and FLAG_ONE_SHOT lets the intent be sent
     * only once.
     */
    private static PendingIntent createContentPendingIntent(Context context,
                                                            String deeplinkUrl,
                                                            Map<String, String> customParams,
                                                            String campaignId,
                                                            int iRequestcode,
                                                            int iNotificationId,
                                                            boolean isLocal,
                                                            String localId) {
        Intent resultIntent = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.notification.content");
        if (customParams != null) {
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                resultIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        resultIntent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
        resultIntent.putExtra(EXTRA_NOTIFICATION_DL_URL, deeplinkUrl);
        resultIntent.putExtra(EXTRA_NOTIFICATION_ID, iNotificationId);
        resultIntent.putExtra(EXTRA_IS_LOCAL_NOTIFICATION, isLocal);
        resultIntent.putExtra(EXTRA_LOCAL_ID, localId);
        return PendingIntent.getBroadcast(context, iRequestcode, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Builds the broadcast for a button tap; unlike the body intent, it carries no deep link or
     * local id. The data Uri is scheme campaign, the campaign id, and a fragment holding the index
     * (2 for the second button), which sets each intent apart beyond its request code.
     */
    private static PendingIntent createPendingIntent(Context context,
                                                     String buttonText,
                                                     Map<String, String> customParams,
                                                     String campaignId,
                                                     int buttonIndex,
                                                     int iRequestcode,
                                                     int iNotificationId,
                                                     boolean isLocal) {
        Intent resultIntent = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.notification.button");
        resultIntent.setData(Uri.fromParts("campaign", campaignId, String.valueOf(buttonIndex)));
        if (customParams != null) {
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                resultIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        resultIntent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
        resultIntent.putExtra(EXTRA_CAMPAIGN_BUTTON_LABEL, buttonText);
        resultIntent.putExtra(EXTRA_NOTIFICATION_ID, iNotificationId);
        resultIntent.putExtra(EXTRA_IS_LOCAL_NOTIFICATION, isLocal);
        return PendingIntent.getBroadcast(context, iRequestcode, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Assembles every part of the notification except its style; the caller picks the style and
     * posts it.
     */
    private NotificationCompat.Builder initNotification(Context context,
                                                        PushData pushData,
                                                        boolean isLocal,
                                                        String localId) {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentText(pushData.getMessage());


        // getIdentifier returns 0 when the host app ships no such drawable.
        int resourceIcon = context.getResources().getIdentifier(FA_NOTIFICATION_ICON, "drawable", context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (resourceIcon == 0) {
                logger.w("Since Lollipop android version, the icon of the application cannot be used. Please add \"ic_fa_notification.png\" image on \"drawable\" folder according to the google requirements.");
                resourceIcon = context.getApplicationInfo().icon;
            }
            notificationCompatBuilder.setSmallIcon(resourceIcon);
        } else {
            if (resourceIcon == 0) {
                resourceIcon = context.getApplicationInfo().icon;
            }
            // Below Lollipop, a zero icon is left unset rather than passed to setSmallIcon.
            if (resourceIcon == 0) {
                logger.w("No icon image available. Please insert on \"build.gradle\" under \"application\" tag with property \"android:icon=\".");
            } else {
                notificationCompatBuilder.setSmallIcon(resourceIcon);
            }
        }

        // Android 8.0 / SDK 26: channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationCompatBuilder.setChannelId(channelId);
        }

        // Before SDK 24 the application name is used when there is no title
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (pushData.hasATitle()) {
                notificationCompatBuilder.setContentTitle(pushData.getTitle());
            } else {
                notificationCompatBuilder.setContentTitle(Configuration.getApplicationName(context));
            }
        } else if (pushData.hasATitle()) {
            notificationCompatBuilder.setContentTitle(pushData.getTitle());
        }

        // Color
        int iNotificationId = pushData.hashCode();
        int notificationColor = context.getResources().getIdentifier(FA_NOTIFICATION_COLOR, "color", context.getApplicationContext().getPackageName());
        if ( notificationColor != 0 )
            notificationCompatBuilder.setColor(getColor(context, notificationColor));

        // Badges
        if (pushData.hasBadgeDelta()) {
            // only below Android 8.0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // get() waits for the badge update to finish, and the resulting count becomes the
                // notification number.
                notificationCompatBuilder.setNumber(this.badgeManager.updateBy(pushData.getBadgeDelta()).get());
            }
        }

        // Add an intent on the click on the notification
        notificationCompatBuilder.setContentIntent(createContentPendingIntent(context,
                pushData.getDeepLinkUrl(),
                pushData.getCustomParams(),
                pushData.getIdentifier(),
                pushData.hashCode(), pushData.hashCode(), isLocal, localId));

        // Add default sound on notification
        if (pushData.getSound() != null && "default".equals(pushData.getSound())) {
            // Reached only when the sound value is the literal "default"; any other sound name
            // adds nothing.
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // From Android 8.0 / SDK 26 the sound is set on the channel
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationCompatBuilder.setSound(notificationUri);
            }
        }

        // If there is some buttons, add intent to the buttons
        if (pushData.getButtons() != null) {
            // Button request codes follow the notification id (id + 1, + 2 and so on) and each
            // button intent's data holds the campaign id and the button's index, so each button of
            // each notification gets its own pending intent, even when campaign ids hash to neighbours.
            int buttonIndex = 1;
            for (CampaignButton button : pushData.getButtons()) {
                HashMap<String, String> buttonExtras = new HashMap<>();
                try {
                    // If serialization fails, the button still appears, but its intent lacks the
                    // JSON, so a tap takes the normal open path.
                    buttonExtras.put(EXTRA_BUTTON_JSON, button.jsonRepresentation());
                } catch (JSONException e) {
                    logger.e("Unable to serialize button " + button.getIdentifier());
                }
                // Arguments evaluate left to right, so the index argument and the request code see
                // the same buttonIndex before ++. With id 500, the first button gets index 1 and
                // request code 501, and the second gets 2 and 502.
                notificationCompatBuilder.addAction(0, button.getText(), createPendingIntent(context,
                        button.getText(),
                        buttonExtras,
                        pushData.getIdentifier(), buttonIndex,
                        iNotificationId + buttonIndex++, iNotificationId, isLocal));
            }
        }
        return notificationCompatBuilder;
    }

    /**
     * isTextOnly and hasImage are exact opposites, so exactly one branch runs, and each ends in
     * updateNotificationIntent, posting the notification once.
     */
    private void showNotification(final PushData pushData,
                                  boolean isLocal,
                                  String localId) {
        final NotificationCompat.Builder notificationBuilder = this.initNotification(this.context, pushData, isLocal, localId);

        NotificationDisplayer notificationDisplayer = new NotificationDisplayer(pushData);
        if (notificationDisplayer.isTextOnly()) {
            notificationDisplayer.updateBuilder(notificationBuilder, pushData.getMessage());
            this.updateNotificationIntent(this.context, notificationBuilder, pushData);
        }

        if (notificationDisplayer.hasImage()) {
            this.setNotificationImage(this.context, pushData, notificationBuilder, notificationDisplayer);
        }
    }

    private void processSilenceNotification(PushData pushData) {
        // With the default handler, silent pushes go no further, so they never launch the app.
        if (this.messageHandler instanceof DefaultMessageHandler) {
            return;
        }
        try {
            // A custom handler receives the params as if the push were tapped; anything it throws
            // is swallowed.
            this.messageHandler.onPushMessageClicked(this.context, pushData.getCustomParams());
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocks the calling thread on the download's get(). A failed, interrupted or null download
     * falls back to big-text style, so the notification is still posted.
     */
    private void setNotificationImage(Context context,
                                      PushData pushData,
                                      NotificationCompat.Builder builder,
                                      NotificationDisplayer notificationDisplayer) {
        ImageDownloaderTask imageDownloader = new ImageDownloaderTask(pushData.getAttachment(), maximumSizeImage);
        Bitmap bitmap = null;
        try {
            bitmap = imageDownloader.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            notificationDisplayer.updateBuilder(builder, bitmap);
        } else {
            notificationDisplayer.updateBuilder(builder, pushData.getMessage());
        }
        this.updateNotificationIntent(context, builder, pushData);
    }

    /**
     * The handler hook may change the builder before build(); the tag identifier and id hashCode
     * must match the cancel in processNotificationContentAction.
     */
    private void updateNotificationIntent(Context context, NotificationCompat.Builder builder, PushData pushData) {
        int iId = pushData.hashCode();
        // The Id allows you to update the notification later on
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        this.messageHandler.onPushMessageNotificationBuilding(context,
                builder,
                pushData.createFollowMessage(this.messageHandler));
        notificationManager.notify(pushData.getIdentifier(), iId,
                builder.build());
    }

    /**
     * API 23 added the theme-aware getColor overload; older versions use the single-argument form.
     */
    private static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(id, context.getTheme());
        } else {
            return context.getResources().getColor(id);
        }
    }
}
