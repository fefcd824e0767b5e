package com.orange.labs.mobilecarbonalyser

import com.orange.webcom.sdk.JSONValue
import com.orange.webcom.sdk.MessageDetails
import com.orange.webcom.sdk.WebcomOptions
import com.orange.webcom.sdk.OnAuth
import com.orange.webcom.sdk.Query
import com.orange.webcom.sdk.ServerValue
import com.orange.webcom.sdk.VerificationData
import com.orange.webcom.sdk.Webcom
import com.orange.webcom.sdk.WebcomApp
import com.orange.webcom.sdk.internal.WebcomHelper
import com.orange.webcom.sdk.internal.WebcomJSEngine
import com.orange.webcom.sdk.internal.oauth.OAuthAuthenticationActivity
import com.orange.webcom.sdk.internal.oauth.impl.WebViewActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.orange.labs.mobilecarbonalyser.data.Constants
import com.orange.labs.mobilecarbonalyser.service.MobileCarbonalyserIntentService
import com.orange.labs.mobilecarbonalyser.ui.MainActivity
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.Reference
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DatasyncTest {
    companion object {
        @JvmStatic
        @AfterClass
        fun stopBackend() = Datasync.stop()
    }

    /**
     * A getter, so each use sees the backend now running, including one restarted after
     * Datasync.stop().
     */
    private val backend get() = Datasync.backend

    @Before
    fun start() = Datasync.start()

    @Test
    fun theEngineStartsFromTheProviderAndRunsTheScripts() {
        val ready = Answers()
        WebcomHelper.addSdkReadyListener(object : com.orange.webcom.sdk.internal.WebcomSdkReadyCallback {
            override fun onWebcomSdkReady() = ready.onComplete()
        })
        assertEquals("done", ready.next())
        // Both names are functions only after the engine's scripts have run.
        assertEquals("function function", WebcomHelper.engine.evaluateSync("return typeof new_query + ' ' + typeof Webcom"))
    }

    @Test
    fun referencesWriteSetUpdatePushAndRemove() {
        val root = Webcom(WebcomApp(Datasync.APP, URL("http://datasync.example:8791")))
        val answers = Answers()
        val figures = root.child("writes/figures")
        assertEquals("figures", figures.name())
        assertEquals("writes", figures.parent()!!.name())
        // The root reference has no name, so name() is null.
        assertNull(figures.root().name())

        figures.set(mapOf("total" to 12.5, "today" to 1, "at" to ServerValue.TIMESTAMP), answers)
        assertEquals("done", answers.next())
        figures.update(mapOf("today" to 2), answers)
        assertEquals("done", answers.next())
        val saved = JSONObject(backend.value(Datasync.APP, "/writes/figures"))
        assertEquals(12.5, saved.getDouble("total"), 0.0)
        assertEquals(2, saved.getInt("today"))
        // Above 1.6e12 means a millisecond timestamp; one in seconds would be about a thousand
        // times smaller.
        assertTrue(saved.getLong("at") > 1_600_000_000_000)

        // A pojo's list and float properties go as an array and a number.
        written { root.child("writes/player").set(Player().apply { name = "Ann"; badges = listOf("wifi"); rating = 4.5f }, it) }
        val player = JSONObject(backend.value(Datasync.APP, "/writes/player"))
        assertEquals("wifi", player.getJSONArray("badges").getString(0))
        assertEquals(4.5, player.getDouble("rating"), 0.0)

        val pushed = root.child("writes/list").push("first", answers)!!
        assertEquals("done", answers.next())
        // The pushed child is named by a generated key; its value reads back as a quoted JSON
        // string.
        assertEquals("\"first\"", backend.value(Datasync.APP, "/writes/list/${pushed.name()}"))

        root.child("writes").remove(answers)
        assertEquals("done", answers.next())
        // A removed path reads back as "null".
        assertEquals("null", backend.value(Datasync.APP, "/writes"))
    }

    class Player {
        var name: String? = null
        var points: Int = 0
        /**
         * Nullable, so a missing child reads as null rather than false.
         */
        var active: Boolean? = null
        var badges: List<String>? = null
        var rating: Float = 0f
    }

    private fun written(write: (Answers) -> Unit) {
        val done = Answers()
        write(done)
        assertEquals("done", done.next())
    }

    @Test
    fun onceAndOnDeliverSnapshotsAsValuesAndObjectsUntilOff() {
        val scores = Webcom("${Datasync.URL}/reads/scores")
        written { scores.set(mapOf("alice" to mapOf("name" to "Alice", "points" to 3, "active" to true)), it) }
        val once = Answers()
        scores.once(Query.Event.VALUE, once)
        val snapshot = once.snapshot()
        assertEquals("scores", snapshot.name())
        assertEquals(1, snapshot.numChildren())
        assertNull(snapshot.child("missing").value())
        val alice = snapshot.child("alice").value(Player::class.java)!!
        assertEquals("Alice", alice.name)
        assertEquals(3, alice.points)
        assertEquals(true, alice.active)
        // Read as an Int, the stored true comes back as 1.
        assertEquals(1, snapshot.child("alice/active").value(Int::class.javaObjectType))

        val added = Answers()
        val changed = Answers()
        // Event names do not follow the device's language.
        val locale = Locale.getDefault()
        // In Turkish, "I" lowercases to a dotless "ı", so event names case-converted in the
        // default locale would not match.
        Locale.setDefault(Locale("tr", "TR"))
        scores.on(Query.Event.CHILD_ADDED, added)
        scores.on(Query.Event.CHILD_CHANGED, changed)
        // Restored right after subscribing, so only the subscriptions run under the Turkish
        // locale.
        Locale.setDefault(locale)
        // CHILD_ADDED first delivers the children already present.
        assertEquals("alice", added.snapshot().name())
        written { scores.child("bob").set(mapOf("name" to "Bob", "points" to 5), it) }
        val bob = added.snapshot()
        assertEquals("bob", bob.name())
        assertEquals(mapOf("name" to "Bob", "points" to 5), bob.value())
        written { scores.child("alice/points").set(4, it) }
        // CHILD_CHANGED delivers the whole changed child, so points is read beneath it.
        assertEquals(4, changed.snapshot().child("points").value())

        scores.off(Query.Event.CHILD_ADDED, added)
        written { scores.child("carol").set(mapOf("name" to "Carol"), it) }
        // Carol comes after off, so nothing reaches added; once answered only its first snapshot.
        assertTrue(added.isEmpty())
        assertTrue(once.isEmpty())
    }

    @Test
    fun queriesSelectChildrenByKeyRangeAndLimit() {
        val list = Webcom("${Datasync.URL}/queries/list")
        written { list.set(mapOf("a" to 1, "b" to 2, "c" to 3, "d" to 4), it) }
        fun keys(query: Query): List<String?> {
            val answers = Answers()
            query.once(Query.Event.VALUE, answers)
            return answers.snapshot().children().map { it.name() }
        }
        assertEquals(listOf("b", "c"), keys(list.startAt("b").endAt("c")))
        assertEquals(listOf("c"), keys(list.equalTo("c")))
        // With keys a to d: limit alone takes the last two, c and d.
        assertEquals(listOf("c", "d"), keys(list.limit(2)))
        // startAt without a key plus a limit takes the first two, a and b.
        assertEquals(listOf("a", "b"), keys(list.startAt().limit(2)))
        assertEquals(listOf("b", "c"), keys(list.startAt("b").limit(2)))
        // endAt plus a limit takes the last two up to c.
        assertEquals(listOf("b", "c"), keys(list.endAt("c").limit(2)))
    }

    @Test
    fun onDisconnectRunsWhenGoingOfflineAndWritesWaitUntilOnline() {
        val presence = Webcom("${Datasync.URL}/presence/me")
        val status = presence.child("status")
        written { status.set("online", it) }
        written { status.onDisconnect().set("offline", it) }
        written { presence.child("typing").onDisconnect().remove(it) }
        // Cancelled, so the remove never runs and typing stays true once offline.
        written { presence.child("typing").onDisconnect().cancel(it) }
        written { presence.child("typing").set(true, it) }

        presence.goOffline()
        // Idling lets the backend's onDisconnect write arrive before it is read.
        Datasync.idle()
        assertFalse(presence.shouldBeOnline())
        assertEquals("{\"status\":\"offline\",\"typing\":true}", backend.value(Datasync.APP, "/presence/me"))
        val done = Answers()
        status.set("back", done)
        // While offline the write is held and gets no answer.
        assertTrue(done.isEmpty())
        presence.goOnline()
        assertEquals("done", done.next())
        assertEquals("\"back\"", backend.value(Datasync.APP, "/presence/me/status"))
    }

    @Test
    fun aLostNetworkHoldsWritesAndPersistedReadsAnswerFromTheLastValues() {
        // Persistence lets reads answer from the last known value while the network is lost.
        val counter = Webcom("${Datasync.URL}/network/counter", WebcomOptions(persist = true))
        written { counter.set(1, it) }
        val read = Answers()
        counter.once(Query.Event.VALUE, read)
        assertEquals(1, read.snapshot().value())

        Datasync.network(false)
        // A network gone before its callback runs changes nothing.
        for (callback in shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).networkCallbacks) {
            // Network 99 is not the active one, so its capabilities do not bring the connection
            // back.
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(99), ShadowNetworkCapabilities.newInstance())
        }
        val done = Answers()
        counter.set(2, done)
        assertTrue(done.isEmpty())
        counter.once(Query.Event.VALUE, read)
        // The held write of 2 is not yet seen; the read answers the last value, 1.
        assertEquals(1, read.snapshot().value())
        Datasync.network(true)
        assertEquals("done", done.next())
        assertEquals("2", backend.value(Datasync.APP, "/network/counter"))
    }

    @Test
    fun wakeupSubscriptionsFollowWritesUnderTheirPath() {
        val figures = Webcom("${Datasync.URL}/wakeup/figures")
        written { figures.wakeupSubscribe("device-1", it) }
        written { figures.child("today").set(3, it) }
        written { figures.wakeupUnsubscribe("device-1", it) }
        written { figures.child("today").set(4, it) }
        // Only the write made between subscribe and unsubscribe is recorded.
        assertEquals(listOf("/wakeup/figures/today"), backend.wakeups("device-1"))
    }

    /**
     * A String answer is an error; it is thrown with that text.
     */
    private fun SignIns.identity() = next().let { (it as? OnAuth.AuthResponse ?: throw AssertionError(it)).identity }

    @Test
    fun signInWithEachProviderReachesTheAuthCallbacksUntilLogout() {
        val root = Webcom(Datasync.URL)
        val auth = SignIns()
        val watcher = SignIns()
        root.registerAuthCallback(watcher)

        root.authAnonymously(auth)
        val anonymous = auth.identity()
        assertEquals("anonymous", anonymous.provider)
        assertEquals(anonymous.uid, watcher.identity().uid)

        root.createUser("ann@example.com", "secret", auth)
        assertEquals("ann@example.com", auth.identity().email)
        root.authWithPassword("ann@example.com", "wrong", auth)
        assertEquals("INVALID_CREDENTIALS: wrong identifier or password", auth.next())
        root.changePassword("ann@example.com", "secret", "better", auth)
        // The answer is only consumed, so the next one belongs to the next call.
        auth.next()
        root.authWithPassword("ann@example.com", "better", auth)
        val token = auth.identity().webcomAuthToken
        root.authWithToken(token, auth)
        assertEquals("password", auth.identity().provider)
        root.authWithCustomProvider("carbon", "token-1", auth)
        assertEquals("carbon:token-1", auth.identity().uid)

        val challenge = Answers()
        // Wraps sendOtp to keep its details on Webcom for the check below, then calls the
        // original.
        WebcomHelper.engine.evaluateSync("""var send = Webcom.prototype.sendOtp;
            Webcom.prototype.sendOtp = function (provider, id, details) { Webcom.details = details; return send.apply(this, arguments); }""")
        root.sendOtp("phone", "+33600000000", MessageDetails("otp", "Carbon", Locale.FRANCE), challenge)
        val sent = challenge.next() as JSONValue
        // Locale.FRANCE reaches the scripts as "fr_FR".
        assertEquals("fr_FR", WebcomHelper.engine.evaluateSync("return Webcom.details.locale"))
        root.authWithPhone("+33600000000", sent.getPropertyAs("challenge", String::class.java), backend.lastCode("+33600000000"), auth)
        assertEquals("+33600000000", auth.identity().providerUid)

        root.removeUser("ann@example.com", "better", auth)
        // Removing the signed-in user signs it out.
        assertEquals("signed out", auth.next())
        root.authWithPassword("ann@example.com", "better", auth)
        assertTrue((auth.next() as String).startsWith("INVALID_CREDENTIALS"))

        // Earlier sign-ins are drained, so the next answer can only come from logout.
        while (!watcher.isEmpty()) watcher.next()
        written { root.logout(it) }
        assertEquals("signed out", watcher.next())
        root.unregisterAuthCallback(watcher)
        root.authAnonymously(auth)
        auth.next()
        // Once unregistered, the watcher gets no further sign-in.
        assertTrue(watcher.isEmpty())
    }

    @Test
    fun anIdentityIsVerifiedByItsCodeGetsItsProfileAndIsRemoved() {
        val root = Webcom(Datasync.URL)
        val auth = SignIns()
        val done = Answers()
        root.sendVerificationCode("email", "bob@example.com", done)
        done.next()
        root.verifyIdentity("email", "bob@example.com", VerificationData("000000-wrong"), auth)
        assertEquals("INVALID_CODE: wrong verification code", auth.next())
        root.verifyIdentity("email", "bob@example.com", VerificationData(backend.lastCode("bob@example.com")), auth)
        val bob = auth.identity()
        assertEquals("bob@example.com", bob.providerUid)

        root.updateIdentityProfile("city", "Lyon", done)
        assertEquals("done", done.next())
        root.removeIdentity(done)
        assertEquals("done", done.next())
        root.authWithToken(bob.webcomAuthToken, auth)
        // Removing the identity also invalidates its token.
        assertEquals("INVALID_TOKEN: unknown token", auth.next())
    }

    @Test
    fun oauthGoesThroughTheAuthenticationActivityAndTheWebViewFallback() {
        val app = RuntimeEnvironment.getApplication()
        val signedIn = SignIns()
        // The Webcom is held until its flows answer: collected, it would release the proxy that they resume.
        val github = Webcom(Datasync.URL)
        // CallerActivity, so the flow's receivers get the activity as their context.
        github.authWithOAuth(Robolectric.setupActivity(CallerActivity::class.java), "github", signedIn)
        Datasync.idle()
        val started = shadowOf(app)
        // Order matters: the window-location intent is started first, the authentication activity
        // second.
        val location = started.nextStartedActivity
        val authentication = Robolectric.buildActivity(OAuthAuthenticationActivity::class.java, started.nextStartedActivity).setup()
        assertEquals(WebcomJSEngine.ACTION_SET_WINDOW_LOCATION, location.action)
        assertEquals(app.packageName, location.`package`)
        // Handed the location, the authentication activity starts the web view page.
        authentication.newIntent(location)

        val page = started.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        val browser = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
        // Idling lets the page finish and start the callback intent.
        Datasync.idle()
        val callback = started.nextStartedActivity
        assertEquals("webcom", callback.scheme)
        authentication.newIntent(callback)
        assertEquals("github", signedIn.identity().provider)

        // A link that no app opens is left alone.
        started.checkActivities(true)
        val webView = browser.findViewById<WebView>(com.orange.webcom.sdk.R.id.webview)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "unknown-scheme:page"))
        started.checkActivities(false)

        // A flow aborted before its page is set leaves no receiver for page locations.
        val caller = Robolectric.setupActivity(CallerActivity::class.java)
        github.authWithOAuth(caller, "github", signedIn)
        val aborted = Intent(OAuthAuthenticationActivity.ACTION_AUTHENTICATION_ABORTED)
        // Receivers are called directly with the caller as context, as the broadcast would deliver
        // it.
        started.getReceiversForIntent(aborted).forEach { it.onReceive(caller, aborted) }
        assertTrue(started.getReceiversForIntent(Intent(WebcomJSEngine.ACTION_SET_WINDOW_LOCATION, Uri.parse("http://page.example"))).isEmpty())
        assertTrue((signedIn.next() as String).startsWith("AUTHENTICATION_ABORTED"))
        // Keeps github reachable to this point.
        Reference.reachabilityFence(github)
    }

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARED_PREFS_REFERENCE, Context.MODE_PRIVATE)

    /**
     * An empty path reads as "null"; an empty object stands in for it, so lookups fail only on
     * missing keys.
     */
    private fun installs() = JSONObject(backend.value(Datasync.APP, "/installs").replace("null", "{}"))

    @Test
    fun theAppSharesItsFiguresAtStartAndOnMenuTapsAndShowsTheCommunitySize() {
        // SharedPreferences have no double type, so 1500.0 is stored as its raw long bits.
        prefs.edit().putBoolean(Constants.SHARED_PREFS_FIRST_LAUNCHING, false).putInt(Constants.SHARED_PREFS_COUNTRY_INDEX, 0)
            .putString(Constants.SHARED_PREFS_LAST_INIT_DATE, SimpleDateFormat("yyyy/MM/dd").format(Date()))
            .putLong(Constants.SHARED_PREFS_PREVIOUS_TOTAL_TRAFFIC, java.lang.Double.doubleToRawLongBits(1500.0))
            .putInt(Constants.SHARED_PREFS_DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Datasync.idle()
        // The app creates the install id at start.
        val id = prefs.getString(Constants.SHARED_PREFS_INSTALL_ID, null)!!
        assertEquals(prefs.getString(Constants.SHARED_PREFS_LAST_INIT_DATE, null), installs().getJSONObject(id).getString("firstUseDate"))

        shadowOf(activity).clickMenuItem(R.id.action_community)
        assertTrue(installs().getJSONObject(id).getDouble("gCo2Total") > 0)
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        // The popup counts every install stored on the backend.
        assertEquals(activity.getString(R.string.community_popup_text, installs().length()),
            popup.findViewById<TextView>(R.id.text).text.toString())

        popup.dismiss()
        // With the backend stopped, the menu tap shows the error snackbar instead of the popup.
        Datasync.stop()
        shadowOf(activity).clickMenuItem(R.id.action_community)
        assertFalse(popup.isShowing)
        Datasync.idle()
        assertEquals(activity.getString(R.string.community_popup_error),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }

    /** The service reads the hour of the day from the device's clock, in its time zone. */
    private fun showHour(hour: Int) {
        // The offset is the wanted hour minus the UTC hour: UTC 9 and hour 12 give +3 hours,
        // 10_800_000 ms; it may be negative.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(SimpleTimeZone((hour - utcHour) * 3_600_000, "device"))
    }

    @Test
    fun theServiceSharesTheFiguresAtNoon() {
        val zone = TimeZone.getDefault()
        try {
            showHour(11)
            Robolectric.buildService(MobileCarbonalyserIntentService::class.java).create().startCommand(0, 1)
            Datasync.idle()
            // The "none" default makes a missing id fail the assertion instead of throwing.
            assertFalse(installs().has(prefs.getString(Constants.SHARED_PREFS_INSTALL_ID, "none")))
            showHour(12)
            // Runs what is posted to the main looper over the next 30 minutes, with the clock now
            // at noon.
            ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES)
            assertTrue(installs().getJSONObject(prefs.getString(Constants.SHARED_PREFS_INSTALL_ID, null)!!).has("gCo2Total"))
        } finally {
            // Restored even on failure, so later tests keep the original zone.
            TimeZone.setDefault(zone)
        }
    }
}
