package com.orange.labs.mobilecarbonalyser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.orange.labs.mobilecarbonalyser.databinding.ActivityMainBinding
import com.orange.labs.mobilecarbonalyser.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.analytics.AnalyticsBackend
import java.io.File
import java.nio.file.Files

/**
 * Starts the app as Android does (Application, then the launcher MainActivity), prints the texts
 * of the main screen and, past the tutorial, writes its screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    companion object {
        /**
         * A new temporary directory per class, so the analytics backend never finds the JSON files
         * of an earlier run.
         */
        private val files = Files.createTempDirectory("analytics-backend")
        private lateinit var analytics: AnalyticsBackend

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Port 8790 differs from the 8791 used by Datasync, so both backends can run in the
            // same test process.
            analytics = AnalyticsBackend(8790, "mobile-carbonalyser", files.resolve("campaigns.json"), files.resolve("policy.json"), "FR").start()
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            analytics.stop()
            // Datasync starts its backend lazily on first use, so it is stopped here although
            // startStandIns never starts it.
            Datasync.stop()
        }
    }

    @After
    fun resetSdk() = resetAnalyticsSdk()

    @Test
    fun mainScreenShowsTheFiguresOfTheViewModel() {
        AndroidSystem.useWallClock()
        // The engine is renewed before the activity is built, so the app's first writes go to a
        // fresh engine and backend.
        Datasync.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = activity.viewModel
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // getBinding returns null for a view not inflated through data binding; the test then
        // fails here.
        val binding = DataBindingUtil.getBinding<ActivityMainBinding>(content)!!
        val shown = listOf(
            binding.totalTrafficValue to viewModel.totalTrafficToDisplay,
            binding.totalTrafficDateValue to viewModel.lastInitDatePrefsToDisplay,
            binding.todayTrafficValue to viewModel.todayTrafficToDisplay,
            binding.kwhValue to viewModel.kwhToDisplay,
            binding.CO2Value to viewModel.co2EquivalentToDisplay,
            binding.rechargingValue to viewModel.rechargingEquivalentToDisplay,
            binding.distanceValue to viewModel.distanceEquivalentToDisplay
        )
        for ((view, figure) in shown) {
            val text = view.text.toString()
            println(text)
            // Without this, an empty figure and an unbound view with empty text would still
            // compare equal.
            assertTrue(figure.isNotEmpty())
            assertEquals(figure, text)
        }

        // The first launch covers the screen with the tutorial; a tap hides it.
        binding.tutoImageView.performClick()
        val root = activity.window.decorView
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out by setup().
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; outputStream throws if target/ does not
        // exist.
        val screenshot = File("target/main-screen.png")
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")

        // The analytics SDK's work, as Android runs it, reaches the backend stand-in.
        AndroidSystem.runServices()
        // Exactly one: a second deployment call would also fail the test.
        assertEquals(1, analytics.received("/api/deployment").size)
        // And the figures reach the datasync stand-in.
        val installs = Datasync.backend.value(Datasync.APP, "/installs")
        println("Datasync installs: $installs")
        assertTrue(installs.contains("firstUseDate"))
    }
}
