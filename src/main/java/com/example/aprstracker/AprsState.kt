/*
 * Holds shared APRS state in a singleton; writes to the snapshot-backed fields and collections
 * recompose any composable that reads them.
 */
package com.example.aprstracker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AprsState {
    var status by mutableStateOf("Idle")
    var live by mutableStateOf("")
    var connected: Boolean by mutableStateOf(false)
    var tracking: Boolean by mutableStateOf(false)
    var myCall: String by mutableStateOf("")
    var apiStatus: String by mutableStateOf("")

    /**
     * Plain volatile fields: writes become visible across threads but do not trigger
     * recomposition.
     */
    @Volatile var uiVisible: Boolean = false
    @Volatile var client: AprsIsClient? = null

    // variables de ma position
    var myLat: Double? by mutableStateOf(null)
    var myLon: Double? by mutableStateOf(null)

    /**
     * Snapshot collections: adding or removing entries recomposes readers.
     */
    val myTrack = mutableStateListOf<TrackPoint>()
    val stations = mutableStateMapOf<String, Station>()
    val messages = mutableStateListOf<ChatMessage>()
}
