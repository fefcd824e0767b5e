package com.orange.labs.mobilecarbonalyser.models

import android.content.Context
import android.content.SharedPreferences
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.util.Log

import androidx.lifecycle.ViewModel

import com.norlenor.NorleNor
import com.orange.labs.mobilecarbonalyser.R
import com.orange.labs.mobilecarbonalyser.data.Constants
import com.orange.labs.mobilecarbonalyser.data.WebcomHandler

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainViewModel : ViewModel() {
    private val TAG = "MainViewModel"

    var totalTrafficToDisplay = "" // mB
    var todayTrafficToDisplay = "" // mB
    var lastInitDatePrefsToDisplay = ""
    var countryIndexPrefs = -1
    var kwhToDisplay = "" //kWh
    var kwhAYearToDisplay = "" //kWh
    var co2AYearToDisplay = ""
    var rechargingAYearToDisplay = ""
    var kmAYearToDisplay = ""
    var co2EquivalentToDisplay = "" // gCO2 or kgCO2
    var rechargingEquivalentToDisplay = "" // nb
    var distanceEquivalentToDisplay = "" // km

    private var lastInitDatePrefs = ""
    private var newTotalTraffic = 0.0 // mB
    private var newTodayTraffic = 0.0 // mB
    private var newTotalDeviceKwh = 0.0 // kWh
    private var newTodayDeviceKwh = 0.0 // kWh

    private var currentDeviceCharge = 0
    private var previousChargePrefs = 0
    private var previousTotalConsumptionPrefs = 0.0 // kWh
    private var previousTodayConsumptionPrefs = 0.0 // kWh
    private var daysSinceInstall = 0L

    private var kwhTotal = 0.0
    private var gCo2EquivalentTotal = 0.0
    private var rechargingEquivalentTotal = 0.0
    private var distanceEquivalentTotal = 0.0

    private var kwhToday = 0.0
    private var gCo2EquivalentToday = 0.0
    private var rechargingEquivalentToday = 0.0
    private var distanceEquivalentToday = 0.0

    fun calculateData(context: Context, isTotalTrafficToDisplay: Boolean) {
        // Per-run results are reset so that a failure partway through leaves no stale figures from
        // an earlier call.
        lastInitDatePrefs = ""
        countryIndexPrefs = -1
        kwhTotal = 0.0
        gCo2EquivalentTotal = 0.0
        rechargingEquivalentTotal = 0.0
        distanceEquivalentTotal = 0.0
        kwhToday = 0.0
        gCo2EquivalentToday = 0.0
        rechargingEquivalentToday = 0.0
        distanceEquivalentToday = 0.0

        Log.i(TAG, "calculateData() - start")
        val previousTotalTrafficPrefs: Double
        val previousMobileTrafficPrefs: Double
        var previousTodayTrafficPrefs: Double
        var previousDayOfYearPrefs: Int
        var mobileTraffic: Double
        val todayDayOfYear: Int //Int cause Calendar is an Int

        //Read previous consumption data in sharedPrefs
        context.getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE).apply {
            countryIndexPrefs = getInt(Constants.SHARED_PREFS_COUNTRY_INDEX, -1)

            previousTotalTrafficPrefs = getDouble(Constants.SHARED_PREFS_PREVIOUS_TOTAL_TRAFFIC, 0.0)
            previousMobileTrafficPrefs = getDouble(Constants.SHARED_PREFS_PREVIOUS_MOBILE_TRAFFIC, 0.0)
            previousTodayTrafficPrefs = getDouble(Constants.SHARED_PREFS_PREVIOUS_TODAY_TRAFFIC, 0.0)
            // The default is "", so the not-null assertion does not fail on a missing key. An
            // empty date marks a first launch.
            lastInitDatePrefs = getString(Constants.SHARED_PREFS_LAST_INIT_DATE, "")!!
            previousDayOfYearPrefs = getInt(Constants.SHARED_PREFS_DAY_OF_YEAR, 0)

            previousTotalConsumptionPrefs = getDouble(Constants.SHARED_PREFS_PREVIOUS_TOTAL_DEVICE_CONSUMPTION, 0.0)
            previousTodayConsumptionPrefs = getDouble(Constants.SHARED_PREFS_PREVIOUS_TODAY_DEVICE_CONSUMPTION, 0.0)
            previousChargePrefs = getInt(Constants.SHARED_PREFS_PREVIOUS_DEVICE_CHARGE, 0)
        }

        // Calculate total traffic in Mobile
        TrafficStats.clearThreadStatsTag()
        // Total checked in/out traffic in MBytes
        mobileTraffic = TrafficStats.getTotalTxBytes().div(1_048_576.toDouble()) +
                TrafficStats.getTotalRxBytes().div(1_048_576.toDouble())

        Log.i(TAG, "totalMobileTraffic = $mobileTraffic")

        // Current day of the year
        todayDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

        // Calculate the new total and todayTraffic
        val editor = context.getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE).edit()

        //If first launch, get the date at first use
        if(lastInitDatePrefs.isEmpty()) {
            val resources = context.resources
            val configuration = resources!!.configuration
            val systemLocale = configuration.locale

            lastInitDatePrefs = if (systemLocale.language == "fr") {
                SimpleDateFormat("dd/MM/yyyy").format(Date())
            } else {
                SimpleDateFormat("yyyy/MM/dd").format(Date())
            }

            editor.putString(Constants.SHARED_PREFS_LAST_INIT_DATE, lastInitDatePrefs)

            newTotalTraffic = 0.0
        } else {
            // Get the new totalTraffic
            // According to the fact this is a restart or not
            if (mobileTraffic < previousMobileTrafficPrefs) {
                // a phone restart as occurred
                newTotalTraffic = previousTotalTrafficPrefs + mobileTraffic
            } else {
                // no restart, just sum the previous and current values
                newTotalTraffic = previousTotalTrafficPrefs + (mobileTraffic - previousMobileTrafficPrefs)
            }
        }

        // First check if lastInitDate is in the correct format
        val daysNbSinceInstallDate: Long
        // The saved date is written as dd/MM/yyyy only when the system language is French, so a
        // slash at index 2 picks that pattern; yyyy/MM/dd has its first slash at index 4. Both
        // branches reparse today's formatted date so the difference covers whole days with no
        // time-of-day part.
        if (lastInitDatePrefs.indexOf("/") == 2) {
            // If this is the device language by default,then initDate sample: 31/12/2018
            // 1 - Get dates in Calendar
            val initDate = SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).parse(lastInitDatePrefs)
            val currentDate = SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).parse(SimpleDateFormat("dd/MM/yyyy").format(Date()))
            // 2 - Get msec from each, and subtract.
            val diff = Math.abs(currentDate.time - initDate.time)
            // 3 change resulting interval into days, rounded, as a daylight saving change makes it
            //   an hour off
            // 4 add 1 so that both the first and the current day are counted
            daysNbSinceInstallDate = Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1)) + 1
        } else {
            // If this is not the device language by default,then initDate sample: 2018/12/31
            // 1 - Get dates in Calendar
            val initDate = SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(lastInitDatePrefs)
            val currentDate = SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(SimpleDateFormat("yyyy/MM/dd").format(Date()))
            // 2 - Get msec from each, and subtract.
            val diff = Math.abs(currentDate.time - initDate.time)
            // 3 change resulting interval into days, rounded, as a daylight saving change makes it
            //   an hour off
            // 4 add 1 so that both the first and the current day are counted
            daysNbSinceInstallDate = Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1)) + 1
        }

        // Yearly projections in numericValueToString divide by this value. The +1 above keeps it
        // at 1 or more, so the divisor is never zero.
        daysSinceInstall = daysNbSinceInstallDate

        // Get the new todayTraffic
        when {
            // Only the first-launch branch sets the total to 0.0 here, so this case keeps today's
            // traffic at zero on first run rather than counting everything since boot.
            newTotalTraffic == 0.0 -> // It is a first install, not restart nor new day
                newTodayTraffic = 0.0
            // Day change is detected by day of year only, so two launches exactly one year apart
            // on the same day count as the same day.
            todayDayOfYear != previousDayOfYearPrefs -> {
                // The day as changed, new day!
                Log.i(TAG, "New day")
                // On a new day with a restart, the whole reading after boot is booked to today.
                // Without a restart the traffic since the last run is dropped and today starts at
                // zero.
                if (mobileTraffic < previousMobileTrafficPrefs) {
                    // a phone restart as occurred
                    newTodayTraffic = mobileTraffic
                    NorleNor.logEvent("EVENT_MOBILE_CARBONALYSER_RESTART_MOBILE")
                } else {
                    // no restart, it's a real new day
                    newTodayTraffic = 0.0
                }
            }
            mobileTraffic < previousMobileTrafficPrefs -> {
                // a phone restart as occurred
                newTodayTraffic = previousTodayTrafficPrefs + mobileTraffic
                NorleNor.logEvent("EVENT_MOBILE_CARBONALYSER_RESTART_MOBILE")
            }
            else -> // no restart, just sum the previous and current values
                newTodayTraffic = previousTodayTrafficPrefs + (mobileTraffic - previousMobileTrafficPrefs)
        }

        // Clamping the total also zeroes today, so neither figure saved below can be negative.
        if (newTotalTraffic < 0.0) {
            // it's probably because the new mobilePrefs is negative. Should not be but in case of...
            newTotalTraffic = 0.0
            newTodayTraffic = 0.0
            NorleNor.logEvent("ERR_MOBILE_CARBONALYSER_NEWTOTALTRAFFIC_NEGATIVE_VALUE")
        }

        if (newTodayTraffic < 0.0) {
            // it's probably because it's the first install time this day: newTotal=current but "current is not 0"
            newTodayTraffic = 0.0
            NorleNor.logEvent("ERR_MOBILE_CARBONALYSER_NEWTODAYTRAFFIC_NEGATIVE_VALUE")
        }

        Log.i(TAG, "newTotalTraffic = $newTotalTraffic")
        Log.i(TAG, "newTodayTraffic = $newTodayTraffic")
        Log.i(TAG, "previousMobileTrafficPrefs = $previousMobileTrafficPrefs")
        Log.i(TAG, "previousTotalTrafficPrefs = $previousTotalTrafficPrefs")
        Log.i(TAG, "previousTodayTrafficPrefs = $previousTodayTrafficPrefs")

        if (todayDayOfYear != previousDayOfYearPrefs) {
            // new day, reinit device consumption before this run's battery drop is added
            previousTodayConsumptionPrefs = 0.0
        }

        // Get equivalent data
        calculateEquivalentData(context, countryIndexPrefs)

        // Update the display strings
        numericValueToString(context, isTotalTrafficToDisplay)

        //Save values
        // Raw mobileTraffic is saved, not the total, because the next run compares against it to
        // detect a restart and compute the delta.
        editor.putDouble(Constants.SHARED_PREFS_PREVIOUS_TOTAL_TRAFFIC, newTotalTraffic)
        editor.putDouble(Constants.SHARED_PREFS_PREVIOUS_MOBILE_TRAFFIC, mobileTraffic)
        editor.putDouble(Constants.SHARED_PREFS_PREVIOUS_TODAY_TRAFFIC, newTodayTraffic)
        editor.putInt(Constants.SHARED_PREFS_DAY_OF_YEAR, todayDayOfYear)
        editor.putString(Constants.SHARED_PREFS_LAST_INIT_DATE, lastInitDatePrefs)
        editor.putDouble(Constants.SHARED_PREFS_PREVIOUS_TOTAL_DEVICE_CONSUMPTION, newTotalDeviceKwh)
        // The day reset leaves newTotalDeviceKwh alone, so lifetime device energy keeps
        // growing across days.
        editor.putDouble(Constants.SHARED_PREFS_PREVIOUS_TODAY_DEVICE_CONSUMPTION, newTodayDeviceKwh)
        editor.putInt(Constants.SHARED_PREFS_PREVIOUS_DEVICE_CHARGE, currentDeviceCharge)

        // apply() writes asynchronously, and every key read at the top of calculateData is written
        // back here in one commit.
        editor.apply()

        Log.i(TAG, "calculateData() - end")
    }

    /**
     * Lifetime traffic and the saved raw counter are kept. Clearing the date makes the next
     * calculateData treat the run as a first launch, which sets total traffic to zero.
     */
    fun reinitData(context: Context) {
        Log.i(TAG, "reinitData() - start")
        //Reset values
        context.getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE).edit().apply {
            putDouble(Constants.SHARED_PREFS_PREVIOUS_TODAY_TRAFFIC, 0.0)
            putDouble(Constants.SHARED_PREFS_PREVIOUS_TOTAL_DEVICE_CONSUMPTION, 0.0)
            putDouble(Constants.SHARED_PREFS_PREVIOUS_TODAY_DEVICE_CONSUMPTION, 0.0)
            putInt(Constants.SHARED_PREFS_DAY_OF_YEAR, 0)
            putString(Constants.SHARED_PREFS_LAST_INIT_DATE, "")
        }
                .apply()
    }

    fun webcomUpdate(context: Context) {
        val sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE)
        // The date is read from storage, so it reflects the last saved calculateData run, or ""
        // after reinitData.
        val lastInitDatePrefs = sharedPrefs.getString(Constants.SHARED_PREFS_LAST_INIT_DATE, "")!!

        // Sends values from the last calculateData call in this ViewModel. These are zero if it
        // has not run yet.
        WebcomHandler.putData(gCo2EquivalentTotal, gCo2EquivalentToday, lastInitDatePrefs)
    }

    fun communitySize(): Int {
        return WebcomHandler.getCommunitySize()
    }

    private fun calculateEquivalentData(context: Context, countryIndex: Int) {
        val carbonIntensityFactorCountry: Double
        // -1 means no country was chosen yet, and it maps to index 4.
        // calculateDeviceConsumptionInKwh repeats this mapping, so both must change together.
        val coIndex = when (countryIndex) {
            -1 ->  // Default value
                4
            else -> countryIndex
        }

        // Get the carbon intensity factor in g CO2 / kWh for the given country
        carbonIntensityFactorCountry = Constants.carbonIntensityFactorIngCO2PerKWhMap[coIndex] ?: throw NullPointerException()

        Log.i(TAG, "calculateEquivalentData() - start")

        // Get battery charge counter
        currentDeviceCharge = when {
            // Below Lollipop the counter is 0, which is never below a non-negative saved charge,
            // so device energy then stays at its saved value.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            }
            else -> // Charge counter not available below Lollipop
                0
        }

        // A lower charge counter means the battery drained since the last run, and only that drop
        // is converted to energy. A rise from charging adds nothing, and the new reading becomes
        // the baseline saved at the end of calculateData.
        if (currentDeviceCharge < previousChargePrefs) {
            // The charge has decrease, we can calculate the corresponding Kwh
            val chargeDiffNAh = previousChargePrefs - currentDeviceCharge
            val deviceKwhDiff = calculateDeviceConsumptionInKwh(countryIndex, chargeDiffNAh)
            // The new consumptions are the previous one + the new kwh diff
            newTotalDeviceKwh = previousTotalConsumptionPrefs + deviceKwhDiff
            newTodayDeviceKwh = previousTodayConsumptionPrefs + deviceKwhDiff
        } else {
            // Keep the previous consumptions
            newTotalDeviceKwh = previousTotalConsumptionPrefs
            newTodayDeviceKwh = previousTodayConsumptionPrefs
        }

        // Total Kwh
        kwhTotal = ((newTotalTraffic * 1_048_576.0 * (Constants.KWH_PER_BYTE_NETWORK + Constants.KWH_PER_BYTE_DATA_CENTER)) + newTotalDeviceKwh)

        // Total gCO2
        gCo2EquivalentTotal = (newTotalTraffic * 1_048_576.0 * (Constants.KWH_PER_BYTE_NETWORK + Constants.KWH_PER_BYTE_DATA_CENTER) * Constants.DEFAULT_CARBON_INTENSITY_FACTOR_ING_CO2_PER_KWH +
                newTotalDeviceKwh * carbonIntensityFactorCountry)

        // Total rechargings
        rechargingEquivalentTotal = gCo2EquivalentTotal / Constants.GES_G_CO2_FOR_ONE_CHARGED_SMARTPHONE

        // Total distance with a car
        distanceEquivalentTotal = gCo2EquivalentTotal / Constants.GES_G_CO2_FOR_ONE_KM_BY_CAR

        // Today Kwh
        kwhToday = ((newTodayTraffic * 1_048_576.0 * (Constants.KWH_PER_BYTE_NETWORK + Constants.KWH_PER_BYTE_DATA_CENTER)) + newTodayDeviceKwh)

        // Today gCO2
        gCo2EquivalentToday = (newTodayTraffic * 1_048_576.0 * (Constants.KWH_PER_BYTE_NETWORK + Constants.KWH_PER_BYTE_DATA_CENTER) * Constants.DEFAULT_CARBON_INTENSITY_FACTOR_ING_CO2_PER_KWH +
                newTodayDeviceKwh * carbonIntensityFactorCountry)

        // Today rechargings
        rechargingEquivalentToday = gCo2EquivalentToday / Constants.GES_G_CO2_FOR_ONE_CHARGED_SMARTPHONE

        // Today distance with a car
        distanceEquivalentToday = gCo2EquivalentToday / Constants.GES_G_CO2_FOR_ONE_KM_BY_CAR
    }

    private fun numericValueToString(context: Context, isTotalTrafficToDisplay: Boolean) {
        lastInitDatePrefsToDisplay = context.getString(R.string.home_total_data_transfer_date_text, lastInitDatePrefs)

        // Set the traffic parameters which are displayed regardless today or total stats is selected
        this.totalTrafficToDisplay = when {
            // MB are converted to GB by dividing by 1 000 here, even though the MB value was built
            // with 1_048_576 bytes.
            newTotalTraffic < 1_000.0 -> context.getString(R.string.home_total_data_transfer_in_MB_text, "%.2f".format(newTotalTraffic))
            else -> context.getString(R.string.home_total_data_transfer_in_GB_text, "%.2f".format(newTotalTraffic / 1_000.0))
        }
        todayTrafficToDisplay = when {
            newTodayTraffic < 1_000.0 -> context.getString(R.string.home_total_data_transfer_in_MB_text, "%.2f".format(newTodayTraffic))
            else -> context.getString(R.string.home_total_data_transfer_in_GB_text, "%.2f".format(newTodayTraffic / 1_000.0))
        }

        if (isTotalTrafficToDisplay) {
            // We display the total stats

            // Kwh
            if (newTotalTraffic < 1_000.0)
                kwhToDisplay = context.getString(R.string.home_electricity_text, "%.2f".format(kwhTotal))
            else
                kwhToDisplay = context.getString(R.string.home_electricity_text, "%.0f".format(kwhTotal))

            // Distance equivalent
            if (newTotalTraffic < 1_000.0) {
                distanceEquivalentToDisplay = context.getString(R.string.home_car_distance_text, "%.2f".format(distanceEquivalentTotal))
            } else {
                distanceEquivalentToDisplay = context.getString(R.string.home_car_distance_text, "%.0f".format(distanceEquivalentTotal))
            }

            // CO2 equivalent
            if (gCo2EquivalentTotal < 1_000.0) { // 1 kg CO2
                co2EquivalentToDisplay = context.getString(R.string.home_gco2_text, "%.2f".format(gCo2EquivalentTotal))
            } else {
                co2EquivalentToDisplay = context.getString(R.string.home_kgco2_text, "%.2f".format(gCo2EquivalentTotal / 1_000.0))
            }

            // Recharging equivalent
            if ("%.0f".format(rechargingEquivalentTotal).toInt() < 2) {
                rechargingEquivalentToDisplay = context.getString(R.string.home_recharging_text, "%.0f".format(rechargingEquivalentTotal))
            } else {
                rechargingEquivalentToDisplay = context.getString(R.string.home_recharging_text_plural, "%.0f".format(rechargingEquivalentTotal))
            }

            // Year equivalent
            kwhAYearToDisplay = "%.0f".format((kwhTotal / daysSinceInstall) * 365.0)
            co2AYearToDisplay = "%.0f".format((gCo2EquivalentTotal / daysSinceInstall) * 365.0)
            rechargingAYearToDisplay = "%.0f".format((rechargingEquivalentTotal / daysSinceInstall) * 365.0)
            kmAYearToDisplay = "%.0f".format((distanceEquivalentTotal / daysSinceInstall) * 365.0)
        } else {
            // We display the todays' stats

            // Kwh
            if (newTodayTraffic < 1_000.0) {
                kwhToDisplay = context.getString(R.string.home_electricity_text, "%.2f".format(kwhToday))
            } else {
                kwhToDisplay = context.getString(R.string.home_electricity_text, "%.0f".format(kwhToday))
            }

            // Distance equivalent
            if (newTodayTraffic < 1_000.0) {
                distanceEquivalentToDisplay = context.getString(R.string.home_car_distance_text, "%.2f".format(distanceEquivalentToday))
            } else {
                distanceEquivalentToDisplay = context.getString(R.string.home_car_distance_text, "%.0f".format(distanceEquivalentToday))
            }

            // CO2 equivalent
            if (gCo2EquivalentToday < 1_000.0) { // 1 kg CO2
                co2EquivalentToDisplay = context.getString(R.string.home_gco2_text, "%.2f".format(gCo2EquivalentToday))
            } else {
                co2EquivalentToDisplay = context.getString(R.string.home_kgco2_text, "%.2f".format(gCo2EquivalentToday / 1_000.0))
            }

            // Recharging equivalent
            if ("%.0f".format(rechargingEquivalentToday).toInt() < 2) {
                rechargingEquivalentToDisplay = context.getString(R.string.home_recharging_text, "%.0f".format(rechargingEquivalentToday))
            } else {
                rechargingEquivalentToDisplay = context.getString(R.string.home_recharging_text_plural, "%.0f".format(rechargingEquivalentToday))
            }

            // Year equivalent
            kwhAYearToDisplay = "%.0f".format(kwhToday * 365.0)
            co2AYearToDisplay = "%.0f".format(gCo2EquivalentToday * 365.0)
            rechargingAYearToDisplay = "%.0f".format(rechargingEquivalentToday * 365.0)
            kmAYearToDisplay = "%.0f".format(distanceEquivalentToday * 365.0)
        }
    }

    private fun calculateDeviceConsumptionInKwh(countryIndex: Int, chargeNAh: Int): Double {
        val coIndex = when (countryIndex) {
            -1 ->  // Default value
                4
            else -> countryIndex
        }

        Log.i(TAG, "calculateDeviceConsumptionInKwh() - start")

        // Get voltage
        val voltage = Constants.voltageMap[coIndex] ?: 0

        // The charge counter is in nAh, and nAh × V = nWh, so dividing by 1e9 gives kWh. Example:
        // 1_000_000_000 nAh at 4 V gives 4 kWh. The Int product can overflow for very large drops.
        return (chargeNAh * voltage).toDouble() / 1e9
    }

    /**
     * Doubles are stored as their raw long bits, so values read back are bit-exact. These keys
     * must not be read with getFloat or getLong directly.
     */
    private fun SharedPreferences.Editor.putDouble(key: String, double: Double): SharedPreferences.Editor =
            putLong(key, java.lang.Double.doubleToRawLongBits(double))

    /**
     * contains() is checked first because a stored zero long decodes to 0.0, and only an absent
     * key should fall back to the default.
     */
    private fun SharedPreferences.getDouble(key: String, default: Double): Double =
            if (contains(key)) java.lang.Double.longBitsToDouble(getLong(key, 0)) else default
}
