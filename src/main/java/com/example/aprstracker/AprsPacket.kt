/*
 * Turns APRS-IS text lines into packets, positions and messages, and builds the message, ack and
 * position lines sent back. splitPacket cuts a line into its parts. parseStation picks the layout
 * by the payload's first character and hands the position text to parsePosition, which reads
 * either the uncompressed form or the base-91 compressed form. mergeStation then folds each
 * decoded position into a station and its track.
 */
package com.example.aprstracker

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** One APRS-IS line `SRC>DEST,PATH...:payload`. */
data class AprsPacket(val src: String, val dest: String, val path: List<String>, val payload: String)

/** A decoded position: [symbol] is the table char followed by the symbol code. */
data class AprsPosition(val lat: Double, val lon: Double, val symbol: String, val comment: String)

/** A station or object position; [via] is the igate named after the q-construct, if any. */
data class ParsedStation(val name: String, val pos: AprsPosition, val via: String?)

/** A message line `:ADDRESSEE:text{id`; [id] is null when the sender asked for no ack. */
data class AprsMessage(val addressee: String, val text: String, val id: String?)

/**
 * Returns null when '>' is missing or is the first character, or when the first ':' is missing
 * (indexOf gives -1) or comes before '>'. Any later colons stay in the payload.
 */
fun splitPacket(line: String): AprsPacket? {
    val colon = line.indexOf(':')
    val gt = line.indexOf('>')
    if (gt <= 0 || colon < gt) return null
    val path = line.substring(gt + 1, colon).split(',')
    return AprsPacket(line.substring(0, gt), path[0], path.drop(1), line.substring(colon + 1))
}

fun parseStation(p: AprsPacket): ParsedStation? {
    val q = p.path.indexOfFirst { it.startsWith("qA") }
    val via = if (q >= 0) p.path.getOrNull(q + 1) else null
    val d = p.payload
    if (d.isEmpty()) return null
    // '/' and '@' first skip a seven-character timestamp. ';' is an object: columns 1-9 hold its
    // trimmed name, column 10 holds '*' or '_', and its position starts at column 18.
    return when (d[0]) {
        '!', '=' -> parsePosition(d.substring(1))?.let { ParsedStation(p.src, it, via) }
        '/', '@' -> if (d.length > 8) parsePosition(d.substring(8))?.let { ParsedStation(p.src, it, via) } else null
        ';' -> if (d.length > 18 && (d[10] == '*' || d[10] == '_'))
            parsePosition(d.substring(18))?.let { ParsedStation(d.substring(1, 10).trim(), it, via) } else null
        else -> null
    }
}

/** Uncompressed `DDMM.mmN/DDDMM.mmE>` or compressed `/YYYYXXXX>cst`, then the comment. */
private fun parsePosition(s: String): AprsPosition? {
    if (s.isEmpty()) return null
    // In the uncompressed form the symbol table sits at index 8 and the symbol code at index 18.
    // For example, 4903.50N/07201.75W- gives 49.058333 and -72.029167.
    if (s[0].isDigit() || s[0] == ' ') {
        if (s.length < 19) return null
        val lat = degrees(s.substring(0, 2), s.substring(2, 7), s[7], 'N', 'S') ?: return null
        val lon = degrees(s.substring(9, 12), s.substring(12, 17), s[17], 'E', 'W') ?: return null
        // A leading CCC/SSS course and speed is dropped, so only the free text is kept as the
        // comment.
        val comment = s.substring(19).replace(Regex("^\\d{3}/\\d{3}"), "")
        return AprsPosition(lat, lon, "${s[8]}${s[18]}", comment)
    }
    // The compressed form is a table char, four latitude chars and four longitude chars in base
    // 91, the symbol code, then three skipped chars. A latitude value of 0 gives 90.
    if (s.length < 13) return null
    val y = base91(s.substring(1, 5)) ?: return null
    val x = base91(s.substring(5, 9)) ?: return null
    return AprsPosition(90 - y / 380926.0, -180 + x / 190463.0, "${s[0]}${s[9]}", s.substring(13))
}

