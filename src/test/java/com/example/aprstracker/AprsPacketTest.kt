/*
 * Checks the app's packet functions as plain functions, with no Android involved. Most tests pass
 * a sample line through splitPacket and then parseStation or parseMessage, and compare the fields.
 * Others build a packet with the build functions and parse it back, so building and parsing are
 * held to one format. mergeStation is tested over 305 updates to one station. SmartBeacon is
 * tested through a sequence of check calls on one instance, whose answers depend on the last
 * markSent.
 */
package com.example.aprstracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AprsPacketTest {
    /**
     * Fails with a NullPointerException when splitPacket rejects the header, so only a null from
     * parseStation reaches the checks below.
     */
    private fun station(line: String) = parseStation(splitPacket(line)!!)

    private fun assertStation(s: ParsedStation?, name: String, lat: Double, lon: Double, symbol: String, comment: String) {
        assertEquals(name, s!!.name)
        assertEquals(lat, s.pos.lat, 1e-4)
        assertEquals(lon, s.pos.lon, 1e-4)
        assertEquals(symbol, s.pos.symbol)
        assertEquals(comment, s.pos.comment)
    }

    @Test fun positionFormats() {
        // Degrees and minutes become decimal degrees: 0348.00N is 3 + 48/60 = 3.8 and 10130.00E is
        // 101 + 30/60 = 101.5. The table character before the longitude and the code after it form
        // the symbol "/>".
        assertStation(station("9M2AB>APRS,TCPIP*,qAC,T2MY:!0348.00N/10130.00E>hi"), "9M2AB", 3.8, 101.5, "/>", "hi")
        // S and W make the values negative: 15100.60W gives -(151 + 0.60/60) = -151.01. The
        // course/speed group 090/045 after the symbol is expected to be left out of the comment.
        assertStation(station("9M2AB-9>APRS:=3348.00S\\15100.60Wk090/045moving"), "9M2AB-9", -33.8, -151.01, "\\k", "moving")
        // The @ and / formats put a seven-character timestamp ahead of the position; 4903.50N is
        // 49 + 3.50/60 = 49.058333.
        assertStation(station("W1AW>APRS:@092345z4903.50N/07201.75W-home"), "W1AW", 49.058333, -72.029167, "/-", "home")
        // With nothing after the symbol code, the comment is the empty string.
        assertStation(station("W1AW>APRS:/092345h4903.50N/07201.75W_"), "W1AW", 49.058333, -72.029167, "/_", "")
        // A compressed position after "=", where the expected comment keeps its leading space.
        assertStation(station("W1AW>APRS:=/5L!!<*e7>7P[ compressed"), "W1AW", 49.5, -72.75, "/>", " compressed")
        // An object report is named by its own trimmed name field, not by the sending station. Its
        // live marker and timestamp come before the position.
        assertStation(station("9M2AB>APRS:;REPEATER *111111z0348.00N/10130.00Er145.500"), "REPEATER", 3.8, 101.5, "/r", "145.500")
    }

    @Test fun viaThirdPartyAndBadLines() {
        // via is expected to be the path entry after the qA construct.
        assertEquals("T2MY", station("9M2AB>APRS,TCPIP*,qAR,T2MY:!0348.00N/10130.00E>")!!.via)
        // For a third-party packet the source is the gateway. The inner packet is the payload
        // after its leading "}", parsed on its own.
        val outer = splitPacket("GATE>APRS,TCPIP*,qAC,T2MY:}9M2XY>APRS,TCPIP,GATE*:!0348.00N/10130.00E>inner")!!
        assertEquals("GATE", outer.src)
        val inner = station(outer.payload.substring(1))
        assertStation(inner, "9M2XY", 3.8, 101.5, "/>", "inner")
        // The inner path carries no qA construct, so there is no via.
        assertNull(inner!!.via)
        // Rejected input: a line with no header, a cut-off longitude, a hemisphere letter other
        // than N or S, and a status payload with no position.
        assertNull(splitPacket("no header here"))
        assertNull(station("9M2AB>APRS:!0348.00N/101"))
        assertNull(station("9M2AB>APRS:!0348.00X/10130.00E>"))
        assertNull(station("9M2AB>APRS:>status text"))
    }

    @Test fun messagesAndAcks() {
        // The addressee field is nine characters padded with spaces. Text after "{" becomes the
        // message id and is not part of the text.
        assertEquals(AprsMessage("9M2AB-7", "hello there", "42"), parseMessage(":9M2AB-7  :hello there{42"))
        assertEquals(AprsMessage("9M2AB", "no ack wanted", null), parseMessage(":9M2AB    :no ack wanted"))
        // An addressee field shorter than nine characters gives null.
        assertNull(parseMessage(":SHORT:x"))
        // A built message goes out from the sender with the single path entry TCPIP* and parses
        // back to the same recipient, text and id.
        val sent = splitPacket(buildMessagePacket("9M2AB", "W1AW", "hi", "7"))!!
        assertEquals("9M2AB", sent.src)
        assertEquals(listOf("TCPIP*"), sent.path)
        assertEquals(AprsMessage("W1AW", "hi", "7"), parseMessage(sent.payload))
        // An ack is read as an ordinary message whose text is "ack" followed by the id, with no id
        // of its own.
        assertEquals(AprsMessage("9M2AB", "ack7", null), parseMessage(splitPacket(buildAckPacket("W1AW", "9M2AB", "7"))!!.payload))
    }

    @Test fun builtPositionParsesBack() {
        // Course 0 is written as 360. The speed argument 100 becomes 054, matching 100 / 1.852 =
        // 54.0 knots, so speed is taken in km/h.
        val line = buildPositionPacket("9M2AB-9", -33.8, -151.01, "/>", "on the road", 0, 100)
        assertEquals("9M2AB-9>APRS,TCPIP*:=3348.00S/15100.60W>360/054on the road", line)
        assertStation(station(line), "9M2AB-9", -33.8, -151.01, "/>", "on the road")
        // Null course and speed leave the course/speed group out, and an empty comment parses back
        // as empty.
        assertStation(station(buildPositionPacket("9M2AB", 3.8, 101.5, "/[", "", null, null)), "9M2AB", 3.8, 101.5, "/[", "")
    }

    @Test fun mergeKeepsOwnerAndLast300Points() {
        var s: Station? = Station("OBJ", 0.0, 0.0, "//", "", 0, owner = "9M2AB")
        // Each merge replaces position and comment and adds a track point. After 305 merges only
        // the newest 300 remain, so the first kept point is update 6, with latitude 6.0.
        for (i in 1..305) s = mergeStation(s, "OBJ", AprsPosition(i.toDouble(), 1.0, "/r", "c$i"), "T2MY", i.toLong())
        assertEquals(300, s!!.track.size)
        assertEquals(6.0, s.track.first().lat, 0.0)
        assertEquals(305.0, s.lat, 0.0)
        assertEquals("c305", s.comment)
        // The owner comes from the existing station, since the merge calls pass none.
        assertEquals("9M2AB", s.owner)
        assertEquals("T2MY", s.via)
    }

    @Test fun distanceOfKnownPair() {
        // One degree along a meridian is 6371 km * pi / 180.
        assertEquals(111.195, distanceKm(3.0, 101.0, 4.0, 101.0), 1e-3)
        // Identical points give zero.
        assertEquals(0.0, distanceKm(3.0, 101.0, 3.0, 101.0), 1e-9)
    }

    @Test fun smartBeaconRules() {
        val sb = SmartBeacon(SmartBeaconConfig())
        assertEquals("first", sb.check(1_000, 0.0, null).reason)
        sb.markSent(1_000, 90f)
        // At 2 km/h, 60 s after the beacon sent at 1_000 ms, nothing is due. The timer fires at
        // 1_201_000 ms, 1200 s after that beacon.
        val parked = sb.check(61_000, 2.0, 90f)
        assertNull(parked.reason)
        assertEquals(1141, parked.secondsLeft)
        assertEquals("timer", sb.check(1_201_000, 2.0, 90f).reason)
        // Above the fast speed the rate is no longer than 60 s, so at 100 km/h the timer is
        // already due 60 s after the beacon.
        assertEquals("timer", sb.check(61_000, 100.0, 90f).reason)
        // At 40 km/h the rate is 60 * 80 / 40 = 120 s and the turn threshold 10 + 240 / 40 = 16 degrees.
        assertNull(sb.check(21_000, 40.0, 105f).reason)
        // 107 - 90 = 17 degrees passes the 16-degree threshold, while 105 gave only 15; 20 s have
        // passed since the beacon.
        assertEquals("corner", sb.check(21_000, 40.0, 107f).reason)
        // Only 10 s after the beacon even a 90-degree turn sends nothing, so a corner also waits
        // out a minimum time between beacons.
        assertNull(sb.check(11_000, 40.0, 180f).reason)
        // 120 s after the beacon, the 40 km/h rate worked out above is reached.
        assertEquals("timer", sb.check(121_000, 40.0, 90f).reason)
    }
}
