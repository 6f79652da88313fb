package com.example.aprstracker

/**
 * Owns the one [AprsIsClient]. Calling [connect] again with the same account info is a no-op
 * (keeps the existing TCP connection); changing the callsign/passcode tears the old client down
 * and opens a new one.
 */
object AprsNet {
    /** The APRS-IS server; runs and tests point it at a local server. */
    var host = "aprs.my"
    var port = 14580
    private var key: String? = null
    private var filterLat: Double? = null
    private var filterLon: Double? = null

    @Synchronized
    fun connect(fullCall: String, passcode: Int) {
        val newKey = "$fullCall|$passcode"
        // Matching key and a live client keeps the existing connection; a change of SSID or
        // passcode produces a new key.
        if (AprsState.client != null && key == newKey) return
        AprsState.client?.stop()
        val c = AprsIsClient(host, port, fullCall, passcode)
        AprsState.client = c
        AprsState.myCall = fullCall
        key = newKey
        // Cleared so the new client gets a filter for the current position right away, not only
        // after a 10 km move.
        filterLat = null; filterLon = null
        c.start()
        val lat = AprsState.myLat; val lon = AprsState.myLon
        if (lat != null && lon != null) updateLocation(lat, lon)
    }

    /** Re-centers the server-side APRS-IS filter if we've moved more than 10 km from the last center. */
    @Synchronized
    fun updateLocation(lat: Double, lon: Double) {
        val c = AprsState.client ?: return
        val lastLat = filterLat; val lastLon = filterLon
        if (lastLat == null || lastLon == null || distanceKm(lastLat, lastLon, lat, lon) > 10.0) {
            c.setFilterCenter(lat, lon)
            filterLat = lat; filterLon = lon
        }
    }

    @Synchronized
    fun stop() { AprsState.client?.stop(); AprsState.client = null; key = null }
}
