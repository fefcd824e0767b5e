/*
 * Starts MobileCarbonalyserIntentService whenever this receiver gets a broadcast. The service
 * sends that broadcast from its onDestroy, so each destroy is followed by a new start.
 */
package com.orange.labs.mobilecarbonalyser.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class RestarterBroadcastReceiver : BroadcastReceiver() {

    val TAG = RestarterBroadcastReceiver::class.java.simpleName
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "MobileCarbonalyserService Stops")
        // From Android O on, a service started with startForegroundService must call
        // startForeground soon after. The service does this in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(
                Intent(
                    context,
                    MobileCarbonalyserIntentService::class.java
                )
            )
        } else {
            context.startService(
                Intent(
                    context,
                    MobileCarbonalyserIntentService::class.java
                )
            )
        }
    }
}
