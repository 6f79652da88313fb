/*
 * UI tests of MainActivity under Robolectric, drawn with native graphics so pixel colours can be
 * read back. The StandIn rule wraps the Compose rule. Its server is therefore running, and the app
 * pointed at it, before the activity starts, and app state is reset only after the activity has
 * closed. Every test first dismisses the opening warning with OK.
 */
package com.example.aprstracker

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Code, name, notes and link of the release served as the latest app version; the update test
     * expects code 99 to count as newer than the app's own.
     */
    private val standIn = StandIn("99", "9.9", "Faster beacons", "https://example.invalid/release")
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun text(s: String) = compose.onNodeWithText(s)
    /**
     * Polls the semantics tree for up to 15 s, as text that depends on the network appears only
     * after a login or request completes.
     */
    private fun waitForText(s: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun warningClosesOnOkAndSavedCallsignConnects() {
        text("Warning").assertExists()
        text("OK").performClick()
        text("Warning").assertDoesNotExist()
        // The start button stays disabled until a callsign and passcode are entered.
        text("Start Tracking").assertIsNotEnabled()
        text("Callsign").performTextInput("n0call")
        text("APRS-IS passcode").performTextInput("13023")
        text("Start Tracking").assertIsEnabled()
        // Typing the credentials alone does not open the connection.
        assertFalse(AprsState.connected)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With location permission granted, the recreated activity is expected to log in with the
        // callsign and passcode it saved. It should show transmit mode once the login verifies,
        // and no longer offer Allow.
        compose.activityRule.scenario.recreate()
        waitForText("Transmit enabled")
        text("Connected to 127.0.0.1").assertExists()
        text("Allow").assertDoesNotExist()
        text("Start Tracking").performClick()
        // Robolectric records the service start instead of running it, so the test reads which
        // component was started.
        assertEquals(TrackingService::class.java.name,
            shadowOf(compose.activity.application).nextStartedService.component!!.className)
    }

    @Test fun updateDialogShowsNewerRelease() {
        text("OK").performClick()
        waitForText("Update available")
        text("Faster beacons").assertExists()
        text("Later").performClick()
        text("Update available").assertDoesNotExist()
    }

    @Test fun settingsSurviveRestartAndChangeTheme() {
        // Infix and binds tighter than !=, so this tests the keep-screen-on bit itself.
        fun screenKeptOn() = compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        text("OK").performClick()
        // Keeping the screen on is the default.
        assertTrue(screenKeptOn())
        // onNode needs exactly one toggleable node, the keep-screen switch, which this click turns
        // off.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        text("dark").performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(screenKeptOn())
        // The in-memory settings are overwritten before recreating, so the values checked
        // afterwards must come from what was saved, not from these fields.
        AppSettings.themeMode = "auto"; AppSettings.keepScreenOn = true
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals("dark", AppSettings.themeMode)
        assertFalse(screenKeptOn())
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bmp)) }
        // A pixel 200 px above the bottom centre; a luminance under 0.2 shows the dark theme
        // reached the background.
        val bg = bmp.getPixel(view.width / 2, view.height - 200)
        assertTrue("background ${Integer.toHexString(bg)}", Color.luminance(bg) < 0.2f)
    }

    @Test fun allowAndRunInBackgroundSendTheirRequests() {
        text("OK").performClick()
        val activity = shadowOf(compose.activity)
        text("Run in background").performScrollTo().performClick()
        // The request is read as the action of the next started activity, which Robolectric
        // records instead of launching.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.nextStartedActivity.action)
        text("Allow").performScrollTo().performClick()
        // A runtime permission request starts an activity whose extra lists the requested
        // permissions.
        val ask = activity.nextStartedActivity.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in ask!!)
    }
}
