/*
 * Speed, interval and turn limits read by SmartBeacon. Speeds are in km/h and times in seconds.
 */
package com.example.aprstracker

data class SmartBeaconConfig(
    val fastSpeedKmh: Int = 80,
    val fastRateSec: Int = 60,
    val slowSpeedKmh: Int = 5,
    val slowRateSec: Int = 1200,
    val minTurnAngleDeg: Int = 10,
    val turnSlope: Int = 240,
    val minTurnTimeSec: Int = 15
)
