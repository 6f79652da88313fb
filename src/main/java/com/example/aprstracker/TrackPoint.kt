/*
 * Holds one position fix for a station's track; StationApi fills time with the API's unix seconds
 * times 1000, so in milliseconds.
 */
package com.example.aprstracker

/**
 * mergeApi compares points by time to keep only live points newer than the API track.
 */
data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val time: Long
)
