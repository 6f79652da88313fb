package com.example.aprstracker

/**
 * track, via and owner default to empty, null and null when not supplied.
 */
data class Station(
    val call: String,
    val lat: Double,
    val lon: Double,
    val symbol: String,
    val comment: String,
    val time: Long,
    val track: List<TrackPoint> = emptyList(),
    val via: String? = null,
    val owner: String? = null
)
