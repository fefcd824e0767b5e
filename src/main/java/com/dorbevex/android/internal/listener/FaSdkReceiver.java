/*
 * Routes the SDK's broadcasts to the components it gets from the Hub. Boot and reboot re-register
 * geofences and flush pending requests, the session action closes the log session and the upload
 * action flushes requests. Connectivity changes either flush requests or cancel the
 * pending-requests alarm, geofence transitions become automatic logs, and notification actions go
 * to the push manager. Every broadcast is dropped until NorleNor accepts this component, and the
 * collaborator fields are assigned only in init(Hub). The static helpers build the explicit intent
 * and the geofencing PendingIntent that the location code hands to Play services, so geofence
 * events come back here with the geofencing action.
 */
package com.dorbevex.android.internal.listener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.NetworkStateService;
import com.dorbevex.android.internal.service.RequestServiceHelper;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class FaSdkReceiver extends BroadcastReceiver implements FaInternalComponent {

    private final Ln logger = new Ln(getClass());

    private static final String ACTION_REBOOT_COMPLETED = "android.intent.action.REBOOT";
    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_SESSION = "com.dorbevex.android.session";
    public static final String ACTION_FORCE_UPLOAD = "com.dorbevex.android.send";
    public static final String ACTION_NETWORK = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String ACTION_GEOFENCING = "com.dorbevex.android.geofencing";
    public static final String ACTION_NOTIFICATION_BUTTON = "com.dorbevex.android.notification.button";
    public static final String ACTION_NOTIFICATION = "com.dorbevex.android.notification.content";
    public static final String ACTION_LOCAL_NOTIFICATION = "com.dorbevex.android.notification.locale";

    /**
     * Receiver obtained from the Hub; onConnectivityChanged unregisters it from the context on
     * Android N and above.
     */
    private BroadcastReceiver broadcastReceiver;

    private RequestServiceHelper requestServiceHelper;

    private LogManager logManager;

    private GeofencingLocationRegister geofencingLocationRegister;

    private PushManager pushManager;
    private MessageHandler messageHandler;

    @Override
    public void init(Hub hub) {
        logManager = hub.getLogManager();
        broadcastReceiver = hub.getBroadcastReceiver();
        pushManager = hub.getPushManager();
        geofencingLocationRegister = hub.getGeofencingLocationRegister();
        requestServiceHelper = hub.getRequestServiceHelper();
        messageHandler = hub.getMessageHandler();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatch stops here unless componentInit returns true, because every field used below is
        // set only in init.
        if (!NorleNorInternal.componentInit(this)) {
            Log.d(getClass().getName(), "NorleNor SDK not initialized...");
            return;
        }

        String action = intent.getAction();


        // A null or unknown action matches no branch, since equals and equalsIgnoreCase return
        // false for null, so such a broadcast is ignored. The reboot action is matched ignoring
        // case, while boot completed must match exactly.
        if (ACTION_REBOOT_COMPLETED.equalsIgnoreCase(action) ||
                ACTION_BOOT_COMPLETED.equals(action)) {

            // Geofences are registered before pending actions are flushed, and both run on every
            // boot broadcast.
            geofencingLocationRegister.register();

            requestServiceHelper.executePendingActionsIntent();

        } else if (ACTION_SESSION.equalsIgnoreCase(action)) {

            logManager.closeSession();

        } else if (ACTION_FORCE_UPLOAD.equalsIgnoreCase(action)) {

            requestServiceHelper.executePendingActionsIntent();
            
        } else if (ACTION_NETWORK.equalsIgnoreCase(action)) {
           onConnectivityChanged(context);

        } else if (ACTION_GEOFENCING.equalsIgnoreCase(action)) {

            processGeofencing(intent);

        } else if (ACTION_NOTIFICATION.equalsIgnoreCase(action) || ACTION_NOTIFICATION_BUTTON.equalsIgnoreCase(action)) {

            pushManager.processNotificationContentAction(intent);

        }  else if (ACTION_LOCAL_NOTIFICATION.equalsIgnoreCase(action)) {

            pushManager.processLocalNotification(intent, messageHandler);

        }
    }

    /**
     * The intent names this receiver class explicitly, so onReceive only has to match the action
     * string.
     */
    public static Intent getBroadCastIntent(Context context, String action) {
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(action);
        return intent;
    }

    private void processGeofencing(Intent intent) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // A null event or one carrying an error is dropped without logging, and any transition
            // other than enter or exit is ignored as well.
            if (event != null && !event.hasError()) {
                int transitionType = event.getGeofenceTransition();
                if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    List<Geofence> list = event.getTriggeringGeofences();
                    for (Geofence geofence : list) {
                        String event_name;
                        if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            event_name = "FALogNameUserExitedArea";
                        } else {
                            event_name = "FALogNameUserEnteredArea";
                        }
                        // One AUTOMATIC log is written per triggering geofence, with its request
                        // id as the value; an ENTER event with two geofences yields two
                        // entered-area logs.
                        logManager.log(com.dorbevex.android.internal.object.Log.Type.AUTOMATIC, event_name,
                                geofence.getRequestId());
                    }
                }
            }
    }

    private void onConnectivityChanged(Context context) {
        // get network type
        String networkType = NetworkUtils.getNetworkType(context);

        logger.d("Connectivity changed");

        // For N and above devices, unregister receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                NetworkStateService.getStateRegisterReceiver()) {
            // The NetworkStateService flag is cleared only when unregistering succeeds; if
            // unregisterReceiver throws, the exception is logged and the flag stays set.
            try {
                context.unregisterReceiver(broadcastReceiver);
                NetworkStateService.setStateRegisterReceiver(false);
            } catch (Exception e) {
                logger.d("No need to unregister receiver because the " +
                        "NetworkStateService wasn't activated.");
            }
        }

        // if one of the network is available, we start sending if needed
        if (networkType != null && !networkType.equalsIgnoreCase("none")) {
            // Any network type other than null or "none" in any letter case counts as connected,
            // so a type reported as "NONE" cancels the alarm instead of flushing.
            requestServiceHelper.executePendingActionsIntent();
        } else {
            // The user does not have any data, so clear executePendingActions Alarm if set.
            requestServiceHelper.cancelExecutePendingActionsAlarm(context);
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes each call return the same PendingIntent for
     * this receiver and action, so geofences are always added against one intent.
     */
    public static PendingIntent getGeofencingPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                FaSdkReceiver.getBroadCastIntent(context, ACTION_GEOFENCING),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
