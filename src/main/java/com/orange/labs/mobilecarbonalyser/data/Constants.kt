/*
 * Holds the shared-preference keys, the support address and portal URL, and the figures that turn
 * data traffic and device minutes into energy and CO2. The two per-country maps share the keys 0
 * to 4. The Countries resource list is offset by one from those keys.
 */
package com.orange.labs.mobilecarbonalyser.data

import com.orange.labs.mobilecarbonalyser.R

interface Constants {

    companion object{
        /**
         * The different keys for the local data storage
         */
        val SHARED_PREFS_REFERENCE = "MobileCarbonalyser"
        /**
         * Each key must be stored and read with the same type, because SharedPreferences getters
         * fail on a type mismatch.
         */
        val SHARED_PREFS_IMPROVEMENT_PROG = "improvementProgram"
        val SHARED_PREFS_PREVIOUS_TOTAL_TRAFFIC = "previousTotalTraffic"
        val SHARED_PREFS_PREVIOUS_MOBILE_TRAFFIC = "previousMobileTraffic"
        val SHARED_PREFS_PREVIOUS_TODAY_TRAFFIC = "todayTraffic"
        val SHARED_PREFS_LAST_INIT_DATE = "lastInitDate"
        val SHARED_PREFS_DAY_OF_YEAR = "dayOfYear"
        val SHARED_PREFS_COUNTRY_INDEX = "countryIndex"
        val SHARED_PREFS_PREVIOUS_TOTAL_DEVICE_CONSUMPTION = "previousTotalDeviceConsumption"
        val SHARED_PREFS_PREVIOUS_TODAY_DEVICE_CONSUMPTION = "previousTodayDeviceConsumption"
        val SHARED_PREFS_PREVIOUS_DEVICE_CHARGE = "previousDeviceCharge"
        val SHARED_PREFS_FIRST_LAUNCHING = "first_launching"
        val SHARED_PREFS_INSTALL_ID = "installId"

        /**
         * The constants necessary for the mailto
         */
        val SUPPORT_MAIL_ADDRESS = "support@app.example"

        /**
         * Url of the corresponding web espace
         */
        val PRIME_ZONE_URL = "https://portal.example"

        /**
         * This is also the value stored for key 4 ("other") in the carbon intensity map.
         */
        val DEFAULT_CARBON_INTENSITY_FACTOR_ING_CO2_PER_KWH = 519.0
        /**
         * For example, 1e9 bytes times this factor gives 0.072 kWh, and times the network factor
         * below gives 0.152 kWh.
         */
        val KWH_PER_BYTE_DATA_CENTER = 7.2e-11
        val KWH_PER_BYTE_NETWORK = 1.52e-10
        /**
         * For example, 60 minutes times this factor gives 0.0126 kWh.
         */
        val KWH_PER_MINUTE_DEVICE = 0.00021
        /**
         * This is an Int, unlike the Double factors around it, so dividing it by another Int
         * truncates the result.
         */
        val GES_G_CO2_FOR_ONE_KM_BY_CAR = 220
        val GES_G_CO2_FOR_ONE_CHARGED_SMARTPHONE = 8.3

        /**
         * Keys run from 0 to 4, and get on any other key returns null.
         */
        val carbonIntensityFactorIngCO2PerKWhMap: Map<Int, Double> = mapOf(0 to 34.8, // France
            1 to 493.0, // US
            2 to 276.0, // EU
            3 to 681.0, // China
            4 to DEFAULT_CARBON_INTENSITY_FACTOR_ING_CO2_PER_KWH // other
        )

        val voltageMap: Map<Int, Int> = mapOf(0 to 230, // France
        1 to 120, // US
        2 to 230, // EU
        3 to 220, // China
        4 to 220)

        /**
         * The first entry, country_text, has no map key, so the list at position i + 1 names the
         * country for map key i. For example, position 1 is France, which is key 0.
         */
        val Countries = mutableListOf(
            R.string.country_text,
            R.string.country_France,
            R.string.country_US,
            R.string.country_EU,
            R.string.country_China,
            R.string.country_other)

    }


}
