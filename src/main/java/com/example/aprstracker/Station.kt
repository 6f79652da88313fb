package com.example.aprstracker

/**
 * track and via default to empty and null when not supplied.
 */
data class Station(
    val call: String,
    val lat: Double,
    val lon: Double,
    val symbol: String,
    val comment: String,
    val time: Long,
    val track: List<TrackPoint> = emptyList(),
    val via: String? = null
)
