/*
 * Shows four cards whose titles cover kWh, CO2, recharging and distance, and lets the user switch
 * them between total traffic and today's traffic, with menu actions for contact, consent, web
 * pages, reset, community size and the tutorial. onCreate wires the data-binding layout and starts
 * the background service. It shows the tutorial on first launch and, when no country is stored, a
 * popup that blocks until a country is picked. Every refresh goes through refreshData, which asks
 * the view model to recompute for the current mode and then invalidates the binding. The mode flag
 * is shared state: the two toggle listeners set it before refreshing, and card taps pass its
 * current value to the card dialog.
 */
package com.orange.labs.mobilecarbonalyser.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.view.MenuCompat
import androidx.databinding.DataBindingUtil
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.norlenor.NorleNor
import com.google.android.material.snackbar.Snackbar
import com.orange.labs.mobilecarbonalyser.R
import com.orange.labs.mobilecarbonalyser.data.Constants
import com.orange.labs.mobilecarbonalyser.databinding.ActivityMainBinding
import com.orange.labs.mobilecarbonalyser.models.MainViewModel
import com.orange.labs.mobilecarbonalyser.service.MobileCarbonalyserIntentService

import org.codechimp.apprater.AppRater

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"

    /**
     * Selects which figures refreshData requests: true for total traffic, false for today's
     * traffic. It starts true, and only the two title click listeners change it.
     */
    private var isTotalTrafficToDisplay : Boolean = true

    private lateinit var binding: ActivityMainBinding
    /**
     * Spinner position picked in the country popup. It stays -1 until a non-zero position is
     * selected, and the confirm button ignores clicks while it is -1.
     */
    private var countryChosen = -1
    /**
     * Shared by the country popup and the community popup. It is assigned only just before either
     * is shown, so each show method relies on the caller having created it first.
     */
    private lateinit var popupDialog: Dialog

    lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set content view
        setContentView(R.layout.activity_main)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // View model instanciation and data binding
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        // A new view model is built on every onCreate, so whatever it holds is rebuilt whenever
        // the activity is recreated.
        viewModel = MainViewModel()

        // If the language is "french", then use french tutorial screens
        if(resources.configuration.locale.language == "fr") {
            binding.tutoImageView.setImageResource(R.drawable.tutorial_fr)
        }

        // Start the background service
        startService(Intent(this, MobileCarbonalyserIntentService::class.java))

        // Initialization of the library used to display the notation popup
        AppRater.app_launched(this, 1, 4)

        // If it is the first time that the application is launched, we display the tutorial
        val prefs = getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE)
        // The flag defaults to true when absent, so a fresh install takes the tutorial branch. It
        // is written false at once, so the tutorial appears on its own only on this first launch;
        // after that it opens only through the menu.
        val isFirstLaunching = prefs.getBoolean(Constants.SHARED_PREFS_FIRST_LAUNCHING, true)
        if (isFirstLaunching) {
            supportActionBar?.hide()
            val prefsEditor = getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE).edit()
            prefsEditor.putBoolean(Constants.SHARED_PREFS_FIRST_LAUNCHING, false)
            prefsEditor.apply()
        } else {
            supportActionBar?.show()
            // On later launches the tutorial image is hidden right away. On first launch it stays
            // visible, with the action bar hidden, until the user taps it.
            binding.tutoImageView.visibility = View.GONE
        }

        // First computation runs in total mode, since the flag starts true.
        refreshData()
        binding.mainActivity = this
        binding.swipeRefresh.setOnRefreshListener {
            refreshData()
            // refreshData runs synchronously, so the refresh indicator can be stopped as soon as
            // it returns.
            binding.swipeRefresh.isRefreshing = false
        }

        binding.totalTrafficTitle.setOnClickListener {
            // The flag must change before refreshData, because calculateData receives it to decide
            // which figures to compute; the styling below then recolors the title, cards and
            // buttons for the total view.
            isTotalTrafficToDisplay = true
            refreshData()
            binding.title.setImageDrawable(getDrawable(R.drawable.title_bleu))

            // Changing background color and icon color of cards
            binding.card1.background = getDrawable(R.drawable.card_blue_1)
            binding.icCard1.setColorFilter(ContextCompat.getColor(this, R.color.colorIconCardTotalTraffic))
            binding.card2.background = getDrawable(R.drawable.card_blue_2)
            binding.icCard2.setColorFilter(ContextCompat.getColor(this, R.color.colorIconCardTotalTraffic))
            binding.card3.background = getDrawable(R.drawable.card_blue_3)
            binding.icCard3.setColorFilter(ContextCompat.getColor(this, R.color.colorIconCardTotalTraffic))
            binding.card4.background = getDrawable(R.drawable.card_blue_4)
            binding.icCard4.setColorFilter(ContextCompat.getColor(this, R.color.colorIconCardTotalTraffic))

            // Changing background color and icon color of total traffic title (button colors)
            binding.trafficImageView.setImageDrawable(getDrawable(R.drawable.ic_mobile_traffic_blue))
            binding.totalTrafficTitle.setTextColor(ContextCompat.getColor(this, R.color.colorButtonTextSelected))
            binding.totalTrafficValue.setTextColor(ContextCompat.getColor(this, R.color.colorTotalTrafficSelected))
            binding.totalTrafficTitle.setBackgroundResource(R.drawable.button_border_total_traffic_selected)

            // Changing background color and icon color of daily traffic title (button colors)
            binding.todayTrafficTitle.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            binding.todayTrafficTitle.setBackgroundResource(R.drawable.button_border_unselected)
            binding.todayTrafficValue.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))

            // Changing text color of titles of cards
            binding.kwhTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTitleCardTotalTraffic))
            binding.CO2Title.setTextColor(ContextCompat.getColor(this, R.color.colorTitleCardTotalTraffic))
            binding.rechargingTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTitleCardTotalTraffic))
            binding.distanceTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTitleCardTotalTraffic))
        }

        binding.todayTrafficTitle.setOnClickListener {
            // Mirror of the total-traffic listener: same order of flag, refresh, then restyling,
            // using the daily colors and drawables.
            isTotalTrafficToDisplay = false
            refreshData()
            binding.title.setImageDrawable(getDrawable(R.drawable.title_orange))

            // Changing background color and icon color of cards
            binding.card1.background = getDrawable(R.drawable.card_orange_1)
            binding.icCard1.setColorFilter(ContextCompat.getColor(this, R.color.colorIconCardDailyTraffic))
            binding.card2.background = getDrawable(R.drawable.card_orange_2)
            binding.icCard2.setColorFilter(ContextCompat.getColor(this, R.color.colorIconCardDailyTraffic))
            binding.card3.background = getDrawable(R.drawable.card_orange_3)
            binding.icCard3.setColorFilter(ContextCompat.getColor(this, R.color.colorIconCardDailyTraffic))
            binding.card4.background = getDrawable(R.drawable.card_orange_4)
            binding.icCard4.setColorFilter(ContextCompat.getColor(this, R.color.colorIconCardDailyTraffic))

            // Changing background color and icon color of total traffic title (button colors)
            binding.trafficImageView.setImageDrawable(getDrawable(R.drawable.ic_mobile_traffic_orange))
            binding.totalTrafficTitle.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            binding.totalTrafficTitle.setBackgroundResource(R.drawable.button_border_unselected)
            binding.totalTrafficValue.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))

            // Changing background color and icon color of daily traffic title (button colors)
            binding.todayTrafficTitle.setTextColor(ContextCompat.getColor(this, R.color.colorButtonTextSelected))
            binding.todayTrafficTitle.setBackgroundResource(R.drawable.button_border_daily_traffic_selected)
            binding.todayTrafficValue.setTextColor(ContextCompat.getColor(this, R.color.colorDailyTrafficSelected))

            // Changing text color of titles of cards
            binding.kwhTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTitleCardDailyTraffic))
            binding.CO2Title.setTextColor(ContextCompat.getColor(this, R.color.colorTitleCardDailyTraffic))
            binding.rechargingTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTitleCardDailyTraffic))
            binding.distanceTitle.setTextColor(ContextCompat.getColor(this, R.color.colorTitleCardDailyTraffic))
        }

        // Listener for card1
        binding.card1.setOnClickListener {
            // The dialog gets the mode as it is at click time, so it matches whichever toggle was
            // last chosen. The first argument is the card number, 1 to 4, as in the three
            // listeners below.
            CardDialogFragment(1, isTotalTrafficToDisplay, viewModel).show(supportFragmentManager, null)
        }

        // Listener for card2
        binding.card2.setOnClickListener {
            CardDialogFragment(2, isTotalTrafficToDisplay, viewModel).show(supportFragmentManager, null)
        }

        // Listener for card3
        binding.card3.setOnClickListener {
            CardDialogFragment(3, isTotalTrafficToDisplay, viewModel).show(supportFragmentManager, null)
        }

        // Listener for card4
        binding.card4.setOnClickListener {
            CardDialogFragment(4, isTotalTrafficToDisplay, viewModel).show(supportFragmentManager, null)
        }

        // Text of the 10 tips link
        // From api 24 on, fromHtml takes a flag as a second argument (HTML_MODE_LEGACY)
        if (Build.VERSION.SDK_INT >= 24) {
            binding.tenTips.text = Html.fromHtml(getString(R.string.home_ten_tips_link), Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            binding.tenTips.text = Html.fromHtml(getString(R.string.home_ten_tips_link))
        }

        // Listener for the tutorial screen
        binding.tutoImageView.setOnClickListener{
            // Dismissing the tutorial refreshes the figures and restores the action bar that was
            // hidden when the tutorial was shown.
            binding.tutoImageView.visibility = View.GONE
            refreshData()
            supportActionBar?.show()
        }

        // Listener for 10 tips link - open the webview activity
        binding.tenTips.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // Every web page opened here is passed to WebViewActivity under the same webview_url
            // extra key; only the string resource differs.
            intent.putExtra("webview_url", getString(R.string.ten_tips_webview))
            startActivity(intent)
        }

        // Listener on the image to open the shift project article
        binding.shiftProjectLink.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://theshiftproject.org/article/climat-insoutenable-usage-video/")
            startActivity(intent)
        }

        // If the user has not defined his country (the country prefs is not set)
        // He will be asked to define it once
        if (viewModel.countryIndexPrefs == -1) {
            popupDialog = Dialog(this)
            showInitializationPopup()
        }

        displayingAdaptation()

        // Update of web data
        viewModel.webcomUpdate(baseContext)
    }

    override fun onResume() {
        super.onResume()
        // Recomputes whenever the screen returns to the foreground. The country popup also calls
        // this directly after saving a country.
        refreshData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only the exact fr_FR locale gets the French menu; other French locales such as fr_CA get
        // the English one. The tutorial image, by contrast, switches on the language code alone.
        if (ConfigurationCompat.getLocales(resources.configuration).get(0).toString() == "fr_FR") {
            menuInflater.inflate(R.menu.menu_fr, menu)
        } else {
            menuInflater.inflate(R.menu.menu_en, menu)
        }
        MenuCompat.setGroupDividerEnabled(menu, true)
        return true
    }

    /**
     * Gets triggered when the menu opens, we show the icons
     */
    override fun onMenuOpened(featureId: Int, menu: Menu?): Boolean {
        @Suppress("LiftReturnOrAssignment")
        if (menu != null && menu.javaClass.simpleName == "MenuBuilder") {
            // Icons are forced visible through reflection, and only when the menu's class is named
            // MenuBuilder. If the method does not exist the call is skipped quietly; any other
            // reflection failure is rethrown as a RuntimeException.
            try {
                val m = menu.javaClass.getDeclaredMethod(
                    "setOptionalIconsVisible", java.lang.Boolean.TYPE
                )
                m.isAccessible = true
                m.invoke(menu, true)
            } catch (_: NoSuchMethodException) {
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Gets triggered when an item of the menu is clicked
     */
    @SuppressLint("QueryPermissionsNeeded")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Runs before the item is dispatched, so every menu tap triggers the update, including
        // items handled by the superclass.
        viewModel.webcomUpdate(baseContext)
        return when (item.itemId) {
            R.id.action_contact -> {
                val i = Intent(Intent.ACTION_SEND)
                i.type = "message/rfc822"
                i.putExtra(Intent.EXTRA_EMAIL, arrayOf(Constants.SUPPORT_MAIL_ADDRESS))
                i.putExtra(
                    Intent.EXTRA_TEXT,
                    "Version ${packageManager.getPackageInfo(packageName, 0).versionName} ${getString(R.string.send_mail_do_not_delete)}\n\n\n"
                )
                try {
                    startActivity(Intent.createChooser(i, "Send mail..."))
                } catch (ex: ActivityNotFoundException) {
                    // With no app able to handle the chooser, startActivity throws, and a toast is
                    // shown instead.
                    Toast.makeText(
                        applicationContext, getString(R.string.send_mail_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
                true
            }

            R.id.action_improvement_program -> {
                // If click on improvement program, open a dialog to consent or not
                val prefsEditor =
                    getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE).edit()
                val builder = AlertDialog.Builder(this)
                builder.setCancelable(false) // disable dismiss by tapping outside of the dialog
                builder.setTitle(R.string.improvement_prog_popup_title)
                builder.setMessage(R.string.improvement_prog_popup_text)
                // Each button stores the choice in preferences and passes the same value to
                // NorleNor.setOptInAnalytics, so the stored flag and that setting are set
                // together. The dialog cannot be dismissed by tapping outside, so one of the two
                // must be picked.
                builder.setPositiveButton(R.string.agree_button) { dialogInterface, _ ->
                    prefsEditor.putBoolean(Constants.SHARED_PREFS_IMPROVEMENT_PROG, true)
                    prefsEditor.apply()
                    NorleNor.setOptInAnalytics(true)
                    dialogInterface.dismiss()
                }
                builder.setNegativeButton(R.string.no_agree_button) { dialog, _ ->
                    prefsEditor.putBoolean(Constants.SHARED_PREFS_IMPROVEMENT_PROG, false)
                    prefsEditor.apply()
                    NorleNor.setOptInAnalytics(false)
                    dialog.cancel()
                }
                builder.show()
                true
            }

            R.id.action_information -> {
                NorleNor.logEvent("EVENT_MOBILE_CARBONALYSER_APP_INFORMATION_ACTION")
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("webview_url", getString(R.string.information_webview))
                startActivity(intent)
                true
            }

            R.id.action_legal_notice -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("webview_url", getString(R.string.legal_notice_webview))
                startActivity(intent)
                true
            }

            R.id.action_more_apps -> {
                // Open the link to more apps
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(Constants.PRIME_ZONE_URL)
                startActivity(intent)
                true
            }

            R.id.action_reinit -> {
                // Log with FA for the "reinit traffic data" button
                NorleNor.logEvent("EVENT_MOBILE_CARBONALYSER_APP_RESET_ACTION")
                val builder = AlertDialog.Builder(this)
                builder.setCancelable(false) // disable dismiss by tapping outside of the dialog
                builder.setTitle(R.string.reset_popup_title)
                builder.setMessage(R.string.reset_popup_text)
                builder.setPositiveButton(R.string.OK) { dialogInterface, _ ->
                    viewModel.reinitData(baseContext)
                    refreshData()
                    dialogInterface.dismiss()
                }
                builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                builder.show()
                // show does not block, so this refresh runs at once, before the user answers the
                // dialog.
                refreshData()
                true
            }

            R.id.action_terms_of_use -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("webview_url", getString(R.string.terms_of_use_webview))
                startActivity(intent)
                true
            }

            R.id.action_community -> {
                // A new Dialog is built each time, so content from the country popup or an earlier
                // community popup is not reused.
                popupDialog = Dialog(this)
                showCommunityPopup()
                true
            }

            R.id.action_tuto -> {
                NorleNor.logEvent("EVENT_MOBILE_CARBONALYSER_APP_TUTORIAL_ACTION")
                supportActionBar?.hide()
                // Shows the tutorial again with the action bar hidden; the image's tap listener in
                // onCreate hides it and restores the bar.
                binding.tutoImageView.visibility = View.VISIBLE
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Refreshes the data
     */
    private fun refreshData() {
        // calculateData updates the view model for the chosen mode. invalidateAll then marks every
        // binding expression dirty, so the layout re-reads the view model on the next rebind.
        viewModel.calculateData(baseContext, isTotalTrafficToDisplay)
        binding.invalidateAll()
    }

    /**
     * Shows the pop up that allows the user to change the country he is in.
     */
    private fun showInitializationPopup() {
        val countriesNames = ArrayList<String>()
        // Names are resolved from the Constants.Countries string resources in order, so each
        // spinner position matches the same position in that array.
        for (countryName in Constants.Countries) {
            countriesNames.add(resources.getString(countryName))
        }
        popupDialog.setContentView(R.layout.initialization_popup)
        popupDialog.findViewById<Button>(R.id.button).setOnClickListener {
            if (countryChosen != -1) {
                // Update of the country index in the preferences
                val prefsEditor =
                    getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE).edit()
                // The saved index is the position minus one. For example, spinner position 3
                // stores 2, and position 1 stores 0; position 0 is never saved because the
                // listener below ignores it.
                prefsEditor.putInt(Constants.SHARED_PREFS_COUNTRY_INDEX, countryChosen - 1)
                prefsEditor.apply()
                // Popup is dismissed, data is refresh
                popupDialog.dismiss()
                // Calls onResume directly to rerun refreshData with the newly saved country.
                onResume()
            }
        }

        // Spinner initializing
        val spinner = popupDialog.findViewById(R.id.pays) as Spinner
        val dataAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countriesNames)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = dataAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is skipped, so picking it keeps the previous choice, or -1. A fresh
                // popup therefore cannot be confirmed until another entry has been picked.
                if (position != 0) {
                    countryChosen = position
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Not cancelable, so back or an outside tap cannot close it; only the confirm button with
        // a country chosen does.
        popupDialog.setCancelable(false)
        popupDialog.show()
    }

    /**
     * Shows a pop up with information about the size of the community
     */
    private fun showCommunityPopup() {
        val communitySize = viewModel.communitySize()
        // A size of 0 gets a long snackbar on the swipe-refresh layout instead of the dialog, and
        // the dialog created by the caller is never shown.
        if (communitySize == 0) {
            // If the community size is 0, we are showing an error message
            val errorMessage = getString(R.string.community_popup_error)
            val snackbar: Snackbar =
                Snackbar.make(findViewById<SwipeRefreshLayout>(R.id.swipe_refresh), errorMessage, Snackbar.LENGTH_LONG)
            snackbar.show()
        } else {
            // If the size is greater than 0, we show the pop up
            popupDialog.setContentView(R.layout.community_popup)
            popupDialog.findViewById<Button>(R.id.button).setOnClickListener {
                popupDialog.dismiss()
            }
            // Unlike the country popup this one can be cancelled, and the button also closes it.
            popupDialog.setCancelable(true)
            // Initializing the text of the pop up
            popupDialog.findViewById<TextView>(R.id.text).text = getString(R.string.community_popup_text, communitySize)

            popupDialog.show()
        }
    }

    /**
     * Method that adapts the display depending on the screen size in pixels
     */
    private fun displayingAdaptation() {
        val displayMetrics = DisplayMetrics()
        // Sizes are raw pixels, not dp, so the thresholds below depend on screen resolution rather
        // than physical size.
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        // Low screen height: the title is hidden
        if(height < 1280){
            // Example: a 720 x 1280 screen keeps the title, since 1280 is not below 1280, while a
            // 600 x 1024 screen hides it.
            binding.title.visibility = View.GONE
        }

        // Screen height up to 1920 px: smaller cards height
        if(height <= 1920){
            // Example: a 1080 x 1920 screen gets 102 dp card heights, since 1920 is at most 1920.
            // It also gets the 155 dp widths below, since 1080 is under 1280. A 1440 x 2560 screen
            // keeps the sizes from its layout.
            binding.card1.layoutParams.height = dpToPx(102)
            binding.card2.layoutParams.height = dpToPx(102)
            binding.card3.layoutParams.height = dpToPx(102)
            binding.card4.layoutParams.height = dpToPx(102)
        }

        // Narrow screen: smaller cards width
        if(width < 1280){
            binding.card1.layoutParams.width = dpToPx(155)
            binding.card2.layoutParams.width = dpToPx(155)
            binding.card3.layoutParams.width = dpToPx(155)
            binding.card4.layoutParams.width = dpToPx(155)
        }
    }

    /**
     * Converts DP to PX using the display density
     */
    private fun dpToPx(dp: Int): Int {
        // Multiplies by the density scale and rounds to the nearest pixel. For example, at density
        // 2.625, 102 dp is 267.75 and becomes 268 px, and 155 dp is 406.875 and becomes 407 px.
        return (dp * resources.displayMetrics.density).roundToInt()
    }
}
