/*
 * Compose-observable GPS and beacon readouts; reset restores every field to its initial value.
 */
package com.example.aprstracker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object LiveInfo {
    var gpsFix by mutableStateOf(false)
    /**
     * Nullable readouts stay null until first written and again after reset.
     */
    var speedKmh by mutableStateOf<Int?>(null)
    var course by mutableStateOf<Int?>(null)

    var nextBeaconSec by mutableStateOf<Int?>(null)
    var beaconsSent by mutableStateOf(0)
    var lastBeaconAt by mutableStateOf<Long?>(null)

    fun reset() {
        gpsFix = false
        speedKmh = null
        course = null
        nextBeaconSec = null
        beaconsSent = 0
        lastBeaconAt = null
    }
}
