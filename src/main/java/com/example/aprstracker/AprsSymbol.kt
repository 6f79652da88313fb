/*
 * Immutable value pairing a symbol code with an emoji and display name.
 */
package com.example.aprstracker

data class AprsSymbol(
    val code: String,
    val emoji: String,
    val name: String
)