private fun degrees(deg: String, min: String, hemi: Char, positive: Char, negative: Char): Double? {
    // Spaces count as zeros, so positions with blanked digits still parse. An unknown hemisphere
    // char gives null.
    val d = deg.replace(' ', '0').toIntOrNull() ?: return null
    val m = min.replace(' ', '0').toDoubleOrNull() ?: return null
    val v = d + m / 60.0
    return when (hemi) { positive -> v; negative -> -v; else -> null }
}

/**
 * Each char must lie in 33..123 and counts as its code minus 33, most significant first. Any other
 * char makes the whole call return null.
 */
private fun base91(s: String): Double? =
    s.fold(0.0) { acc, c -> if (c.code !in 33..123) return null else acc * 91 + (c.code - 33) }

/** The station updated with a new position; its track keeps the last 300 points. */
fun mergeStation(old: Station?, name: String, pos: AprsPosition, via: String?, now: Long): Station {
    // Only the newest 300 points are kept. copy carries over every field it does not set, taken
    // from the old station or from the one newly built.
    val track = ((old?.track ?: emptyList()) + TrackPoint(pos.lat, pos.lon, now)).takeLast(300)
    return (old ?: Station(name, pos.lat, pos.lon, pos.symbol, pos.comment, now))
        .copy(lat = pos.lat, lon = pos.lon, symbol = pos.symbol, comment = pos.comment, time = now, track = track, via = via)
}

fun parseMessage(payload: String): AprsMessage? {
    // The addressee is the nine columns between the colons, trimmed. The last '{' splits off the
    // id, so ':N0CALL   :hi{42' gives N0CALL, hi and 42.
    if (payload.length < 11 || payload[0] != ':' || payload[10] != ':') return null
    val body = payload.substring(11)
    val brace = body.lastIndexOf('{')
    return if (brace < 0) AprsMessage(payload.substring(1, 10).trim(), body, null)
    else AprsMessage(payload.substring(1, 10).trim(), body.substring(0, brace), body.substring(brace + 1).trim())
}

/**
 * The addressee is padded to the nine columns that parseMessage reads back.
 */
fun buildMessagePacket(from: String, to: String, text: String, id: String): String =
    "$from>APRS,TCPIP*::${to.padEnd(9)}:$text{$id"

fun buildAckPacket(from: String, to: String, id: String): String =
    "$from>APRS,TCPIP*::${to.padEnd(9)}:ack$id"

/** A position report `=DDMM.mmN/DDDMM.mmE>CCC/SSS comment`; course and speed (knots) only when both are known. */
fun buildPositionPacket(call: String, lat: Double, lon: Double, symbol: String, comment: String, course: Int?, speedKmh: Int?): String {
    // Whole degrees are zero-padded to width and the fraction becomes minutes. Latitude 3.8 gives
    // 0348.00N, and longitude -101.5 gives 10130.00W.
    fun fmt(v: Double, width: Int, pos: Char, neg: Char): String {
        val d = abs(v).toInt()
        return String.format(Locale.US, "%0${width}d%05.2f%c", d, (abs(v) - d) * 60, if (v < 0) neg else pos)
    }
    // A course of 0 is sent as 360. Speed is divided by 1.852 and rounded, so course 0 at 100 km/h
    // gives 360/054.
    val cs = if (course != null && speedKmh != null)
        String.format(Locale.US, "%03d/%03d", if (course == 0) 360 else course, Math.round(speedKmh / 1.852)) else ""
    return "$call>APRS,TCPIP*:=${fmt(lat, 2, 'N', 'S')}${symbol[0]}${fmt(lon, 3, 'E', 'W')}${symbol[1]}$cs$comment"
}

/** Great-circle distance in km (haversine). */
fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Uses an Earth radius of 6371 km. Two points one degree of latitude apart on the same
    // meridian come out at about 111.2 km.
    val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
