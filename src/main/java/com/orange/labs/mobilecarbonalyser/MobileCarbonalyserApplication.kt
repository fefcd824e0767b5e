/*
 * When the process starts, reads the improvement-program flag from the app's private shared
 * preferences, initialises the NorleNor analytics library, and passes the flag to it as the
 * analytics opt-in.
 */
package com.orange.labs.mobilecarbonalyser

import android.app.Application
import android.content.Context
import android.util.Log
import com.norlenor.NorleNor
import com.orange.labs.mobilecarbonalyser.data.Constants

/**
 * The application class, setting up analytics according to the user's improvement program choice
 */
class MobileCarbonalyserApplication: Application() {

    val TAG = MobileCarbonalyserApplication::class.java.simpleName

    override fun onCreate() {
        Log.d(TAG,"onCreate() - start")
        super.onCreate()

        val settings = getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE)
        // A missing key reads as true, so analytics stay opted in until a false value is stored
        // under this key.
        var improvementProg = settings.getBoolean(Constants.SHARED_PREFS_IMPROVEMENT_PROG, true)

        NorleNor.init(this)
        NorleNor.setOptInAnalytics(improvementProg)

        Log.d(TAG,"onCreate() - Follow Analytics: $improvementProg")
    }


}
