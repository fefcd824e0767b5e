package com.orange.labs.mobilecarbonalyser.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.orange.labs.mobilecarbonalyser.R
import com.orange.labs.mobilecarbonalyser.models.MainViewModel
import com.orange.labs.mobilecarbonalyser.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Date

class MobileCarbonalyserIntentService : Service() {

    val TAG = MobileCarbonalyserIntentService::class.java.simpleName
    lateinit var mainHandler: Handler
    private lateinit var viewModel: MainViewModel


    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           startMyOwnForeground()
        } else {
            // Before API 26 no channel is needed, so an empty Notification is enough to go
            // foreground.
            startForeground(1, Notification())
        }
    }
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand() - start")
        // Each start command stops the loop of an earlier start, then creates a fresh view model
        // and handler and posts the loop again, so one loop runs.
        if (::mainHandler.isInitialized) mainHandler.removeCallbacks(periodicUpdate)
        viewModel = MainViewModel()
        mainHandler = Handler()
        mainHandler.post(periodicUpdate)
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }


    private val periodicUpdate = object : Runnable {
        override fun run() {
            Log.i(TAG, "run() - start")
            // The next line will schedule the next run()
            mainHandler.postDelayed(this, 1800000) // 1800000 milliseconds = 30 mins

            viewModel.calculateData(baseContext, false)

            // "HH" is the 24-hour clock, so the update below runs only on ticks that fall between
            // 12:00 and 12:59. With a 30-minute period that is usually one or two runs a day,
            // depending on the start time.
            val df = SimpleDateFormat("HH")
            val hours = df.format(Date())
            if (hours.toInt() == 12) {
                viewModel.webcomUpdate(baseContext)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy() - start")
        if (::mainHandler.isInitialized) mainHandler.removeCallbacks(periodicUpdate)
        sendBroadcast(Intent(this, RestarterBroadcastReceiver::class.java))
    }

    private fun startMyOwnForeground(){
        val NOTIFICATION_CHANNEL_ID = "mobile_carbonalyser_service"
        val channelName = "My Background Service"
        // IMPORTANCE_NONE keeps this persistent service notification from interrupting the user.
        val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)

        //Creates an explicit intent for an Activity in your app
        val resultIntent = Intent(this, MainActivity::class.java)

        // The stack builder object will contain an artificial back stack for the started Activity.
        // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
        val stackBuilder = TaskStackBuilder.create(this)
        // Adds the Intent together with its parent back stack
        stackBuilder.addNextIntentWithParentStack(resultIntent)

        // Gets a PendingIntent containing the entire back stack
        val resultPendingIntent: PendingIntent =
            stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher3)
            .setContentTitle(getString(R.string.service_notification_text))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true)
            .build()

        // Uses id 2, while the pre-O path uses id 1.
        startForeground(2, notification)
    }

}
