/*
 * Three-way result for loading details: in progress, parsed JSON, or error text.
 */
package com.example.aprstracker

sealed class DetailsState {
    object Loading : DetailsState()
    data class Ready(val d: org.json.JSONObject) : DetailsState()
    data class Error(val msg: String) : DetailsState()
}
