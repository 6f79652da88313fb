/*
 * Runs TrackingService under Robolectric, with GPS fixes injected through the shadow
 * LocationManager and a Peer that receives the beacons StandIn relays. Time moves on the main
 * looper's virtual clock, so SmartBeacon rates are met without real waiting. Network steps still
 * need waitFor or short sleeps. Each fix is checked through the peer's lines, AprsState.status and
 * the LiveInfo counters.
 */
package com.example.aprstracker

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    @get:Rule val standIn = StandIn()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Speed is set in m/s, so 40 km/h becomes 40 / 3.6 = 11.1 m/s. The fix time follows the
     * virtual clock, so later fixes are newer, and idling the main looper delivers each fix before
     * returning.
     */
    private fun fix(lat: Double, lon: Double, kmh: Float, course: Float) {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; speed = kmh / 3.6f; bearing = course
                time = 1_700_000_000_000 + SystemClock.elapsedRealtime(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Skips lines from other sources until the app's own next beacon.
     */
    private fun beacon(peer: Peer): ParsedStation = parseStation(splitPacket(peer.next { it.startsWith("N0CALL>") }!!)!!)!!

    /**
     * Advances Robolectric's clock and runs what falls due, so SmartBeacon timers see the seconds
     * pass at once.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun fixesSendBeaconsAsSmartBeaconSays() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.getSharedPreferences("aprs", Context.MODE_PRIVATE).edit().putString("symbol", "/b").putString("comment", "on my bike").commit()
        AprsNet.connect("N0CALL", 13023)
        waitFor("login") { AprsState.connected }
        Peer(standIn, "9M2PEER", 28602).use { peer ->
            val service = Robolectric.buildService(TrackingService::class.java).create()
            assertTrue(AprsState.tracking)
            fix(3.8, 101.5, 0f, 0f)
            val first = beacon(peer)
            assertEquals(3.8, first.pos.lat, 1e-4)
            assertEquals(101.5, first.pos.lon, 1e-4)
            assertEquals("/b", first.pos.symbol)
            assertEquals("on my bike", first.pos.comment)
            waitFor("status") { "(first)" in AprsState.status && "on my bike" in AprsState.status }
            assertTrue(LiveInfo.gpsFix)

            // Parked 20 s after the first beacon, nothing is due, so the count stays at one and
            // the countdown stands at 1181 s.
            later(20)
            fix(3.8, 101.5, 0f, 0f)
            assertEquals(1, LiveInfo.beaconsSent)
            assertEquals(1181, LiveInfo.nextBeaconSec)
            later(1)
            // Turning from 0 to 90 degrees at 40 km/h, 21 s after the first beacon, passes the
            // 16-degree threshold worked out in AprsPacketTest, so a corner beacon goes out.
            fix(3.801, 101.5, 40f, 90f)
            assertEquals(101.5, beacon(peer).pos.lon, 1e-4)
            waitFor("corner") { "(corner)" in AprsState.status }
            assertEquals(2, LiveInfo.beaconsSent)
            // 11.1 m/s reads back as 40 km/h.
            assertEquals(40, LiveInfo.speedKmh)
            // 1200 s at rest passes the slow rate, so the next fix sends a timer beacon.
            later(1200)
            fix(3.802, 101.5, 0f, 90f)
            waitFor("timer") { "(timer)" in AprsState.status }

            // 230 km away, outside the first 150 km filter: the filter follows, so stations there reach us.
            later(1)
            fix(5.5, 100.3, 0f, 90f)
            // StandIn takes the new filter on the app connection's own thread, so the pause lets
            // it arrive before the peer's line is checked against it.
            Thread.sleep(500)
            peer.send("9M2NEAR>APRS,TCPIP*:!0530.00N/10018.00E>after")
            waitFor("station near the new place") { "9M2NEAR" in AprsState.stations }
            // Five fixes were given and each one added a point, whether or not it sent a beacon.
            assertEquals(5, AprsState.myTrack.size)

            service.destroy()
            assertFalse(AprsState.tracking)
            val sent = LiveInfo.beaconsSent
            // Well past the slow rate, a fix after destroy must send nothing.
            later(1300)
            fix(3.8, 101.5, 0f, 0f)
            assertEquals(sent, LiveInfo.beaconsSent)
        }
    }
}
