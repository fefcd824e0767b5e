/*
 * Fills every placed instance of the home-screen widget with the current weekday and date, an
 * energy figure and a distance equivalent, and makes a tap on the widget open MainActivity.
 * onUpdate builds a new MainViewModel, asks it to calculate its figures when a context is present,
 * then reads the model's display strings into a RemoteViews for each widget id and hands them to
 * the AppWidgetManager. onEnabled and onDisabled run when the first instance is added and the last
 * one is removed; both log and report an event through NorleNor.
 */
package com.orange.labs.mobilecarbonalyser.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import com.norlenor.NorleNor
import com.orange.labs.mobilecarbonalyser.R
import com.orange.labs.mobilecarbonalyser.models.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date

class AppWidget : AppWidgetProvider() {
    private lateinit var viewModel: MainViewModel
    private val TAG = "AppWidget"

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.i(TAG, "onEnabled() - start")
        NorleNor.logEvent("EVENT_MOBILE_CARBONALYSER_WIDGET_OPEN")
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        Log.i(TAG, "onUpdate() - start")
        // The model is rebuilt on every update broadcast, so nothing carries over from an earlier
        // update. calculateData must run before the display strings are read. With a null context,
        // the strings are whatever a freshly built model holds.
        viewModel = MainViewModel()
        if (context != null) {
            viewModel.calculateData(context, false)
        }
        // A null id array counts as zero widgets, so the loop body never runs.
        val widgetCount = appWidgetIds?.size ?: 0
        for (i in 0 until widgetCount) {
            val remoteViews = RemoteViews(context?.packageName, R.layout.appwidget)
            val appWidgetId = appWidgetIds?.get(i)
            var date: String
            if (context != null) {
                val configuration = context.resources.configuration
                // French puts the day before the month with no comma. Every other language gets
                // the weekday, then a comma, then the month and the day.
                if (configuration.locale.language == "fr") {
                    date = SimpleDateFormat("EEEE d MMM").format(Date())
                }else{
                    date = SimpleDateFormat("EEEE, MMM d").format(Date())
                }
                remoteViews.setTextViewText(R.id.date, date)
            }
            remoteViews.setTextViewText(R.id.kwhValue, viewModel.kwhToDisplay)
            remoteViews.setTextViewText(R.id.distanceValue, viewModel.distanceEquivalentToDisplay)
            // Every instance gets request code 0 and an equal intent, so all widgets share one
            // PendingIntent that opens MainActivity.
            val pendingIntent: PendingIntent? = PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java), 0)
            remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent)
            // The views are pushed only when both the id and the manager are present. Otherwise
            // the views built for that id are discarded.
            if (appWidgetId != null) {
                if (appWidgetManager != null) {
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                }
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.i(TAG, "onDisabled() - start")
        NorleNor.logEvent("EVENT_MOBILE_CARBONALYSER_WIDGET_CLOSE")
    }
}
