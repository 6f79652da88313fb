/*
 * Single Compose-observable flag; readers recompose when verified changes.
 */
package com.example.aprstracker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AuthState {
    var verified by mutableStateOf(false)
}
