/*
 * Schedules one wake-up alarm that, five minutes after the call, broadcasts the
 * "com.dorbevex.android.send" action to FaSdkReceiver.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.TimeUtils;

public class AlarmUtils {
    public static void setExecutePendingActionsAlarm(Context context) {
        AlarmManager alarm =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction("com.dorbevex.android.send");
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this intent and request
        // code 0, so an alarm from a previous call can no longer deliver it.
        PendingIntent executePendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Absolute wall-clock trigger time rather than a duration: a current time of 1,000,000 ms
        // gives 1,300,000 ms.
        final long delay = TimeUtils.getCurrentTimeMillis() + 5L * DateUtils.MINUTE_IN_MILLIS;

        // Without an alarm service the call ends quietly and nothing is scheduled.
        if (alarm == null) return;

        alarm.set(AlarmManager.RTC_WAKEUP, delay, executePendingIntent);
    }
}
