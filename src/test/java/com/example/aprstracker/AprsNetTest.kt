/*
 * Robolectric tests of the login, live station parsing, the retry status, the station API refresh
 * and the update check. The status assertions show the server is at 127.0.0.1. connect blocks
 * until AprsState.connected, so each test starts from a finished login.
 */
package com.example.aprstracker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AprsNetTest {
    @get:Rule val standIn = StandIn("21", "2.1", "", "https://example.invalid/same")

    private fun connect(call: String, pass: Int) {
        AprsNet.connect(call, pass)
        waitFor("login") { AprsState.connected }
    }

    @Test fun verifiedLoginBringsLiveStations() {
        connect("N0CALL", 13023)
        assertTrue(AuthState.verified)
        assertEquals("Connected to 127.0.0.1", AprsState.status)
        // A second login sends three packets. Our own echo must not become a station, the station
        // inside the '}' third-party packet must be added, and the plain position must be stored.
        Peer(standIn, "9M2PEER", 28602).use { peer ->
            peer.send("N0CALL>APRS,TCPIP*:!0348.00N/10130.00E>own echo")
            peer.send("9M2PEER>APRS,TCPIP*:}9M2XY>APRS,TCPIP,9M2PEER*:!0350.00N/10140.00E>wrapped")
            peer.send("9M2PEER>APRS,TCPIP*:=0349.00N/10135.00E[walking")
            waitFor("peer station") { "9M2PEER" in AprsState.stations }
        }
        val peer = AprsState.stations["9M2PEER"]!!
        assertEquals("walking", peer.comment)
        // Table '/' followed by code '[' from the payload.
        assertEquals("/[", peer.symbol)
        assertEquals("STANDIN", peer.via)
        // 0350.00N decodes to 3 + 50/60 degrees.
        assertEquals(3 + 50 / 60.0, AprsState.stations["9M2XY"]!!.lat, 1e-6)
        assertFalse("N0CALL" in AprsState.stations)
    }

    @Test fun wrongPasscodeIsReceiveOnly() {
        // -1 is what the app passes for an empty passcode, and it must give an unverified,
        // receive-only login.
        connect("N0CALL", -1)
        assertFalse(AuthState.verified)
        assertEquals("Connected to 127.0.0.1 (receive only)", AprsState.status)
    }

    @Test fun lostServerShowsRetry() {
        connect("N0CALL", 13023)
        // Losing the server must show the retry countdown and clear connected.
        standIn.stop()
        waitFor("retry status") { "Retrying in 10 s" in AprsState.status }
        assertFalse(AprsState.connected)
    }

    @Test fun stationListMergesAndErrorsOnlyChangeStatus() {
        connect("N0CALL", 13023)
        Peer(standIn, "9M2PEER", 28602).use { peer ->
            peer.send("9M2PEER>APRS,TCPIP*:=0349.00N/10135.00E[first")
            peer.send("9M2PEER>APRS,TCPIP*:;BEACON   *111111z0350.00N/10136.00Er")
            peer.send("N0CALL>APRS,TCPIP*:=0348.00N/10130.00E>me")
            waitFor("live object") { "BEACON" in AprsState.stations }
        }
        // Clearing the live stations ensures the assertions below can only be met by the API
        // refresh.
        AprsState.stations.clear()
        runBlocking { StationApi.refresh() }
        assertTrue(AprsState.apiStatus, AprsState.apiStatus.startsWith("🌐 3 stations"))
        assertEquals("first", AprsState.stations["9M2PEER"]!!.comment)
        assertEquals("9M2PEER", AprsState.stations["BEACON"]!!.owner)
        assertNull(AprsState.stations["N0CALL"])
        val before = AprsState.stations.toMap()
        // A failing refresh must change apiStatus only and leave the station map as it was.
        StationApi.baseUrl += "/missing"
        runBlocking { StationApi.refresh() }
        assertEquals("⚠️ Could not load data: HTTP 404", AprsState.apiStatus)
        assertEquals(before, AprsState.stations.toMap())
    }

    @Test fun noUpdateForTheInstalledCode() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // With installed version name 2.1, check is expected to find no update.
        assertEquals("2.1", UpdateChecker.currentName(context))
        assertNull(runBlocking { UpdateChecker.check(context) })
    }
}
