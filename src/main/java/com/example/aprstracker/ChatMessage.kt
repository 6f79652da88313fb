package com.example.aprstracker

/**
 * Immutable; marking a message acked means replacing it with copy(acked = true).
 */
data class ChatMessage(
    val from: String,        // callsign émetteur
    val to: String,          // destinataire
    val text: String,        // message
    val id: String?,         // id APRS, null si aucun
    val incoming: Boolean,   // true = reçu ; false = envoyé
    val time: Long,
    val acked: Boolean = false  // <- accusé de réception reçu
)
