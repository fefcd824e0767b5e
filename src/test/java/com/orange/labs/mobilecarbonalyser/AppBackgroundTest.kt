package com.orange.labs.mobilecarbonalyser

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import com.orange.labs.mobilecarbonalyser.data.Constants
import com.orange.labs.mobilecarbonalyser.models.MainViewModel
import com.orange.labs.mobilecarbonalyser.service.MobileCarbonalyserIntentService
import com.orange.labs.mobilecarbonalyser.service.RestarterBroadcastReceiver
import com.orange.labs.mobilecarbonalyser.ui.AppWidget
import com.orange.labs.mobilecarbonalyser.ui.MainActivity
import org.codechimp.apprater.AppRater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppBackgroundTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE)

    /**
     * Runs after each test, so analytics state from one test does not carry into the next.
     */
    @After
    fun resetSdk() = resetAnalyticsSdk()

    @Test
    fun serviceGoesForegroundComputesEveryHalfHourAndIsRestarted() {
        val controller = Robolectric.buildService(MobileCarbonalyserIntentService::class.java).create()
        // The notification is already there after create, before any start command.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.service_notification_text), shadowOf(notification).contentTitle)

        controller.startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        // The first start computes at once and writes the date.
        assertTrue(prefs.contains(Constants.SHARED_PREFS_LAST_INIT_DATE))
        // A second start, as from the restarter, keeps one loop: none runs 30 minutes after the first.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        controller.startCommand(0, 2)
        ShadowLooper.idleMainLooper()
        // Clearing the prefs makes the next computation visible as the key coming back.
        prefs.edit().clear().commit()
        // 39 minutes after the first start and 29 after the second: nothing has run yet.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES)
        assertFalse(prefs.contains(Constants.SHARED_PREFS_LAST_INIT_DATE))
        // 40 minutes after the first start, 30 after the second: the single loop left writes the
        // date again.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        assertTrue(prefs.contains(Constants.SHARED_PREFS_LAST_INIT_DATE))

        controller.destroy()
        // Destroying the service broadcasts to the restarter; the last broadcast is that one.
        val restart = shadowOf(app).broadcastIntents.last()
        assertEquals(RestarterBroadcastReceiver::class.java.name, restart.component!!.className)
        RestarterBroadcastReceiver().onReceive(app, restart)
        assertEquals(MobileCarbonalyserIntentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun widgetShowsDateKwhAndDistanceOpensTheAppAndLogsItsEvents() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AppWidget::class.java, R.layout.appwidget)
        val view = widgets.getViewFor(id)
        // A fresh view model reads the same prefs, so the widget is checked against the app's own
        // figures.
        val expected = MainViewModel().apply { calculateData(app, false) }
        assertEquals(SimpleDateFormat("EEEE, MMM d").format(Date()), view.findViewById<TextView>(R.id.date).text.toString())
        assertEquals(expected.kwhToDisplay, view.findViewById<TextView>(R.id.kwhValue).text.toString())
        assertEquals(expected.distanceEquivalentToDisplay, view.findViewById<TextView>(R.id.distanceValue).text.toString())

        view.findViewById<android.view.View>(R.id.widget).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        AppWidget().onEnabled(app)
        AppWidget().onDisabled(app)
        assertTrue(storedLogNames().containsAll(listOf("EVENT_MOBILE_CARBONALYSER_WIDGET_OPEN", "EVENT_MOBILE_CARBONALYSER_WIDGET_CLOSE")))
    }

    @Test
    fun ratingPromptWaitsForItsDaysAndLaunches() {
        // Four launches still give no prompt, because the first launch is today.
        repeat(4) { AppRater.app_launched(app, 1, 4) }
        assertNull("one day has not passed", ShadowDialog.getLatestDialog())

        val rater = app.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        // Backdating the first launch by two days meets the day requirement on the next launch.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit()
        AppRater.app_launched(app, 1, 4)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
