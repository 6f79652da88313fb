/*
 * Tests the map tab. Markers are checked on the osmdroid MapView found in the activity's view
 * tree, and the station details screen is driven through its Compose nodes. Stations are put into
 * AprsState both before and after the map opens, and the map is expected to follow both. The
 * details screen reads from the StandIn HTTP server, which knows a station only after a verified
 * client has sent its position.
 */
package com.example.aprstracker

import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Depth-first search that returns the first MapView found, or null if the tree has none.
     */
    private fun find(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun openMap(): MapView {
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Open map").performScrollTo().performClick()
        compose.waitForIdle()
        return find(compose.activity.window.decorView)!!
    }

    private fun markers(map: MapView) = map.overlays.filterIsInstance<Marker>()

    private fun waitForText(s: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun stationsBecomeMarkersAndMyLocationCentres() {
        // Put in before the map opens, so they must appear on its first display.
        AprsState.stations["9M2AB"] = Station("9M2AB", 3.8, 101.5, "/>", "car", 1)
        AprsState.stations["OBJ"] = Station("OBJ", 3.9, 101.6, "\\k", "object", 1, owner = "9M2AB")
        val map = openMap()
        assertEquals(listOf("9M2AB", "OBJ"), markers(map).map { it.title }.sorted())
        val obj = markers(map).single { it.title == "OBJ" }
        // An object's owner is carried as the marker's related object, and its comment as the
        // snippet.
        assertEquals("9M2AB", obj.relatedObject)
        assertEquals("object", obj.snippet)
        // The marker must use the very bitmap SymbolIcons returns for the symbol, not an equal
        // copy.
        assertSame(SymbolIcons.get(compose.activity, "\\k"), (obj.icon as BitmapDrawable).bitmap)
        // Added on the UI thread after the map is open, so the markers must follow later changes.
        compose.runOnUiThread { AprsState.stations["9M2CD"] = Station("9M2CD", 4.0, 101.7, "/[", "", 1) }
        compose.waitForIdle()
        assertEquals(3, markers(map).size)

        // The My location button is expected to centre the map on these coordinates.
        compose.runOnUiThread { AprsState.myLat = 2.5; AprsState.myLon = 102.25 }
        compose.onNodeWithContentDescription("My location").performClick()
        compose.waitForIdle()
        assertEquals(2.5, map.mapCenter.latitude, 0.01)
        assertEquals(102.25, map.mapCenter.longitude, 0.01)
    }

    @Test fun bubbleOpensDetailsAndTryAgainLoads() {
        AprsState.stations["9M2NEW"] = Station("9M2NEW", 3.8, 101.5, "/>", "", 1)
        val marker = markers(openMap()).single()
        compose.runOnUiThread {
            marker.showInfoWindow()
            // An ACTION_UP on the bubble's view is the tap that opens the station's details.
            marker.infoWindow.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        }
        // The StandIn HTTP server has heard no position for this station yet, so it answers 404.
        waitForText("HTTP 404")
        // The peer must log in verified, or its line would be neither relayed nor recorded for the
        // HTTP API. The line gives the station a position, with the comment the details should
        // then show.
        Peer(standIn, "9M2NEW", 15798).use { it.send("9M2NEW>APRS,TCPIP*:=0348.00N/10130.00E>now known") }
        // Nothing confirms the line was recorded, so a short pause comes before the retry.
        Thread.sleep(500)
        compose.onNodeWithText("Try again").performClick()
        waitForText("now known")
        compose.onNodeWithText("Refresh").assertExists()
        // Back returns to the map, shown by its My location button.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("My location").assertExists()
    }
}
