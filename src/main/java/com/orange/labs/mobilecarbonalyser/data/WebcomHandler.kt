package com.orange.labs.mobilecarbonalyser.data

import android.content.Context
import android.util.Log
import com.orange.labs.mobilecarbonalyser.R
import com.orange.webcom.sdk.DataSnapshot
import com.orange.webcom.sdk.OnQuery
import com.orange.webcom.sdk.Query
import com.orange.webcom.sdk.Webcom
import com.orange.webcom.sdk.WebcomApp
import com.orange.webcom.sdk.WebcomError
import com.orange.webcom.sdk.internal.WebcomHelper
import com.orange.webcom.sdk.internal.WebcomSdkReadyCallback
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shares this install's figures with the community on the datasync backend: one node per install
 * under "installs", keyed by an id kept in the app's preferences. The backend is the WebcomApp
 * named by the webcom_app_id and webcom_platform_url settings.
 */
object WebcomHandler {
    private const val TAG = "WebcomHandler"
    private const val INSTALLS = "installs"
    private const val READ_TIMEOUT_SECONDS = 10L

    private fun installs(context: Context): Webcom {
        // Builds a new WebcomApp on each call from the two string resources. A malformed platform
        // URL throws here.
        val app = WebcomApp(context.getString(R.string.webcom_app_id), URL(context.getString(R.string.webcom_platform_url)))
        return Webcom(app).child(INSTALLS)
    }

    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE)
        // The first call makes a random id and stores it; later calls reuse that id, so an install
        // keeps one node.
        return prefs.getString(Constants.SHARED_PREFS_INSTALL_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(Constants.SHARED_PREFS_INSTALL_ID, it).apply() }
    }

    /**
     * Writes the figures once the datasync SDK is ready.
     */
    fun putData(gCo2Total: Double, gCo2Today: Double, firstUseDate: String) {
        // Nothing is written until the SDK is ready; the figures are captured now and sent then.
        WebcomHelper.addSdkReadyListener(object : WebcomSdkReadyCallback {
            override fun onWebcomSdkReady() {
                val context = WebcomHelper.context
                // Writes the three figures as this install's node under installs.
                installs(context).child(installId(context)).set(
                    mapOf("gCo2Total" to gCo2Total, "gCo2Today" to gCo2Today, "firstUseDate" to firstUseDate)
                )
            }
        })
    }

    /**
     * The number of installs on the backend, 0 when it can't be read.
     */
    fun getCommunitySize(): Int {
        // The callback can run on another thread than the waiting one, so the count is held
        // atomically.
        val size = AtomicInteger(0)
        try {
            val read = CountDownLatch(1)
            installs(WebcomHelper.context).once(Query.Event.VALUE, object : OnQuery {
                override fun onComplete(snapData: DataSnapshot, prevName: String?) {
                    // Counts the install nodes, e.g. three installs give 3.
                    size.set(snapData.numChildren())
                    read.countDown()
                }

                // A cancelled read goes the error path: it is logged and the count stays 0.
                override fun onCancel(error: WebcomError) = onError(error)

                override fun onError(error: WebcomError) {
                    Log.w(TAG, "community size: ${error.message}")
                    // Releases the latch on failure too, so the caller does not wait out the
                    // timeout.
                    read.countDown()
                }
            })
            // Blocks the calling thread for up to 10 seconds, so this must not run on the main
            // thread. On a timeout the count is still 0.
            read.await(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Any failure here, such as a malformed URL or an interrupted wait, gives 0.
            Log.w(TAG, "community size: $e")
        }
        return size.get()
    }
}
