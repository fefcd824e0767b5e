package com.orange.labs.mobilecarbonalyser

import com.norlenor.NorleNor
import org.junit.After
import org.junit.AfterClass
import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.dorbevex.android.DorbeVex
import com.dorbevex.android.internal.activities.DeviceIdActivity
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity
import com.dorbevex.android.internal.activities.FaWebViewActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import android.widget.Button
import android.widget.TextView
import com.dorbevex.android.internal.activities.DialogActivity
import com.orange.labs.mobilecarbonalyser.ui.MainActivity
import com.dorbevex.android.internal.activities.InAppUrlActivity
import com.dorbevex.android.internal.activities.InAppTemplateActivity
import android.view.Gravity
import android.view.KeyEvent
import android.app.Notification
import android.graphics.Bitmap
import android.content.Context
import androidx.core.app.NotificationCompat
import android.view.View
import android.app.Activity
import com.dorbevex.android.view.EmbeddedView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.dorbevex.android.view.InAppLayout
import org.robolectric.Robolectric
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.FirebaseMessagingService
import android.location.Location
import android.location.LocationManager
import com.dorbevex.android.internal.location.FaLocationManager
import com.norlenor.internal.NorleNorInternal
import android.net.ConnectivityManager
import android.provider.Settings
import com.dorbevex.android.internal.listener.FaSdkReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import stubs.analytics.AnalyticsBackend
import java.nio.file.Files

