package com.orange.labs.mobilecarbonalyser

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import com.norlenor.NorleNor
import com.orange.labs.mobilecarbonalyser.data.Constants
import com.orange.labs.mobilecarbonalyser.databinding.ActivityMainBinding
import com.orange.labs.mobilecarbonalyser.ui.MainActivity
import com.orange.labs.mobilecarbonalyser.ui.WebViewActivity
import com.orange.labs.mobilecarbonalyser.utils.LeadingSpan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE)

    @After
    fun resetSdk() = resetAnalyticsSdk()

    /**
     * Idles the main looper, so work the click posts has run before the asserts.
     */
    private fun View.tap() {
        performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * setup takes the activity through create, start, resume and visible.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The binding is found from the content view's first child; the !! fails if that view has
     * none.
     */
    private fun binding(activity: MainActivity): ActivityMainBinding =
        DataBindingUtil.getBinding(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))!!

    /** A returning user: 1500 MB and 1 kWh of battery in total, 20 MB today, France chosen. */
    private fun storeTraffic() {
        prefs.edit()
            .putBoolean(Constants.SHARED_PREFS_FIRST_LAUNCHING, false)
            .putInt(Constants.SHARED_PREFS_COUNTRY_INDEX, 0)
            .putString(Constants.SHARED_PREFS_LAST_INIT_DATE, SimpleDateFormat("yyyy/MM/dd").format(Date()))
            .putLong(Constants.SHARED_PREFS_PREVIOUS_TOTAL_TRAFFIC, java.lang.Double.doubleToRawLongBits(1500.0))
            .putLong(Constants.SHARED_PREFS_PREVIOUS_TODAY_TRAFFIC, java.lang.Double.doubleToRawLongBits(20.0))
            .putLong(Constants.SHARED_PREFS_PREVIOUS_TOTAL_DEVICE_CONSUMPTION, java.lang.Double.doubleToRawLongBits(1.0))
            .putInt(Constants.SHARED_PREFS_DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
            .commit()
    }

    @Test
    fun firstLaunchShowsTutorialAndCountryPopupThenLaterLaunchesDoNot() {
        // Opt-in is on before the first launch.
        assertTrue(NorleNor.getOptInAnalytics())
        val activity = launch().get()
        val binding = binding(activity)
        assertEquals(View.VISIBLE, binding.tutoImageView.visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
        binding.tutoImageView.tap()
        assertEquals(View.GONE, binding.tutoImageView.visibility)
        assertTrue(activity.supportActionBar!!.isShowing)

        val popup = ShadowDialog.getLatestDialog() as Dialog
        val spinner = popup.findViewById<Spinner>(R.id.pays)
        assertEquals(Constants.Countries.size, spinner.adapter.count)
        assertEquals(app.getString(Constants.Countries[2]), spinner.adapter.getItem(2))
        // Confirming with nothing chosen keeps the popup open and stores no country.
        popup.findViewById<Button>(R.id.button).tap()
        assertTrue(popup.isShowing)
        assertFalse(prefs.contains(Constants.SHARED_PREFS_COUNTRY_INDEX))

        spinner.setSelection(3)
        ShadowLooper.idleMainLooper()
        popup.findViewById<Button>(R.id.button).tap()
        assertFalse(popup.isShowing)
        assertEquals(2, prefs.getInt(Constants.SHARED_PREFS_COUNTRY_INDEX, -1))
        assertEquals(2, activity.viewModel.countryIndexPrefs)

        // SDK and dialog state are reset so that the second launch's lack of a popup is seen on
        // its own.
        resetAnalyticsSdk()
        ShadowDialog.reset()
        val again = launch().get()
        assertEquals(View.GONE, binding(again).tutoImageView.visibility)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun todayToggleSwitchesFiguresColoursAndDrawables() {
        storeTraffic()
        val activity = launch().get()
        val binding = binding(activity)
        // 1500 MB shows as "1.50 GB": the unit step is 1000.
        assertEquals("1.50 GB", binding.totalTrafficValue.text.toString())
        val totalKwh = binding.kwhValue.text.toString()

        binding.todayTrafficTitle.tap()
        assertEquals(activity.viewModel.kwhToDisplay, binding.kwhValue.text.toString())
        // Today's 20 MB gives a kWh figure different from the total's.
        assertNotEquals(totalKwh, binding.kwhValue.text.toString())
        assertEquals(R.drawable.title_orange, shadowOf(binding.title.drawable).createdFromResId)
        assertEquals(R.drawable.card_orange_1, shadowOf(binding.card1.background).createdFromResId)
        assertEquals(app.getColor(R.color.colorButtonTextSelected), binding.todayTrafficTitle.currentTextColor)

        binding.totalTrafficTitle.tap()
        assertEquals(totalKwh, binding.kwhValue.text.toString())
        assertEquals(R.drawable.title_bleu, shadowOf(binding.title.drawable).createdFromResId)
        assertEquals(R.drawable.card_blue_1, shadowOf(binding.card1.background).createdFromResId)

        // On a new day, today's battery energy is this run's drop alone, and it is kept.
        prefs.edit().putInt(Constants.SHARED_PREFS_DAY_OF_YEAR, 0).putInt(Constants.SHARED_PREFS_PREVIOUS_DEVICE_CHARGE, 3_000_000)
            .putLong(Constants.SHARED_PREFS_PREVIOUS_TODAY_DEVICE_CONSUMPTION, java.lang.Double.doubleToRawLongBits(5.0)).commit()
        // The counter drops from 3,000,000 to 2,000,000, a drop of 1,000,000.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
        activity.viewModel.calculateData(app, false)
        val today = java.lang.Double.longBitsToDouble(prefs.getLong(Constants.SHARED_PREFS_PREVIOUS_TODAY_DEVICE_CONSUMPTION, 0))
        // The stored 5.0 is replaced by this drop, not added to it, so the result is above 0 and
        // below 5.
        assertTrue("$today", today > 0 && today < 5)
    }

    private fun openCard(activity: MainActivity, card: View): View {
        card.tap()
        // The last fragment is taken to be the card's dialog, so no other fragment may be added
        // after the tap.
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.fragments.last() as DialogFragment
        val view = dialog.requireView()
        // Measuring and dispatching a pre-draw runs what the dialog does before its first draw,
        // before the texts are read.
        view.measure(0, 0)
        view.viewTreeObserver.dispatchOnPreDraw()
        return view
    }

    @Test
    fun cardsOpenTheirDetailsWithTheFiguresAndTheIndent() {
        storeTraffic()
        val controller = launch()
        val activity = controller.get()
        val binding = binding(activity)
        val viewModel = activity.viewModel

        val co2 = openCard(activity, binding.card2)
        assertEquals(R.drawable.ic_co2, shadowOf(co2.findViewById<ImageView>(R.id.iconPopupCard).drawable).createdFromResId)
        assertEquals(R.drawable.card_popup_shape_total_traffic,
            shadowOf(co2.findViewById<View>(R.id.relativeLayoutContainer).background).createdFromResId)
        val co2Text = co2.findViewById<TextView>(R.id.text1PopupCard).text.toString()
        assertTrue(co2Text, co2Text.contains(viewModel.kwhToDisplay))
        // The CO2 figure is matched without its unit, the part before the first space.
        assertTrue(co2Text, co2Text.contains(viewModel.co2EquivalentToDisplay.substringBefore(" ")))
        val text2 = co2.findViewById<TextView>(R.id.text2PopupCard).text as Spanned
        // Exactly one leading span is expected in the second text.
        assertEquals(1, text2.getSpans(0, text2.length, LeadingSpan::class.java).size)

        // The today toggle is set first, so the next card uses the daily shape.
        binding.todayTrafficTitle.tap()
        val km = openCard(activity, binding.card4)
        assertEquals(R.drawable.ic_car, shadowOf(km.findViewById<ImageView>(R.id.iconPopupCard).drawable).createdFromResId)
        assertEquals(R.drawable.card_popup_shape_daily_traffic,
            shadowOf(km.findViewById<View>(R.id.relativeLayoutContainer).background).createdFromResId)
        val kmText = km.findViewById<TextView>(R.id.text1PopupCard).text.toString()
        assertTrue(kmText, kmText.contains(viewModel.distanceEquivalentToDisplay.substringBefore(" ")))

        // After a rotation, the same card is shown again.
        val restored = controller.recreate().get().supportFragmentManager.fragments.last() as DialogFragment
        assertEquals(R.drawable.ic_car, shadowOf(restored.requireView().findViewById<ImageView>(R.id.iconPopupCard).drawable).createdFromResId)
        assertEquals(R.drawable.card_popup_shape_daily_traffic,
            shadowOf(restored.requireView().findViewById<View>(R.id.relativeLayoutContainer).background).createdFromResId)
    }

    @Test
    fun swipeToRefreshRecomputesTheFigures() {
        storeTraffic()
        val activity = launch().get()
        val binding = binding(activity)
        val before = binding.CO2Value.text.toString()
        // The country changes before the refresh, so the recomputed CO2 differs from the first.
        prefs.edit().putInt(Constants.SHARED_PREFS_COUNTRY_INDEX, 3).commit()
        // The listener is private; calling it directly stands for a swipe, which setRefreshing
        // alone would not trigger.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(binding.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        ShadowLooper.idleMainLooper()
        assertEquals(3, activity.viewModel.countryIndexPrefs)
        assertNotEquals(before, binding.CO2Value.text.toString())
        // The spinner is stopped once the refresh is done.
        assertFalse(binding.swipeRefresh.isRefreshing)
    }

    @Test
    fun menuItemsDoWhatTheirBranchesSay() {
        storeTraffic()
        val activity = launch().get()
        val shadow = shadowOf(activity)

        shadow.clickMenuItem(R.id.action_contact)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Constants.SUPPORT_MAIL_ADDRESS, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // With activity checks on, a start that resolves to no activity fails, so the second
        // contact shows the error toast; checks are turned off again after.
        shadowOf(app).checkActivities(true)
        shadow.clickMenuItem(R.id.action_contact)
        assertEquals(app.getString(R.string.send_mail_error), ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        shadow.clickMenuItem(R.id.action_improvement_program)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).tap()
        // The default is true, so false shows that the choice was written.
        assertFalse(prefs.getBoolean(Constants.SHARED_PREFS_IMPROVEMENT_PROG, true))
        assertFalse(NorleNor.getOptInAnalytics())
        shadow.clickMenuItem(R.id.action_improvement_program)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertTrue(prefs.getBoolean(Constants.SHARED_PREFS_IMPROVEMENT_PROG, false))
        assertTrue(NorleNor.getOptInAnalytics())

        for ((item, url) in listOf(R.id.action_information to R.string.information_webview,
                R.id.action_legal_notice to R.string.legal_notice_webview,
                R.id.action_terms_of_use to R.string.terms_of_use_webview)) {
            shadow.clickMenuItem(item)
            val page = shadow.nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            assertEquals(app.getString(url), page.getStringExtra("webview_url"))
        }
        binding(activity).tenTips.tap()
        assertEquals(app.getString(R.string.ten_tips_webview), shadow.nextStartedActivity.getStringExtra("webview_url"))
        binding(activity).shiftProjectLink.tap()
        assertTrue(shadow.nextStartedActivity.dataString!!.contains("theshiftproject.org"))

        shadow.clickMenuItem(R.id.action_more_apps)
        val more = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, more.action)
        assertEquals(Constants.PRIME_ZONE_URL, more.dataString)

        shadow.clickMenuItem(R.id.action_reinit)
        // The old date is written after the dialog opens but before confirming, so only the
        // confirmation can bring back today's date.
        prefs.edit().putString(Constants.SHARED_PREFS_LAST_INIT_DATE, "2000/01/01").commit()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertEquals(SimpleDateFormat("yyyy/MM/dd").format(Date()), prefs.getString(Constants.SHARED_PREFS_LAST_INIT_DATE, ""))
        // Today's traffic starts again from zero after the reset.
        assertEquals("0.00 MB", binding(activity).todayTrafficValue.text.toString())

        shadow.clickMenuItem(R.id.action_tuto)
        assertEquals(View.VISIBLE, binding(activity).tutoImageView.visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun frenchUsersGetTheFrenchMenu() {
        val activity = launch().get()
        // The popup supplies an empty menu for onCreateOptionsMenu to fill.
        val menu = PopupMenu(activity, binding(activity).title).menu
        activity.onCreateOptionsMenu(menu)
        assertEquals(app.getString(R.string.menu_fr_community), menu.findItem(R.id.action_community).title)
    }
}
