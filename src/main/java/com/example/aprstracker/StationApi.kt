package com.example.aprstracker

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches all recently-heard stations from the station API.
 *
 * Exactly one HTTP call: GET /api/stations?hours=1
 *
 * Filters:
 *   - not our own callsign
 */
object StationApi {
    /** The web API; runs and tests point it at a local server. */
    var baseUrl = "https://tracker-feed.example"
    private val stationsUrl get() = "$baseUrl/api/stations?hours=1"

    private var lastError = ""

    suspend fun refresh() {
        val loaded = withContext(Dispatchers.IO) { fetch() }

        // On failure the station map is left untouched; only the status text changes.
        if (loaded == null) {
            AprsState.apiStatus = "⚠️ Could not load data: $lastError"
            return
        }

        // Merge API data into AprsState without overwriting fresher live packets.
        val myCall = AprsState.myCall
        for (apiStation in loaded) {
            // Our own callsign is skipped case-insensitively, so the API never overwrites or adds
            // the local station entry.
            if (apiStation.call.equals(myCall, ignoreCase = true)) continue
            val old = AprsState.stations[apiStation.call]
            AprsState.stations[apiStation.call] = mergeApi(apiStation, old)
        }

        val ts = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        AprsState.apiStatus = "🌐 ${loaded.size} stations from tracker-feed.example ($ts)"
    }

    /**
     * Merge an API-fetched station with the existing live station entry.
     *
     * The API track covers the last hour; the live track covers recent RF
     * packets.  We combine them so nothing is lost:
     *
     *   1. Start with the API track as the base (oldest → newest).
     *   2. Append any live-track points whose timestamp is strictly newer than
     *      the last API point.
     *   3. Keep at most the last 300 points.
     *   4. Use the headline fields from whichever source had the newer
     *      last-seen timestamp.
     */
    private fun mergeApi(api: Station, existing: Station?): Station {
        if (existing == null) return api

        // With an empty API track the headline time is the cutoff, so only live points newer than
        // the last report survive.
        val apiLastTime = api.track.lastOrNull()?.time ?: api.time

        // Keep only live points that the API doesn't know about yet
        val newLivePoints = existing.track.filter { it.time > apiLastTime }
        // API points come first and keep their order; takeLast drops the oldest once the combined
        // track exceeds 300 points.
        val mergedTrack = (api.track + newLivePoints).takeLast(300)

        // Headline position: whichever source has the later timestamp wins
        val freshest = if (existing.time > api.time) existing else api

        // The merged track replaces whichever track the chosen source carried, so headline fields
        // and track can come from different sources.
        return freshest.copy(track = mergedTrack)
    }

    /**
     * Fetch the complete station list; returns null on any error (lastError is set).
     * It does NOT retry.
     */
    internal fun fetch(): List<Station>? {
        return try {
            val conn = URL(stationsUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout    = 60_000
            conn.setRequestProperty("User-Agent", "APRSTracker/2.1 (Android)")
            conn.setRequestProperty("Accept", "application/json")
            try {
                // Reading responseCode sends the request; any non-200 status, including redirects
                // not followed, counts as failure.
                if (conn.responseCode != 200) {
                    lastError = "HTTP ${conn.responseCode}"
                    return null
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                parse(body )
            } finally {
                conn.disconnect()
            }
        } catch (e: Throwable) {
            // Throwable is caught, so parse errors such as a missing "stations" key also end up
            // here and yield null.
            lastError = "${e.javaClass.simpleName}: ${e.message ?: "-"}"
            null
        }
    }

    private fun parse(json: String): List<Station> {
        val obj = JSONObject(json)
        val arr = obj.getJSONArray("stations")
        val out = ArrayList<Station>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)

            val trackPts = ArrayList<TrackPoint>()
            // API returns [lat, lon, unixSeconds]
            val tail = o.optJSONArray("tail")
            if (tail != null) {
                for (j in 0 until tail.length()) {
                    val pt = tail.getJSONArray(j)
                    trackPts.add(TrackPoint(
                        lat  = pt.getDouble(0),
                        lon  = pt.getDouble(1),
                        time = pt.getLong(2) * 1000L
                    ))
                }
            }

            out.add(Station(
                call    = o.getString("callsign"),
                lat     = o.getDouble("lat"),
                lon     = o.getDouble("lon"),
                symbol  = o.optString("symbol", "//"),
                comment = if (o.isNull("comment")) "" else o.optString("comment"),
                time    = o.optLong("last_heard", 0L) * 1000L,
                track   = trackPts,
                owner   = if (o.isNull("owner")) null else o.optString("owner")
            ))
        }
        return out
    }
}