/**
 * Runs the SDK end to end against a local HTTP backend that serves files from a temporary folder.
 * Each test starts with a cleared backend and ends with a reset SDK.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    companion object {
        /**
         * One folder for the whole class. The campaign and policy files that tests write are
         * served from here.
         */
        private val files = Files.createTempDirectory("analytics-backend")
        /**
         * Started at first use. Port 8790 must match the URLs that the payloads and campaigns
         * below point to.
         */
        val backend: AnalyticsBackend by lazy {
            AnalyticsBackend(8790, "mobile-carbonalyser", files.resolve("campaigns.json"), files.resolve("policy.json"), "FR").start()
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.stop()
    }

    @Before
    fun startClock() {
        // Forgets earlier requests, so each test sees only its own.
        backend.clear()
        AndroidSystem.useWallClock()
    }

    @After
    fun resetSdk() {
        // Resets the SDK so that no state carries into the next test.
        resetAnalyticsSdk()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every body received on the path, joined into one text for contains checks; empty when
     * nothing arrived.
     */
    private fun sent(path: String) = backend.received(path).joinToString("\n")

    /** A configuration in code that reaches the stand-in over http, as the manifest's does. */
    private open class LocalConfiguration(dataWallet: Boolean = false) : NorleNor.Configuration() {
        init {
            environmentProtocol = "http"
            isDataWalletEnabled = dataWallet
        }
    }

    /** Starts the SDK again, as a new process does, with this configuration. */
    private fun initWith(configuration: NorleNor.Configuration) {
        // Reset first so that the new configuration takes effect as in a fresh process.
        resetAnalyticsSdk()
        NorleNor.init(app, configuration)
    }

    /**
     * No initWith: the SDK runs as the app itself started it.
     */
    @Test
    fun initFromTheManifestAuthenticatesAndLogsReachTheBackendInASession() {
        // Set before the read, as the device id comes from ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        assertEquals("device-1", NorleNor.getDeviceId())
        assertTrue(NorleNor.logEvent("card_opened", "co2"))
        assertTrue(NorleNor.logEvent("country", mapOf("name" to "France")))
        assertTrue(NorleNor.logError("warning", mapOf("code" to "42")))
        // Nothing reaches the backend until the queued services run.
        AndroidSystem.runServices()

        assertEquals("mobile-carbonalyser", backend.received("/api/deployment").single().getString("FAID"))
        // All three calls arrive in one upload with a single session, whose id starts with
        // session-.
        val session = backend.received("/api/logs").single().getJSONArray("sessions").getJSONObject(0)
        assertTrue(session.getString("sessionId").startsWith("session-"))
        val logs = session.getJSONArray("logs").toString()
        // A session opens with FALogNameStartSession. Map details are sent as JSON, so France
        // shows quoted.
        for (part in listOf("FALogNameStartSession", "\"logName\":\"card_opened\"", "\"logDetails\":\"co2\"",
                "\"France\"", "\"logName\":\"warning\"", "\"code\":\"42\"")) {
            assertTrue(logs, logs.contains(part))
        }
    }

    @Test
    fun aBlankApiKeyLeavesEveryCallANoOp() {
        initWith(object : NorleNor.Configuration() {
            override fun getApiKey() = "   "
        })
        assertFalse(NorleNor.logEvent("ignored"))
        assertNull(NorleNor.getDeviceId())
        // An attribute setter must not send anything either.
        NorleNor.UserAttributes.setCity("Paris")
        AndroidSystem.runServices()
        assertTrue(backend.received("/api/deployment").isEmpty())
    }

    @Test
    fun aSessionClosesAfterTheMaximumBackgroundTime() {
        initWith(LocalConfiguration())
        NorleNor.WatchFace.enterForeground()
        NorleNor.WatchFace.enterBackground()
        // Still open at the first step and closed by the second, so the background limit lies
        // between the two.
        AndroidSystem.fireAlarms(60_000)
        assertFalse(storedLogNames().contains("FALogNameEndSession"))
        AndroidSystem.fireAlarms(61_000)
        assertTrue(storedLogNames().containsAll(listOf("FALogNameEnterForeground", "FALogNameEnterBackground", "FALogNameEndSession")))
    }

    @Test
    fun optingOutStopsLogsAndAttributesAndPersists() {
        // Opting out before init must outlive the restart that initWith does.
        NorleNor.setOptInAnalytics(false)
        assertFalse(NorleNor.logEvent("after_opt_out"))
        // Set while opted out, so it must never be uploaded.
        NorleNor.UserAttributes.setCity("Paris")
        initWith(LocalConfiguration())
        assertFalse(NorleNor.getOptInAnalytics())
        AndroidSystem.runServices()
        assertFalse(sent("/api/logs").contains("after_opt_out"))
        assertFalse(sent("/api/attribute_values").contains("Paris"))
    }

    @Test
    fun userIdAndAttributesAreUploaded() {
        NorleNor.setUserId("user-7")
        assertEquals("user-7", NorleNor.getUserId())
        NorleNor.UserAttributes.setFirstName("Ada")
        NorleNor.UserAttributes.setEmail("ada@example.org")
        NorleNor.UserAttributes.setGender(NorleNor.Gender.FEMALE)
        // Date(0) is the epoch, which goes out as the date 1970-01-01.
        NorleNor.UserAttributes.setDateOfBirth(Date(0))
        NorleNor.UserAttributes.setNumber("cards", 4.0)
        NorleNor.UserAttributes.setBoolean("widget", true)
        NorleNor.UserAttributes.addToSet("countries", "FR")
        NorleNor.UserAttributes.addToSet("countries", "US")
        // Removals and clears are uploaded too, so US, old and tags appear by name.
        NorleNor.UserAttributes.removeFromSet("countries", "US")
        NorleNor.UserAttributes.setString("old", "x")
        NorleNor.UserAttributes.clear("old")
        NorleNor.UserAttributes.clearSet("tags")
        AndroidSystem.runServices()

        val upload = sent("/api/attribute_values")
        for (part in listOf("user-7", "Ada", "ada@example.org", "1970-01-01", "\"cards\"", "\"widget\"", "\"FR\"", "\"US\"", "\"old\"", "\"tags\"")) {
            assertTrue(part, upload.contains(part))
        }
    }

    @Test
    fun theRegisteredMessagingServiceShowsPushesAndRegistersNewTokens() {
        // Looks up the service that the manifest declares for messaging events instead of naming a
        // class.
        val registered = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!
        val service = Robolectric.buildService(Class.forName(registered.serviceInfo.name) as Class<FirebaseMessagingService>).create().get()
        // A payload whose FA object has no identifier is shown too.
        service.onMessageReceived(RemoteMessage.Builder("sender").addData("message", """{"aps":{"alert":"Wifi","other":{"FA":{}}}}""").build())
        assertEquals("Wifi", shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentText)
        // A new token goes out as deviceToken; last() takes the latest registration.
        service.onNewToken("token-1")
        AndroidSystem.runServices()
        assertEquals("token-1", backend.received("/api/notification").last().getString("deviceToken"))
    }

    @Test
    fun theDefaultDataWalletPolicyComesFromItsAssetThenANewerOneIsFetchedAndItsReadStateKept() {
        // The backend serves version 2.0, which is newer than the bundled asset's 1.0.
        files.resolve("policy.json").toFile().writeText("""{"version":"2.0","title":"Data use"}""")
        initWith(object : LocalConfiguration(dataWallet = true) {
            init {
                dataWalletDefaultPolicyPath = "data_wallet_policy.json"
            }
        })
        // Before anything is fetched, the asset's version is in force.
        assertEquals("1.0", NorleNor.DataWallet.getPolicy().version)
        AndroidSystem.runServices()
        // The fetched policy replaces it and starts unread.
        assertEquals("2.0", NorleNor.DataWallet.getPolicy().version)
        assertFalse(NorleNor.DataWallet.isRead())
        NorleNor.DataWallet.setIsRead(true)
        assertTrue(NorleNor.DataWallet.isRead())
    }

    @Test
    fun gdprRequestsReachTheirEndpointsAndAreRetried() {
        NorleNor.GDPR.requestToAccessMyData()
        AndroidSystem.runServices()
        // The access request carries a 64-character token.
        assertEquals(64, backend.received("/api/gdpr/collect").single().getString("token").length)

        // The backend fails the first erasure request, and the test expects the retry to deliver
        // one request.
        backend.failNext(1)
        NorleNor.GDPR.requestToDeleteMyData()
        AndroidSystem.runServices()
        assertEquals(1, backend.received("/api/gdpr/erasure").size)
    }

    @Test
    fun pendingLogsAreSentAfterBootAndConnectivityChanges() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        // Kept so the network can be restored after each offline step.
        val network = manager.activeNetworkInfo
        for ((action, event) in listOf(Intent.ACTION_BOOT_COMPLETED to "before_boot", ConnectivityManager.CONNECTIVITY_ACTION to "offline")) {
            // With no network the log is queued, not sent.
            connectivity.setActiveNetworkInfo(null)
            NorleNor.logEvent(event)
            AndroidSystem.runServices()
            assertFalse(sent("/api/logs").contains(event))
            connectivity.setActiveNetworkInfo(network)
            // A boot or connectivity broadcast to the SDK's receiver sends the queued logs.
            app.sendBroadcast(Intent(action).setClass(app, FaSdkReceiver::class.java))
            AndroidSystem.runServices()
            assertTrue(action, sent("/api/logs").contains(event))
        }
    }

    /**
     * Reaches the SDK's own location manager. The !! throws if componentInit did not call back at
     * once.
     */
    private fun locationManagerOfTheSdk(): FaLocationManager {
        var manager: FaLocationManager? = null
        NorleNorInternal.componentInit { manager = it.faLocationManager }
        return manager!!
    }

    @Test
    fun theLocationAtTheConnectionIsLogged() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85
            longitude = 2.35
        })
        // Calls the connection callback directly, as the location client would.
        locationManagerOfTheSdk().onConnected(null)
        AndroidSystem.runServices()
        // The location is logged as latitude,longitude text.
        assertTrue(sent("/api/logs"), sent("/api/logs").contains("\"logDetails\":\"48.85,2.35\""))
    }

    @Test
    fun aCrashIsLoggedHandedOnAndReportedOnTheNextSend() {
        val handedOn = mutableListOf<Throwable>()
        // Set before init, so the SDK's handler wraps it and hands app crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        initWith(LocalConfiguration())
        // After init the default handler is the SDK's.
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()!!

        val appCrash = IllegalStateException("app crash")
        crashHandler.uncaughtException(Thread.currentThread(), appCrash)
        // A top frame in the SDK's package marks a crash of the SDK itself. It is logged but not
        // handed on.
        val sdkCrash = IllegalStateException("sdk crash").apply {
            stackTrace = arrayOf(StackTraceElement("com.dorbevex.android.internal.Hub", "init", "Hub.java", 1))
        }
        crashHandler.uncaughtException(Thread.currentThread(), sdkCrash)
        // Only the app crash reaches the previous handler; both crashes are stored.
        assertEquals(listOf<Throwable>(appCrash), handedOn)
        assertEquals(2, storedLogNames().count { it == "FALogNameCrash" })

        // The stored crashes are sent at the later send that this alarm step brings.
        AndroidSystem.fireAlarms(5 * 60_000L)
        assertTrue(sent("/api/logs").contains("FALogNameCrash"))
        assertTrue(sent("/api/logs").contains("app crash"))
    }

    @Test
    fun aPushMessageBecomesANotificationAndStaysInItsInboxAndTheBadgeCounts() {
        initWith(object : LocalConfiguration() {
            init {
                // Archiving keeps the push in the inbox, where Push.getAll finds it.
                archivePushMessages = true
            }
        })
        // b1 opens a URL with parameters and b3 another URL. The attachment is tip.png, served
        // from the temporary folder.
        val payload = """{"aps":{"title":"Tip","alert":"Switch to wifi","buttons":[{"identifier":"b1","text":"Read","action":"url",
            "url":"https://portal.example/tip","parameters":{"from":"push"}},{"identifier":"b3","text":"More","action":"url",
            "url":"https://portal.example/more"}],"other":{"FA":{"i":"1041","badge_delta":2,"attachment":"http://svc.analytics.example:8790/tip.png","c":[{"k":"screen","v":"main"}]}}}}"""
        // A 4x4 PNG written where the attachment URL points; the notification shows it as a big
        // picture.
        val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        files.resolve("tip.png").toFile().outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(NorleNor.processFirebaseMessage(app, RemoteMessage.Builder("sender").addData("message", payload).build()))
        AndroidSystem.runServices()

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = notifications.allNotifications.single()
        assertEquals("Tip", shadowOf(notification).contentTitle)
        assertEquals("Switch to wifi", shadowOf(notification).contentText)
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
        // From Android 8 the channel shows the badge; the count is the app's to set.
        NorleNor.Badge.set(3)
        NorleNor.Badge.updateBy(2)
        assertEquals(5, NorleNor.Badge.get())
        // updateBy stops at zero: 5 - 9 gives 0.
        NorleNor.Badge.updateBy(-9)
        assertEquals(0, NorleNor.Badge.get())

        val id = NorleNor.Push.getAll().single().id
        assertFalse(NorleNor.Push.get(id)!!.isRead)
        // A tap opens the app, marks the message read and logs the open.
        notification.contentIntent.send()
        AndroidSystem.runServices()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(NorleNor.Push.get(id)!!.isRead)
        assertTrue(storedLogNames().contains("FALogNameApplicationOpenedFromPushMessage"))
        NorleNor.Push.markAsUnread(id)
        // The in-app inbox stays empty, as the push is not filed there.
        assertEquals(0, NorleNor.InApp.getAll().count())
        assertFalse(NorleNor.Push.get(id)!!.isRead)
        NorleNor.Push.markAsRead(id)
        assertTrue(NorleNor.Push.get(id)!!.isRead)
        NorleNor.Push.delete(id)
        assertEquals(0, NorleNor.Push.getAll().count())
        // With a second notification whose campaign id hashes next to the first's, each button runs its
        // own action and removes its own notification; a section opens the app.
        assertTrue(NorleNor.processFirebaseMessage(app, RemoteMessage.Builder("sender").addData("message", """{"aps":{"alert":"Quiz",
            "buttons":[{"identifier":"b2","text":"Open","action":"section","section":2},{"identifier":"b4","text":"Rate","action":"rate_app"},
            {"identifier":"b5","text":"Tips","action":"parameters","url":"carbon://tips"}],"other":{"FA":{"i":"1042","c":[{"k":"screen","v":"quiz"}]}}}}""").build()))
        // Each notification is replaced by the next, so only the second one shows.
        val second = notifications.allNotifications.single()
        // actions[1] of the first notification is b3, its second button.
        notification.actions[1].actionIntent.send()
        // actions[0] of the second notification is its section button.
        second.actions[0].actionIntent.send()
        AndroidSystem.runServices()
        assertTrue(notifications.allNotifications.isEmpty())
        // Checked latest start first, which is the reverse of the tap order.
        assertEquals("2", shadowOf(app).nextStartedActivity.getStringExtra("EXTRA_FA_SECTION"))
        assertEquals("https://portal.example/more", shadowOf(app).nextStartedActivity.getStringExtra("EXTRA_FA_URL"))
        // The rating button opens the store; a parameters button opens its link.
        second.actions[1].actionIntent.send()
        // Checked in reverse as well: the parameters link first, then the store.
        second.actions[2].actionIntent.send()
        AndroidSystem.runServices()
        assertEquals("carbon://tips", shadowOf(app).nextStartedActivity.dataString)
        // The rating opens the store page of this app's package.
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
        // A handler set in code gets the taps.
        DorbeVex.init(app)
        // From here on, taps go to RecordingMessageHandler with the campaign's custom parameters.
        DorbeVex.setMessageHandler(RecordingMessageHandler())
        second.contentIntent.send()
        AndroidSystem.runServices()
        // received holds the c parameters as a map, here screen to quiz.
        assertEquals("quiz", RecordingMessageHandler.received.last()["screen"])
    }

    @Test
    fun theManifestTurnsTheArchiveOnAndNamesTheHandlerThatAloneGetsSilentPushes() {
        // Changes the package's meta-data in place, where ManifestConfiguration reads it, before
        // the SDK restarts.
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
        metaData.putString("FA_MESSAGE_HANDLER", RecordingMessageHandler::class.java.name)
        // Given as the text true, which getBoolean reads as true.
        metaData.putString("FA_ARCHIVE_PUSH_MESSAGES", "true")
        // The list is static, so leftovers from other tests are cleared.
        RecordingMessageHandler.received.clear()
        resetAnalyticsSdk()
        NorleNor.init(app)
        fun push(id: String, params: String) = NorleNor.processFirebaseMessage(app, RemoteMessage.Builder("sender")
            .addData("message", """{"aps":{"title":"Tip","alert":"Wifi","other":{"FA":{"i":"$id","c":[$params]}}}}""").build())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // With fa_silence true, the push reaches only the handler: no notification and no inbox
        // entry.
        assertTrue(push("silent-1", """{"k":"fa_silence","v":"true"},{"k":"screen","v":"tips"}"""))
        AndroidSystem.runServices()
        assertEquals("tips", RecordingMessageHandler.received.single()["screen"])
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(0, NorleNor.Push.getAll().count())

        // A normal push is shown and archived. The handler gets nothing more, as nothing was
        // tapped.
        assertTrue(push("push-2", """{"k":"screen","v":"main"}"""))
        AndroidSystem.runServices()
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(1, NorleNor.Push.getAll().count())
        assertEquals(1, RecordingMessageHandler.received.size)
    }

    /**
     * A classic campaign whose only button is the dismiss one.
     */
    private val classic = """{"message_title":"Tip","message_contents":"Use wifi","dismiss_btn":"Close","buttons":[]}"""

    /** Has the backend stand-in serve one campaign, with its conditions and any geofencing areas. */
    private fun serveCampaign(type: String, contents: String, eventConf: String?, areas: String = "", id: String = "c1") {
        // With a null eventConf there are no triggers, so the campaign shows at the first chance.
        val triggers = eventConf?.let { """[{"boolean_logic":"OR","events_conf":[$it]}]""" } ?: "[]"
        // areas, when given, must end with a comma, since it comes before triggers in the JSON.
        files.resolve("campaigns.json").toFile().writeText("""{"$id":{"identifier":"$id","type":"$type","name":"Tips",
            "start_date":0,"end_date":4102444800,"contents":$contents,"triggers_conf":{"every_time":false,
            "boolean_logic":"OR",$areas"triggers":$triggers}}}""")
    }

    /** Has the backend stand-in serve a template campaign's page, zipped, and returns its URL. */
    private fun serveTemplate(name: String, text: String): String {
        // The entry is named index.html; a later test checks that a zip without it is not shown.
        ZipOutputStream(files.resolve("$name.zip").toFile().outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<html><body>$text</body></html>".toByteArray())
        }
        // The backend serves files from the temporary folder by name, under the same port.
        return "http://svc.analytics.example:8790/$name.zip"
    }

    /** Loads this campaign from the backend stand-in, logs its event, and returns the activity it starts. */
    private fun triggerCampaign(type: String, contents: String): Intent? {
        // Fires once card_opened has been logged at least once: threshold 1, operator >=.
        serveCampaign(type, contents, """{"identifier":"e1","threshold":1,"operator":">=","event":{"type":2,"name":"card_opened"}}""")
        // Entering the foreground makes the SDK fetch the campaigns.
        NorleNor.WatchFace.enterForeground()
        AndroidSystem.runServices()
        assertTrue(backend.received("/api/campaigns").isNotEmpty())
        NorleNor.logEvent("card_opened")
        // The alarm step lets the delayed display run.
        AndroidSystem.fireAlarms(5_000)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun aClassicCampaignFromTheBackendIsTriggeredByAnEventAndShownInItsDialog() {
        val shown = triggerCampaign("classic", classic)!!
        assertEquals(DialogActivity::class.java.name, shown.component!!.className)
        val dialog = Robolectric.buildActivity(DialogActivity::class.java, shown).setup().get()
        assertEquals("Tip", dialog.findViewById<TextView>(com.dorbevex.android.R.id.title_view).text.toString())
        assertEquals("Use wifi", dialog.findViewById<TextView>(com.dorbevex.android.R.id.content_view).text.toString())
        dialog.findViewById<Button>(com.dorbevex.android.R.id.button1).performClick()
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun aLaunchCountCampaignIsShownAtTheLaunchItCounts() {
        NorleNor.WatchFace.enterForeground()
        AndroidSystem.runServices()
        // The launches counted so far, plus one: the threshold that the next launch reaches.
        val next = com.dorbevex.android.internal.Configuration.getAppLaunchCount() + 1
        serveCampaign("classic", classic, """{"identifier":"app_launch_count","threshold":$next}""", id = "c3")
        // Each launch in a new process; the count is that of the launches before it.
        fun relaunch(): Intent? {
            resetAnalyticsSdk()
            NorleNor.init(app)
            NorleNor.WatchFace.enterForeground()
            AndroidSystem.fireAlarms(5_000)
            return shadowOf(app).nextStartedActivity
        }
        // The first relaunch stays below the threshold, and the second one meets it.
        assertNull(relaunch())
        assertEquals(DialogActivity::class.java.name, relaunch()!!.component!!.className)
    }

    @Test
    fun aRichCampaignOpensItsPageInInAppUrlActivity() {
        val shown = triggerCampaign("rich", """{"inapp_content_url":"https://portal.example/promo","inapp_content_title":"Promo"}""")!!
        // Resolved rather than read from the component, as the intent need not name its class.
        assertEquals(InAppUrlActivity::class.java.name, app.packageManager.resolveActivity(shown, 0)!!.activityInfo.name)
        val page = Robolectric.buildActivity(InAppUrlActivity::class.java, shown).setup().get()
        val layout = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as InAppLayout
        assertEquals("https://portal.example/promo", shadowOf(layout.webView).lastLoadedUrl)
        assertTrue(storedLogNames().contains("FALogNameInAppDisplayed"))
        // Without the SDK, the activity has no page, and back closes it.
        resetAnalyticsSdk()
        val bare = Robolectric.buildActivity(InAppUrlActivity::class.java, shown).setup().get()
        assertTrue(bare.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(bare.isFinishing)
    }

    @Test
    fun theCampaignPageReachesTheSdkThroughTheJavaScriptInterfaces() {
        NorleNor.setUserId("web-user")
        val shown = triggerCampaign("rich", """{"inapp_content_url":"https://portal.example/promo","inapp_content_title":"Promo"}""")!!
        val page = Robolectric.buildActivity(InAppUrlActivity::class.java, shown).setup().get()
        val webView = (page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as InAppLayout).webView
        // The page, as the campaign's server would serve it.
        webView.loadDataWithBaseURL("https://portal.example/promo", "<html></html>", "text/html", null, null)
        // Lets the page load so that the JavaScript interfaces are attached.
        ShadowLooper.idleMainLooper()
        var answer = ""
        // Uses both interface names, NorleNor and FADorbeVex.
        webView.evaluateJavascript("""
            NorleNor.logEvent('promo_seen');
            FADorbeVex.logEvent('legacy_seen');
            NorleNor.UserAttributes.setString('plan', 'green');
            NorleNor.UserAttributes.setDateOfBirth(new Date(0));
            NorleNor.CurrentCampaign.logAction('subscribe');
            NorleNor.CurrentCampaign.close();
            [NorleNor.getUserId(), NorleNor.Push.getAll(), NorleNor.InApp.getAll()].join(' ');
        """) { answer = it }
        // The answer comes as JSON text, hence the leading quote. Both inboxes are empty.
        assertTrue(answer, answer.startsWith("\"web-user []"))
        assertTrue(storedLogNames().containsAll(listOf("promo_seen", "legacy_seen", "FALogNameCampaignAction")))
        // close() finished the activity.
        assertTrue(page.isFinishing)
        AndroidSystem.fireAlarms(5_000)
        val upload = sent("/api/attribute_values")
        for (part in listOf("\"plan\"", "\"green\"", "\"date_of_birth\"", "1970-01-01")) assertTrue(part, upload.contains(part))
        // A page of the campaign's host opens in the view, with the interfaces; another host's opens outside it.
        webView.evaluateJavascript("window.location = 'https://portal.example/next'", null)
        ShadowLooper.idleMainLooper()
        assertEquals("https://portal.example/next", shadowOf(webView).lastLoadedUrl)
        webView.evaluateJavascript("window.location = 'https://elsewhere.example/'", null)
        ShadowLooper.idleMainLooper()
        // The URL is unchanged, so the other host's page was not loaded in the view.
        assertEquals("https://portal.example/next", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://elsewhere.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun aTemplateCampaignWithoutItsPageIsNotShownNorRetriedWithoutEnd() {
        // A zip that holds page.html and no index.html.
        ZipOutputStream(files.resolve("empty.zip").toFile().outputStream()).use { it.putNextEntry(ZipEntry("page.html")) }
        // Without triggers, it is shown at the first chance.
        files.resolve("campaigns.json").toFile().writeText("""{"c4":{"identifier":"c4","type":"faiatemplate","name":"Tips",
            "start_date":0,"end_date":4102444800,"contents":{"url":"http://svc.analytics.example:8790/empty.zip"}}}""")
        NorleNor.WatchFace.enterForeground()
        AndroidSystem.runServices()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aTemplateCampaignIsDownloadedUnzippedAndShownWithItsOption() {
        // A bottom popup gives bottom gravity, centred horizontally.
        val shown = triggerCampaign("faiatemplate", """{"url":"${serveTemplate("tip", "Tip")}",
            "option":{"type":"popup","width":300,"height":200,"position":"bottom"}}""")!!
        assertEquals(InAppTemplateActivity::class.java.name, shown.component!!.className)
        val popup = Robolectric.buildActivity(InAppTemplateActivity::class.java, shown).setup().get()
        val layout = popup.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as InAppLayout
        val index = shadowOf(layout.webView).lastLoadedUrl
        // The loaded page is the unzipped index.html in local storage.
        assertTrue(index, File(Uri.parse(index).path!!).readText().contains("Tip"))
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, layout.gravity)
    }

    @Test
    fun anEmbeddedCampaignShowsInTheEmbeddedViewOnceItIsDownloaded() {
        // No triggers, so the campaign shows as soon as it is downloaded.
        serveCampaign("faiatemplate", """{"url":"${serveTemplate("inline", "Inline tip")}","option":{"type":"embedded"}}""", null, id = "c2")
        // Declared in a layout, visible by default; it takes no space until it has a campaign.
        val view = EmbeddedView(Robolectric.setupActivity(Activity::class.java), Robolectric.buildAttributeSet().build())
        // The view stays GONE until a campaign arrives.
        assertEquals(View.GONE, view.visibility)

        NorleNor.WatchFace.enterForeground()
        AndroidSystem.runServices()
        assertEquals(View.VISIBLE, view.visibility)
        val index = shadowOf(view.getChildAt(0) as WebView).lastLoadedUrl
        assertTrue(index, File(Uri.parse(index).path!!).readText().contains("Inline tip"))
    }

    @Test
    fun aLocalNotificationCampaignShowsItsNotificationWhenItsAlarmFires() {
        triggerCampaign("local_notif", """{"aps":{"title":"Reminder","alert":"Check your footprint","other":{"FA":{"i":"c1"}}}}""")
        // The campaign only schedules the notification; this alarm step shows it.
        AndroidSystem.fireAlarms(60_000)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Reminder", shadowOf(notification).contentTitle)
    }

    @Test
    fun aPausedCampaignWaitsForTheResume() {
        NorleNor.InApp.pauseCampaignDisplay()
        // While paused, the triggered campaign starts nothing. Resuming and an alarm step show it.
        assertNull(triggerCampaign("classic", classic))
        NorleNor.InApp.resumeCampaignDisplay()
        AndroidSystem.fireAlarms(5_000)
        assertEquals(DialogActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun anEvaluationCampaignAsksThenLogsTheAnswerAndOpensTheRating() {
        val shown = triggerCampaign("evaluation", """{"global_title":"Like it?","global_contents":"Tell us","global_pos":"Yes",
            "global_neg":"No","global_dismiss":"Later","neg_title":"Sorry","neg_contents":"Tell us why","neg_dismiss":"OK",
            "pos_title":"Thanks","pos_contents":"Rate us","pos_rate":"Rate","pos_dismiss":"Not now","pos_rate_url":"https://store.example/app"}""")!!
        Robolectric.buildActivity(DialogActivity::class.java, shown).setup()
        val question = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Tell us", shadowOf(question).message.toString())
        // Yes leads to the positive follow-up with the rating prompt.
        question.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val answer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Rate us", shadowOf(answer).message.toString())
        // Rate opens pos_rate_url.
        answer.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://store.example/app", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(storedLogNames().containsAll(listOf("FALogNameInAppDisplayed", "FALogNameInAppEvaluationPosPressed", "FALogNameInAppEvaluationRatePressed")))
    }

    @Test
    fun theTestDeviceAndValidatorScreensOpenFromTheirLinks() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        for ((path, screen) in listOf("deviceId" to DeviceIdActivity::class.java, "validator" to FaSDKValidatorActivity::class.java)) {
            // Links of the app's scheme with host norlenor.com must resolve to these screens
            // through the manifest.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.orange.labs.mobilecarbonalyser://norlenor.com/$path"))
            assertEquals(screen.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
            Robolectric.buildActivity(screen, link).setup()
            val shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            if (path == "deviceId") {
                assertEquals("device-1", shown.message.toString())
            } else {
                for (check in listOf("FAID is defined", "SDK services are all declared", "SDK receivers are all declared", "SDK activities are all declared")) {
                    assertTrue(check, shown.message.toString().contains("\u2705 $check"))
                }
            }
        }
        // Opens the URL given in EXTRA_FA_URL.
        val page = Robolectric.buildActivity(FaWebViewActivity::class.java,
            Intent().putExtra(DorbeVex.EXTRA_FA_URL, "https://portal.example/offer")).setup().get()
        assertEquals("https://portal.example/offer", shadowOf(page.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
    }

    /** Hands a geofence transition to the SDK as the location service does: each geofence marshalled. */
    private fun transition(areaId: String, transition: Int) {
        val area = Geofence.Builder().setRequestId(areaId).setCircularRegion(48.85, 2.35, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()
        // Each geofence goes as its parcel bytes in the list extra.
        val parcel = Parcel.obtain()
        (area as Parcelable).writeToParcel(parcel, 0)
        val bytes = parcel.marshall()
        // Recycled after marshall has returned its byte array.
        parcel.recycle()
        // The extra names must be those the location service uses, as the SDK reads them.
        app.sendBroadcast(Intent("com.dorbevex.android.geofencing").setClass(app, FaSdkReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes)))
    }

    @Test
    fun geofenceTransitionsLogTheAreasEnteredAndExited() {
        // Area ids carry the transition code, so entering gives area-1 and exiting area-2.
        for (transition in listOf(Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT)) {
            transition("area-$transition", transition)
            AndroidSystem.runServices()
        }
        val logs = sent("/api/logs")
        assertTrue(logs, logs.contains("\"logDetails\":\"area-1\",\"logName\":\"FALogNameUserEnteredArea\""))
        assertTrue(storedLogNames().contains("FALogNameUserExitedArea"))
    }

    @Test
    fun theAreasOfStoredCampaignsAreRegisteredAndBeingInOneFiresItsCampaign() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        serveCampaign("classic", classic, """{"identifier":"location_event","event":{"type":0,"name":"IsInArea","detail_string":"park"}}""",
            """"geofencing_areas":[{"area_id":"park","latitude":48.85,"longitude":2.35,"radius":200}],""")
        NorleNor.WatchFace.enterForeground()
        AndroidSystem.runServices()
        // After the event, the registered area ids are stored in the geofencing preferences.
        NorleNor.logEvent("card_opened")
        AndroidSystem.runServices()
        assertEquals("park", app.getSharedPreferences("dorbevex_geofencing", 0).getString("LOADED_GEOFENCES", null))

        val sdk = locationManagerOfTheSdk()
        sdk.onConnected(null)
        // About 66 m from the centre, inside the 200 m radius. No campaign shows until the
        // transition arrives.
        sdk.onLocationChanged(Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = 48.8505
            longitude = 2.3505
        })
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // The enter transition fires the IsInArea trigger for park.
        transition("park", Geofence.GEOFENCE_TRANSITION_ENTER)
        AndroidSystem.fireAlarms(5_000)
        assertEquals(DialogActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}

/** The app's message handler, as the manifest names it. */
class RecordingMessageHandler : com.dorbevex.android.MessageHandler {
    companion object {
        /**
         * Static so that it can be read whether the handler was built from code or by class name;
         * tests clear it.
         */
        val received = mutableListOf<Map<String, String>>()
    }

    override fun onInAppMessageClicked(context: Context?, faUrl: String?, customParams: Map<String, String>?) {}
    override fun onPushMessageClicked(context: Context?, url: String?, customParams: Map<String, String>?) {}
    /**
     * Only this overload records, taking the custom parameters of a tap.
     */
    override fun onPushMessageClicked(context: Context?, customParams: Map<String, String>?) { received.add(customParams!!) }
    override fun onPushMessageNotificationBuilding(context: Context?, notificationBuilder: NotificationCompat.Builder?,
                                                   messageToBeDelivered: NorleNor.Message?) {}
}
